/*
 * Gives the SDK's fragments shared setup: analytics, logging, preference and network helpers, a
 * reusable progress dialog, a Volley error listener and a locale switch that restarts the login
 * screen. Subclasses supply initVariables and initActions. initVariables runs at the end of
 * onCreate, once the helpers exist. initActions runs from onActivityCreated, after onViewCreated
 * has looked up the title view. mContext holds the host activity, and showLoading and updateViews
 * cast it to Activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

abstract class BaseFragment : Fragment() {
    /**
     * The runtime subclass's simple name, so each subclass logs and cancels requests under its own
     * tag.
     */
    protected val TAG = javaClass.simpleName
    protected var mParent: View? = null
    protected var preferenceHelper: SplayPrefHelper? = null
    protected var logger: SplayLogHelper? = null
    protected lateinit var nwHelper : SplayNetworkHelper

    protected var dialog : ProgressDialog?= null
    protected var dialogView : View? = null
    protected var tvTitle : TextView?= null
    protected var mLastClickTime:Long = 0L

    protected var loginMethodList : ArrayList<String>? = null

    protected lateinit var mContext: Context


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Keeps the fragment instance, and so its fields, across configuration changes of the host
        // activity.
        retainInstance = true
        initActions()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = activity!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsHelper.prepareAnalytics(mContext)

        logger = SplayLogHelper(mContext)
		preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!

        initVariables()
    }

    protected fun setTitle(title: String?) {
        if (tvTitle != null) {
            tvTitle!!.text = Html.fromHtml(title)
            // Adds the underline bit to the existing paint flags. The method does nothing when the
            // layout has no R.id.title.
            tvTitle!!.paintFlags = tvTitle!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvTitle = view.findViewById(R.id.title)
        super.onViewCreated(view, savedInstanceState)
        mContext = activity!!
    }

    override fun onDetach() {
        nwHelper.cancelRequests(TAG)
        super.onDetach()
    }

    fun showLoading(message: String?, cancelable: Boolean) {
        try {
            if (dialog == null) {
                dialog = ProgressDialog(mContext)
                dialogView = (requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.progress_dialog_with_bg, null)
                val window = dialog!!.window
                window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            // Cancelability is only ever switched off here. Once a call passes false, later calls
            // keep the same dialog non-cancelable until hideLoading drops it.
            if (!cancelable) {
                dialog!!.setCancelable(false)
            }
            val hostActivity = mContext as Activity
            // Nothing is shown while the host is finishing. After show(), the view gets the
            // message, or R.string.loading when the message is null or empty.
            if (!hostActivity.isFinishing) {
                dialog!!.show()
                val msgView = dialogView!!.findViewById<TextView>(R.id.progress_dialog_msg)
                msgView.text = (if (TextUtils.isEmpty(message)) mContext.getString(R.string.loading) else message)
                dialog!!.setContentView(dialogView!!)
            }

        } catch (e: Exception) {
            Log.e(TAG, "showLoading - Exception =" + e.message)
        }

    }

    fun hideLoading() {
        if (mContext is Activity) {
            // Dismissed even when the activity is finishing: its window is still there until
            // onDestroy, which dismisses what is left.
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
            // Clearing the reference makes the next showLoading build a fresh dialog, which is
            // cancelable again.
            dialog = null
        }
    }

    override fun onDestroy() {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        super.onDestroy()
    }

    /**
     * The returned listener closes the loader, shows a toast when message is non-empty and logs a
     * connection_error event under tag; a null tag is sent as "null". The cleaned error text is
     * sent only when the error has both a cause and a message.
     */
    protected fun onError(tag: String?, message: String?): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.i(TAG, "onError")
            hideLoading()

            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
            }

            if (error != null && error.cause != null && !TextUtils.isEmpty(error.message)) {
                AnalyticsHelper.sendEvent(tag.toString(), "connection_error", Utils.standardizeLog(error.message).toString())
            } else {
                AnalyticsHelper.sendEvent(tag.toString(), "connection_error", "connection_error")
            }
        }
    }



    protected abstract fun initActions()

    protected abstract fun initVariables()

    fun updateViews(languageCode: String?, loginMethods: ArrayList<String>?) {
        Log.e("updateViews","updateViews")
        LocaleManager.setNewLocale(mContext, languageCode.toString())
        val hostActivity = mContext as Activity

        // The host is finished first and then used to launch AuthenActivity with the login methods
        // and request code RC_REQUEST_LOGIN.
        hostActivity.finish()

        Log.i(TAG, "Start activity")
        val intent = Intent(mContext, AuthenActivity::class.java)
        val bundle = Bundle()
        bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethods)
        intent.putExtras(bundle)
        hostActivity.startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
    }

    /**
     * Both accessors lock on this fragment instance, so a read never interleaves with a write from
     * another thread.
     */
    @Synchronized
    fun getLoginMethod(): ArrayList<String>? {
        return loginMethodList
    }

    @Synchronized
    fun setLoginMethod(loginMethods: ArrayList<String>?) {
        loginMethodList = loginMethods
    }
}
