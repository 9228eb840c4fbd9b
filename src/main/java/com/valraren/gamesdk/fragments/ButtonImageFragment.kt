/*
 * Shows a panel with three tab labels that swap a child fragment into contanner_main, plus contact
 * buttons whose targets are read from SharedPrefHelper string keys. onAttach stores the context,
 * and onCreateView then binds views, wires every listener, shows the FragmentThongBao tab first
 * and hides buttons whose stored value is empty or the text "null". Row containers and indicator
 * views are looked up only in portrait, so in landscape they stay null and the ?. calls on them do
 * nothing. The call button goes through the CALL_PHONE runtime permission.
 * onRequestPermissionsResult places the call after a grant, or offers a dialog to ask again after
 * a denial.
 */
package com.valraren.gamesdk.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

class ButtonImageFragment : Fragment() {
    /**
     * Root view inflated in onCreateView; every later findViewById and the fragment's returned
     * view come from it.
     */
    private lateinit var mParent: View
    private lateinit var mContext: Context
    private lateinit var preferenceHelper: SplayPrefHelper
    private lateinit var nwHelper: SplayNetworkHelper
    private val TAG = javaClass.simpleName
    private lateinit var txtBXH: TextView
    private lateinit var txtThongBao: TextView
    private lateinit var txtTinTuc: TextView
    private lateinit var txtTaiKhoan: TextView
    private lateinit var btnClose: ImageButton
    private lateinit var ivNotify: ImageView
    private lateinit var ivTinTuc: ImageView
    private lateinit var ivBXH: ImageView
    /**
     * Nullable because these indicator views are looked up only in portrait. Landscape code paths
     * leave them null.
     */
    private var view_thongbao: View? = null
    private var view_tintuc: View? = null
    private var view_bxh: View? = null
    private lateinit var frameLayout: FrameLayout
    private lateinit var btn_trangchu: ImageButton
    private lateinit var btn_ib_fb: ImageButton
    private lateinit var btn_group: ImageButton
    private lateinit var btn_chat: ImageButton
    private lateinit var btn_cskh: ImageButton
    private lateinit var txtTrangchu: TextView
    private lateinit var txtFanpage: TextView
    private lateinit var txtGroup: TextView
    private lateinit var txtMessage: TextView
    private lateinit var txtCSKH: TextView
    private lateinit var txtHotline: TextView
    /**
     * Row containers that wrap each contact button and its label. Like the indicators, they are
     * bound only in portrait, and checkShowButton* hides the whole row through them.
     */
    private var llTrangchu: LinearLayout? = null
    private var llFanpage: LinearLayout? = null
    private var llGroup: LinearLayout? = null
    private var llChat: LinearLayout? = null
    private var llMobile: LinearLayout? = null
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // mContext must be set here because onCreateView uses it at once for SplayPrefHelper. A
        // null activity throws at the !!.
        mContext = activity!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mParent = inflater.inflate(R.layout.fragment_image_button, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        // The !! turns a null singleton into a NullPointerException during view creation.
        nwHelper = SplayNetworkHelper.getInstance()!!
        txtBXH = mParent.findViewById(R.id.txtBXH)
        txtThongBao = mParent.findViewById(R.id.txtThongBao)
        txtTinTuc = mParent.findViewById(R.id.txtTinTuc)
        txtTaiKhoan = mParent.findViewById(R.id.txtTaiKhoan)
        btnClose = mParent.findViewById(R.id.btnClose)
        ivNotify = mParent.findViewById(R.id.ivNotify)
        ivTinTuc = mParent.findViewById(R.id.ivTinTuc)
        ivBXH = mParent.findViewById(R.id.ivBXH)
        frameLayout = mParent.findViewById(R.id.contanner_main)
        btn_trangchu = mParent.findViewById(R.id.btn_trangchu)
        btn_ib_fb = mParent.findViewById(R.id.btn_ib_fb)
        btn_group = mParent.findViewById(R.id.btn_group)
        btn_chat = mParent.findViewById(R.id.btn_chat)
        btn_cskh = mParent.findViewById(R.id.btn_cskh)

        txtTrangchu = mParent.findViewById(R.id.txtTrangchu)
        txtFanpage = mParent.findViewById(R.id.txtFanpage)
        txtGroup = mParent.findViewById(R.id.txtGroup)
        txtMessage = mParent.findViewById(R.id.txtMessage)
        txtCSKH = mParent.findViewById(R.id.txtCSKH)
        txtHotline = mParent.findViewById(R.id.txtHotline)
        // Orientation is checked once, at creation. The portrait-only ids are looked up only in
        // this branch.
        if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
            view_bxh = mParent.findViewById(R.id.view_bxh)
            view_thongbao = mParent.findViewById(R.id.view_thongbao)
            view_tintuc = mParent.findViewById(R.id.view_tintuc)
            llTrangchu = mParent.findViewById(R.id.llTrangchu)
            llFanpage = mParent.findViewById(R.id.llFanpage)
            llGroup = mParent.findViewById(R.id.llGroup)
            llChat = mParent.findViewById(R.id.llChat)
            llMobile = mParent.findViewById(R.id.llMobile)
        }

        btn_trangchu.setOnClickListener {
            try {
                // The empty default becomes an empty URI. Any exception from startActivity, such
                // as no activity to handle the URI, is logged, and the tap then does nothing.
                val url = SharedPrefHelper.readString(activity, "websiteUrl", "")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Log.e(TAG, "btn_trangchu - Exception = " + e.message)
            }
        }

        btn_ib_fb.setOnClickListener {
            val url = SharedPrefHelper.readString(activity, "fanpageUrl", "")
            Log.i(TAG, "btn_ib_fb - url " + url)
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(getFacebookPageURL(url))
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "btn_ib_fb click - e = " + e.message)
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (e1: Exception) {
                    Log.e(TAG, "btn_ib_fb click - e1 = " + e1.message)
                }
            }

        }
        btn_group.setOnClickListener {
            val url = SharedPrefHelper.readString(activity, "groupUrl", "")
            Log.i(TAG, "btn_group - url " + url)
            try {
                // startFBbyLink chooses the URI form from the installed app's version and catches
                // its own exceptions.
                startFBbyLink(url)
            } catch (e: Exception) {
                Log.e(TAG, "Exception = " + e.message)

            }

        }
        btn_chat.setOnClickListener {
            var url = SharedPrefHelper.readString(activity, "messagerUrl", "")
            Log.i(TAG, "btn_chat - url " + url)
            Log.i(TAG, "url messager = " + url)
            val index = url.lastIndexOf("/")
            val id_message = url.substring(index + 1)
            Log.i(TAG, "id_message = " + id_message)
            try {
                var uri = "fb://messaging/" + id_message
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            } catch (e: Exception) {
                Log.e(TAG, "btn_chat - Exception = " + e.message)
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    Log.e(TAG, "btn_chat click - e1 = " + e.message)
                }
            }

        }
        btn_cskh.setOnClickListener {
            // When the permission is missing, the call is not placed here. It happens later in
            // onRequestPermissionsResult if the user grants it.
            if (checkPermission()) {
                try {
                    val url_mobile = SharedPrefHelper.readString(activity, "mobile", "")
                    Log.i(TAG, "btn_cskh - url " + url_mobile)
                    callPhone(url_mobile)
                } catch (e: Exception) {
                    Log.e(TAG, "btn_cskh - Exception = " + e.message)
                }
            } else {
                requestPermission()
            }

        }
        // Focus goes to the first tab label, and its fragment is loaded right away, so ThongBao is
        // the tab shown at start.
        txtThongBao.requestFocus()

        replaceFragmentThongBao()

        // Each tab handler follows the same steps: replace the child fragment, paint its own label
        // white and the others txt_unfocus, swap the three icon backgrounds, and show only its own
        // indicator view. txtTaiKhoan is only ever set to the unfocused color here.
        txtThongBao.setOnClickListener {
            replaceFragmentThongBao()
            Log.i(TAG, "view thong bao")
            txtThongBao.setTextColor(Color.WHITE)
            txtBXH.setTextColor(mContext.resources.getColor(R.color.txt_unfocus))
            txtTinTuc.setTextColor(mContext.resources.getColor(R.color.txt_unfocus))
            txtTaiKhoan.setTextColor(mContext.resources.getColor(R.color.txt_unfocus))

            ivNotify.background = mContext.resources.getDrawable(R.drawable.vector_8)
            ivTinTuc.background = mContext.resources.getDrawable(R.drawable.union_unselect)
            ivBXH.background = mContext.resources.getDrawable(R.drawable.vector_9)
            // In landscape view_thongbao was never bound, so only the log line runs.
            if (view_thongbao != null) {
                Log.i(TAG, "vao set view thong bao")
                view_thongbao?.setVisibility(View.VISIBLE)
            } else {
                Log.i(TAG, "khong vao set view thong bao")
            }
            view_tintuc?.setVisibility(View.GONE)
            view_bxh?.setVisibility(View.GONE)
        }

        txtTinTuc.setOnClickListener {
            replaceFragmentTinTuc()
            txtThongBao.setTextColor(activity!!.resources.getColor(R.color.txt_unfocus))
            txtBXH.setTextColor(activity!!.resources.getColor(R.color.txt_unfocus))
            txtTinTuc.setTextColor(Color.WHITE)
            txtTaiKhoan.setTextColor(activity!!.resources.getColor(R.color.txt_unfocus))

            ivNotify.background = activity!!.resources.getDrawable(R.drawable.vector_6)
            ivTinTuc.background = activity!!.resources.getDrawable(R.drawable.union_select)
            ivBXH.background = activity!!.resources.getDrawable(R.drawable.vector_9)
            // The orientation is read again on each tap. In landscape the indicator views are null
            // anyway, so the ?. calls would also skip them.
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                view_thongbao?.setVisibility(View.GONE)
                view_tintuc?.setVisibility(View.VISIBLE)
                view_bxh?.setVisibility(View.GONE)
            }

        }

        txtBXH.setOnClickListener {
            replaceFragmentBXH()
            txtThongBao.setTextColor(activity!!.resources.getColor(R.color.txt_unfocus))
            txtBXH.setTextColor(Color.WHITE)
            txtTinTuc.setTextColor(activity!!.resources.getColor(R.color.txt_unfocus))
            txtTaiKhoan.setTextColor(activity!!.resources.getColor(R.color.txt_unfocus))

            ivNotify.background = activity!!.resources.getDrawable(R.drawable.vector_6)
            ivTinTuc.background = activity!!.resources.getDrawable(R.drawable.union_unselect)
            ivBXH.background = activity!!.resources.getDrawable(R.drawable.vector_7)
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                view_thongbao?.setVisibility(View.GONE)
                view_tintuc?.setVisibility(View.GONE)
                view_bxh?.setVisibility(View.VISIBLE)
            }

        }
        btnClose.setOnClickListener {
            // Looks in the activity's fragment manager for the DialogFragment tagged "TAG_DIALOG".
            // If there is none, the close tap does nothing.
            val prev = activity!!.getFragmentManager().findFragmentByTag("TAG_DIALOG") as DialogFragment?
            if (prev != null) {
                prev.dismiss()
            }
        }
        // These checks run after the listeners are set. They only hide views and never show them
        // again, so a button hidden here stays hidden for this view instance.
        checkShowButtonTrangchu()
        checkShowButtonFanpage()
        checkShowButtonGroup()
        checkShowButtonMessage()
        checkShowButtonCallHotline()
        checkShowBXH()
        return mParent
    }

    fun getFacebookPageURL(facebookUrl: String): String? {
        var url = facebookUrl
        return try {
            "fb://facewebmodal/f?href=" + url
        } catch (ignored: java.lang.Exception) {
            Log.e(TAG, "getFacebookPageURL")
            url
        }
    }

    /**
     * Hides the website button when its stored URL is empty or the literal string "null". In
     * portrait the whole row is hidden; in landscape the button and its label are hidden one by
     * one. The next four checks follow the same pattern with their own keys.
     */
    private fun checkShowButtonTrangchu() {
        val url = SharedPrefHelper.readString(activity, "websiteUrl", "")
        Log.i(TAG, "checkShowButtonFanppage - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llTrangchu?.setVisibility(View.GONE)
            } else {
                btn_trangchu.visibility = View.GONE
                txtTrangchu.visibility = View.GONE
            }
        }
    }

    private fun checkShowButtonFanpage() {
        val url = SharedPrefHelper.readString(activity, "fanpageUrl", "")
        Log.i(TAG, "checkShowButtonFanppage - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llFanpage?.setVisibility(View.GONE)
            } else {
                btn_ib_fb.visibility = View.GONE
                txtFanpage.visibility = View.GONE
            }
        }
    }

    /**
     * Same rule for the "groupUrl" key, hiding llGroup or btn_group with txtGroup.
     */
    private fun checkShowButtonGroup() {
        val url = SharedPrefHelper.readString(activity, "groupUrl", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llGroup?.setVisibility(View.GONE)
            } else {
                btn_group.visibility = View.GONE
                txtGroup.visibility = View.GONE
            }
        }
    }

    /**
     * Same rule for the "messagerUrl" key used by btn_chat.
     */
    private fun checkShowButtonMessage() {
        val url = SharedPrefHelper.readString(activity, "messagerUrl", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llChat?.setVisibility(View.GONE)
            } else {
                btn_chat.visibility = View.GONE
                txtMessage.visibility = View.GONE
            }
        }
    }

    /**
     * Reads the same "mobile" key the call button dials. In landscape it hides three views,
     * txtCSKH included, because that layout has no llMobile row.
     */
    private fun checkShowButtonCallHotline() {
        val url = SharedPrefHelper.readString(activity, "mobile", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                llMobile?.setVisibility(View.GONE)
            } else {
                btn_cskh.visibility = View.GONE
                txtHotline.visibility = View.GONE
                txtCSKH.visibility = View.GONE
            }
        }
    }

    /**
     * The missing-key default is false, so the ranking icon and label are hidden unless
     * "hasRanking" is stored as true.
     */
    private fun checkShowBXH() {
        val hasRanking = SharedPrefHelper.readBoolean(activity, "hasRanking", false)
        if (!hasRanking) {
            ivBXH.visibility = View.GONE
            txtBXH.visibility = View.GONE
        }
    }

    private fun callPhone(url_mobile: String) {

        // ACTION_CALL dials without user confirmation and needs CALL_PHONE, so both callers check
        // or obtain the permission first. The number is placed into the tel: URI as is, so "123"
        // becomes "tel:123".
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$url_mobile"))
        startActivity(intent)
    }

    /**
     * Builds the URI with getFacebookUrl and starts a view intent. Any exception is logged, not
     * rethrown.
     */
    private fun startFBbyLink(linkFB: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)

            val facebook_url = getFacebookUrl(activity, linkFB)

            // A null or empty result, for example when the activity is finishing, ends the method
            // without starting anything.
            if (facebook_url == null || facebook_url.length == 0) {

                Log.d(TAG, " is coming as " + facebook_url)
                return
            }
            intent.data = Uri.parse(facebook_url)
            startActivity(intent)
        } catch (e: Exception) {
            Log.i(TAG, "startFBbyLink - Exception " + e.message)
        }
    }

    fun getFacebookUrl(activity: Activity, facebook_url: String): String? {
        if (activity.isFinishing()) {
            return null
        }

        val pm = activity.getPackageManager()
        var url = facebook_url
        try {
            val packageInfo: PackageInfo = pm.getPackageInfo("com.facebook.katana", 0)
            if (packageInfo.versionCode >= 3002850) {
                //newer versions of fb app
                Log.d("facebook api", "new")
                url = "fb://facewebmodal/f?href=$facebook_url"
            } else {
                //older versions of fb app
                Log.d("facebook api", "old")
                url = "fb://page/" + splitUrl(activity, facebook_url)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("facebook api", "exception")
            return url //normal web url
        }
        return url
    }

    /**
     * Returns the text after ".com/" when the URL splits into exactly two parts. If there is no
     * match, reading spString[1] throws, and the empty catch keeps str as the input. With more
     * than one match the size check fails, so the input is also returned. Since split takes a
     * regex, the dot matches any character.
     */
    fun splitUrl(context: Context?, url: String): String? {
        if (context == null)
            return null
        Log.d("Split string: ", url + " ")
        var str = url
        try {
            val spString: Array<String> = url.split(".com/".toRegex()).toTypedArray()
            Log.d("Split string: ", spString[1] + " ")
            if (spString.size == 2) {
                str = spString[1]
            }
        } catch (e: Exception) {

        }

        return str
    }

    /**
     * Each tab switch creates a new fragment instance and replaces whatever is in contanner_main
     * through childFragmentManager. commit runs later, not at once. Exceptions, such as committing
     * after the state has been saved, are logged and the old content stays.
     */
    private fun replaceFragmentThongBao() {
        try {
            val transaction = childFragmentManager.beginTransaction()
            val mFragment = FragmentThongBao()
            transaction.replace(R.id.contanner_main, mFragment)
            transaction.commit()
        } catch (e: Exception) {
            Log.e(TAG, "replaceFragmentThongBao - Exception = " + e.message)
        }


    }

    /**
     * Same replace-and-commit steps as replaceFragmentThongBao, for FragmentTinTucJava.
     */
    private fun replaceFragmentTinTuc() {
        try {
            val transaction = childFragmentManager.beginTransaction()
            val mFragment = FragmentTinTucJava()
            transaction.replace(R.id.contanner_main, mFragment)
            transaction.commit()
        } catch (e: Exception) {
            Log.e(TAG, "replaceFragmentTinTuc - Exception = " + e.message)
        }


    }

    /**
     * Same replace-and-commit steps, for FragmentBXH.
     */
    private fun replaceFragmentBXH() {
        try {
            val transaction = childFragmentManager.beginTransaction()
            val mFragment = FragmentBXH()
            transaction.replace(R.id.contanner_main, mFragment)
            transaction.commit()
        } catch (e: Exception) {
            Log.e(TAG, "replaceFragmentBXH - Exception = " + e.message)
        }


    }

    override fun onResume() {
        Log.i("appdev", "onResume")
        // requestFocus runs before the listener is attached, so this focus change does not trigger
        // it. The listener reacts only to later focus gains, and each onResume replaces it.
        txtThongBao.requestFocus()
        txtThongBao.isClickable = true
        txtThongBao.isFocusable = true
        // Repeats the ThongBao tab selection on focus gain. Unlike the click handler, it colors
        // the other labels with color_normal, not txt_unfocus.
        txtThongBao.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                replaceFragmentThongBao()
                txtThongBao.setTextColor(Color.WHITE)
                txtBXH.setTextColor(activity!!.resources.getColor(R.color.color_normal))
                txtTinTuc.setTextColor(activity!!.resources.getColor(R.color.color_normal))
                txtTaiKhoan.setTextColor(activity!!.resources.getColor(R.color.color_normal))

                ivNotify.background = activity!!.resources.getDrawable(R.drawable.vector_8)
                ivTinTuc.background = activity!!.resources.getDrawable(R.drawable.union_unselect)
                ivBXH.background = activity!!.resources.getDrawable(R.drawable.vector_9)
                if (view_thongbao != null) {
                    Log.i(TAG, "vao set view thong bao")
                    view_thongbao?.setVisibility(View.VISIBLE)
                } else {
                    Log.i(TAG, "khong vao set view thong bao")
                }
                view_tintuc?.setVisibility(View.GONE)
                view_bxh?.setVisibility(View.GONE)
            }
        }

        super.onResume()
    }

    /**
     * Matched in onRequestPermissionsResult to recognize the CALL_PHONE request made by
     * requestPermission.
     */
    private val PERMISSION_REQUEST_CODE = 200

    private fun checkPermission(): Boolean {
        // The activity!! throws if the fragment is detached when the call button is tapped.
        return (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CALL_PHONE)
         == PackageManager.PERMISSION_GRANTED)
    }

    private fun requestPermission() {
        // The fragment's own requestPermissions sends the result back to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int,permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // grantResults can be empty when the request is interrupted, so the size is checked
            // before reading index 0.
            PERMISSION_REQUEST_CODE -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                try {
                    // Unlike the other reads of "mobile", this one has a non-empty default string,
                    // so a missing key still leads to a call attempt.
                    val url_mobile = SharedPrefHelper.readString(mContext, "mobile", "1900 0000")
                    callPhone(url_mobile)
                } catch (e: Exception) {
                    Log.e("appdev", "Exception = " + e.message)
                }
            } else {
                // On denial, a toast is shown. On API 23 and up, if the permission is still
                // missing, a dialog offers to ask again; OK calls requestPermission, which can
                // repeat this whole cycle.
                Toast.makeText(mContext, "Permission Denied", Toast.LENGTH_SHORT).show()
                //Neu tu choi cap quyen thi hien thong bao ve quyen call phone
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(mContext,Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        showMessageOKCancel("You need to allow access permissions" ) { dialog, which ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermission()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancel has no listener and only closes the dialog. The activity!! throws if the fragment has
     * been detached.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(activity!!)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show()
    }
}
