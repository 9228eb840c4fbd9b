/*
 * Shows the confirmation screen after an account is registered, filling the name from the
 * "user_name" argument and marking mobile and email as not set. The session parcel is read from
 * the arguments in onCreate, before onCreateView builds the views. It is held until the finish
 * button passes it on. Finishing broadcasts the session locally under "com.splay.login.success",
 * shows a welcome message, sets RESULT_OK and closes the host activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

class RegisterSuccessFragment : BaseFragment(), View.OnClickListener {

    /**
     * Stays null when the arguments lack the user name key, and the username view is then left
     * empty.
     */
    private var displayName: String? = null
    private var btnFinish: Button? = null
    private var tvUsername: TextView? = null
    private var tvEmail: TextView? = null
    private var tvMobile: TextView? = null
    /**
     * Session taken from the arguments; finishing dereferences it with !!, so the arguments must
     * carry the parcel under the user key.
     */
    private var user: SplaySession? = null
    private var btnClose: ImageButton? = null
    private var args: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! throws if the fragment was created without a bundle; processArguments checks
        // for null, but this runs first.
        val bundle = arguments!!
        user = bundle.getParcelable("com.valraren.gamesdk.user")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_register_success, container, false)
        processArguments()
        tvUsername = mParent!!.findViewById(R.id.tv_username)
        tvMobile = mParent!!.findViewById(R.id.tv_mobile)
        tvEmail = mParent!!.findViewById(R.id.tv_email)
        tvUsername!!.setText(displayName)
        tvMobile!!.setText(getText(R.string.field_not_set))
        tvEmail!!.setText(getText(R.string.field_not_set))
        btnFinish = mParent!!.findViewById(R.id.btn_finish)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        // The close button is hidden, so the finish button is the visible way out of this screen.
        btnClose!!.visibility = View.INVISIBLE
        btnFinish!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        // The cast requires the fragment's context to be an Activity.
        AnalyticsHelper.sendScreenView(mContext as Activity, "register_success")
    }

    override fun initActions() {
        setTitle(getString(R.string.register_account))
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user_name")) {
                displayName = args!!.getString("com.valraren.gamesdk.user_name")
            }
        }
    }

    override fun onClick(v: View) {
        // Taps within 1000 ms of the last accepted tap are dropped; for example, a tap at 5400 ms
        // after one at 5000 ms is ignored, so a double tap cannot send two broadcasts.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        val id = v.id
        if (id == R.id.btn_finish) {
            val intent = Intent("com.splay.login.success")
            val bundle = Bundle()
            bundle.putParcelable("com.valraren.gamesdk.user", user)
            intent.putExtras(bundle)
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
            Utils.showWelcomeMessage(mContext, user!!.userName)
            activity!!.setResult(Activity.RESULT_OK)
            activity!!.finish()
        } else if (id == R.id.btn_back) {
            fragmentManager!!.popBackStack()
        }
    }
}
