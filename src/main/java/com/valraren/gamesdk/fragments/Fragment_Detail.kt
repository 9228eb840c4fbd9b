/*
 * Shows the detail of one item fetched by id, plus a portrait-only row of contact shortcuts.
 * onAttach stores the context, then onCreate reads the "id" argument and starts the request
 * through SplayNetworkHelper. When the reply arrives, onSuccessDetailTinTuc parses it, installs a
 * link handler and renders the first entry's HTML, title and date. Because it writes to lateinit
 * views, onCreateView must have run before a reply comes in. The contact buttons read their
 * targets from SharedPrefHelper keys, and the call button runs the CALL_PHONE permission flow,
 * which resumes in onRequestPermissionsResult.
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
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.DetailTinTuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

import org.json.JSONObject
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView
import org.sufficientlysecure.htmltextview.OnClickATagListener

class Fragment_Detail : Fragment() {
    /**
     * Built from the runtime class's simple name and used as the log tag for exceptions in this
     * fragment.
     */
    private val TAG = this::class.java.simpleName
    /**
     * Set in onAttach, so it exists before onCreateView reads prefs with it and before permission
     * results use it.
     */
    private lateinit var mContext: Context
    private var mParent: View? = null
    private lateinit var preferenceHelper: SplayPrefHelper
    private lateinit var nwHelper: SplayNetworkHelper
    private lateinit var mTextview: HtmlTextView
    private var listDetail: ArrayList<DetailTinTuc>? = null
    /**
     * Taken from the "id" argument in onCreate; it stays 0 when the argument bundle is missing or
     * has no "id" key.
     */
    private var id_detail: Int = 0
    private lateinit var mNetworkHelper: SplayNetworkHelper
    private lateinit var iBback: ImageButton
    private lateinit var ibClose: ImageButton
    private lateinit var txtTitle: TextView
    private lateinit var txtDate: TextView
    private var count: Int = 0
    private var btn_trangchu: ImageButton? = null
    private var btn_ib_fb: ImageButton? = null
    private var btn_group: ImageButton? = null
    private var btn_chat: ImageButton? = null
    private var btn_cskh: ImageButton? = null
    private var txtTrangchu: TextView? = null
    private var txtFanpage: TextView? = null
    private var txtGroup: TextView? = null
    private var txtMessage: TextView? = null
    private var txtCSKH: TextView? = null
    private var txtHotline: TextView? = null
    /**
     * Passed to requestPermissions, and the only request code that onRequestPermissionsResult acts
     * on.
     */
    private val PERMISSION_REQUEST_CODE: Int = 200
    /**
     * Whole rows (button plus labels) that the portrait layout hides as a unit when their
     * preference value is missing.
     */
    private var llTrangchu: LinearLayout? = null
    private var llFanpage: LinearLayout? = null
    private var llGroup: LinearLayout? = null
    private var llChat: LinearLayout? = null
    private var llMobile: LinearLayout? = null

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // The `!!` throws if the fragment is attached without an activity; mContext is lateinit,
        // so nothing else sets it.
        mContext = activity!!
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        mParent = inflater.inflate(R.layout.fragment_detail_ingame, container, false)

        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        // getInstance returns a nullable value, and `!!` turns a missing instance into an
        // immediate exception.
        nwHelper = SplayNetworkHelper.getInstance()!!

        //Ánh xạ
        mTextview = mParent!!.findViewById(R.id.txtDetail)
        iBback = mParent!!.findViewById(R.id.iBback)
        ibClose = mParent!!.findViewById(R.id.ibClose)
        txtTitle = mParent!!.findViewById(R.id.txtTitle)
        txtDate = mParent!!.findViewById(R.id.txtDate)

        //neu la man hinh dung thi init button
        if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
            btn_trangchu = mParent!!.findViewById(R.id.btn_trangchu)
            btn_ib_fb = mParent!!.findViewById(R.id.btn_ib_fb)
            btn_group = mParent!!.findViewById(R.id.btn_group)
            btn_chat = mParent!!.findViewById(R.id.btn_chat)
            btn_cskh = mParent!!.findViewById(R.id.btn_cskh)

            txtTrangchu = mParent!!.findViewById(R.id.txtTrangchu)
            txtFanpage = mParent!!.findViewById(R.id.txtFanpage)
            txtGroup = mParent!!.findViewById(R.id.txtGroup)
            txtMessage = mParent!!.findViewById(R.id.txtMessage)
            txtCSKH = mParent!!.findViewById(R.id.txtCSKH)
            txtHotline = mParent!!.findViewById(R.id.txtHotline)

            llTrangchu = mParent!!.findViewById(R.id.llTrangchu)
            llFanpage = mParent!!.findViewById(R.id.llFanpage)
            llGroup = mParent!!.findViewById(R.id.llGroup)
            llChat = mParent!!.findViewById(R.id.llChat)
            llMobile = mParent!!.findViewById(R.id.llMobile)

            // Run after the lookups so the row fields are non-null. Each check hides a row whose
            // stored value is empty or the literal text "null".
            checkShowButtonTrangchu()
            checkShowButtonFanpage()
            checkShowButtonGroup()
            checkShowButtonMessage()
            checkShowButtonCallHotline()
        }

        btn_trangchu?.setOnClickListener {
            try {
                // An empty or malformed stored value makes startActivity throw, for example
                // ActivityNotFoundException; the catch logs it and the tap does nothing.
                val url = SharedPrefHelper.readString(activity!!, "websiteUrl", "")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Exception = " + e.message)
            }
        }

        btn_ib_fb?.setOnClickListener {
            val url = SharedPrefHelper.readString(activity!!, "fanpageUrl", "")
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                // First tries the address returned by Utils.getFacebookPageURL. If that launch
                // throws, the catch retries with the raw stored URL.
                intent.data = Uri.parse(Utils.getFacebookPageURL(url))
                startActivity(intent)
            } catch (e: Exception) {

                Log.e(TAG, "btn_ib_fb click - e = " + e.message)
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e1: Exception) {
                    Log.e(TAG, "btn_ib_fb click - e1 = " + e1.message)
                }
            }
        }

        btn_group?.setOnClickListener {
            val url = SharedPrefHelper.readString(activity!!, "groupUrl", "")
            try {
                Utils.startFBbyLink(url, activity!!)
            } catch (e: Exception) {

                Log.e(TAG, "btn_group click - Exception = " + e.message)
            }
        }

        btn_chat?.setOnClickListener {
            val url = SharedPrefHelper.readString(activity!!, "messagerUrl", "")
            Log.i(TAG, "url messager = " + url)
            // Keeps the text after the last slash. For example, "a/b/page" gives lastIndexOf 3,
            // start 4 and id "page". With no slash, -1 + 1 = 0 keeps the whole string.
            val startIndex = url.lastIndexOf("/") + 1
            val id_message = url.substring(startIndex)
            Log.i(TAG, "id_message = " + id_message)
            try {
                val fb = "fb://messaging/$id_message"
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(fb))
                startActivity(i)
            } catch (ee: Exception) {
                Log.e(TAG, "btn_chat - Exception = " + ee.message)
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e1: Exception) {
                    Log.e(TAG, "btn_chat click - e1 = " + e1.message)
                }
            }
        }

        btn_cskh?.setOnClickListener {
            // Without a CALL_PHONE grant this only asks for it; the call is then placed from
            // onRequestPermissionsResult once the user allows it.
            if (!checkPermission()) {
                requestPermission()
            } else {
                try {
                    val hotline = SharedPrefHelper.readString(activity!!, "mobile", "")
                    callPhone(hotline)
                } catch (e: Exception) {
                    Log.e(TAG, "btn_cskh - Exception = " + e.message)
                }
            }
        }

        iBback.setOnClickListener {
            // Looks up the hosting dialog by tag in the activity's fragment manager. The cast
            // requires that tag to belong to a DialogFragment, and nothing happens when it is
            // absent.
            val frg = activity!!.fragmentManager.findFragmentByTag("TAG_DETAIL_DIALOG")
            if (frg != null) {
                (frg as DialogFragment).dismiss()
            }
        }

        ibClose.setOnClickListener {
            // Unlike back, close also dismisses the dialog tagged "TAG_DIALOG", so both levels go
            // away in one tap.
            val frg = activity!!.fragmentManager.findFragmentByTag("TAG_DETAIL_DIALOG")
            if (frg != null) {
                (frg as DialogFragment).dismiss()
            }
            val frg1 = activity!!.fragmentManager.findFragmentByTag("TAG_DIALOG")
            if (frg1 != null) {
                (frg1 as DialogFragment).dismiss()
            }
        }
        return mParent
    }

    private fun checkShowButtonTrangchu() {
        val url = SharedPrefHelper.readString(activity!!, "websiteUrl", "")
        Log.i(TAG, "checkShowButtonFanppage - url = " + url)
        // A row is hidden when its value is empty or equals the literal string "null"; any other
        // text, even an invalid URL, keeps it visible.
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
                llTrangchu?.visibility = View.GONE
            } else {
                btn_trangchu?.visibility = View.GONE
                txtTrangchu?.visibility = View.GONE
            }
        }
    }

    private fun checkShowButtonFanpage() {
        val url = SharedPrefHelper.readString(activity!!, "fanpageUrl", "")
        Log.i(TAG, "checkShowButtonFanppage - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
                llFanpage?.visibility = View.GONE
            } else {
                btn_ib_fb?.visibility = View.GONE
                txtFanpage?.visibility = View.GONE
            }
        }
    }

    private fun checkShowButtonGroup() {
        val url = SharedPrefHelper.readString(activity!!, "groupUrl", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
                llGroup?.visibility = View.GONE
            } else {
                btn_group?.visibility = View.GONE
                txtGroup?.visibility = View.GONE
            }
        }
    }

    private fun checkShowButtonMessage() {
        val url = SharedPrefHelper.readString(activity!!, "messagerUrl", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
                llChat?.visibility = View.GONE
            } else {
                btn_chat?.visibility = View.GONE
                txtMessage?.visibility = View.GONE
            }
        }
    }

    private fun checkShowButtonCallHotline() {
        val url = SharedPrefHelper.readString(activity!!, "mobile", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
                llMobile?.visibility = View.GONE
            } else {
                btn_cskh?.visibility = View.GONE
                txtHotline?.visibility = View.GONE
                txtCSKH?.visibility = View.GONE
            }
        }
    }


    /**
     * Replies go to the two listeners built below: success renders the detail, and failure only
     * logs.
     */
    private fun requestData(id: Int) {
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDetailTinTuc(id, onSuccessDetailTinTuc(), onFailedTinTuc())
    }

    private fun checkPermission(): Boolean {
        // True only for PERMISSION_GRANTED; every other result leads the click handler to request
        // the permission.
        val result = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CALL_PHONE)
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true
        } else {
            return false
        }
    }

    private fun requestPermission() {
        // The fragment's own requestPermissions is used, so the result is delivered to this
        // fragment's onRequestPermissionsResult.
        requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when(requestCode){
            PERMISSION_REQUEST_CODE -> {
                // An empty grantResults array, such as from an interrupted request, counts as a
                // denial here.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Unlike the click handler, this path passes a non-empty default to
                        // readString when "mobile" is not stored.
                        val hotline = SharedPrefHelper.readString(mContext, "mobile", "1900 0000")
                        callPhone(hotline)
                    } catch (e: Exception) {
                        Log.e(TAG, "Exception = " + e.message)
                    }
                } else {
                    Toast.makeText(mContext, "Permission Denied", Toast.LENGTH_SHORT).show()
                    // After a denial on API 23+, if the permission is still missing, a dialog
                    // offers OK to request again; Cancel just closes it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            showMessageOKCancel("You need to allow access permissions"
                            ) { _, _ -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermission()
                            } }
                        }
                    }

                }
            }
        }
    }

    /**
     * OK runs the given listener, while Cancel has no listener and only closes the dialog.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(activity!!)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show()
    }

    private fun callPhone(phone: String) {
        // ACTION_CALL dials directly rather than opening the dialer, which is why the CALL_PHONE
        // grant is checked first. For example, "123" becomes the URI "tel:123".
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone))
        startActivity(intent)
    }

    /**
     * Builds the success listener. Every reply replaces listDetail and sets a new link handler
     * before rendering the first parsed entry.
     */
    private fun onSuccessDetailTinTuc(): Response.Listener<JSONObject> {
        return Response.Listener { response: JSONObject? ->
            Log.i("devtag", "onSuccessTinTuc = " + response)
            // The `!!` throws inside the listener if Volley delivers a null response object.
            listDetail  = SplayHelper.parseJsonObjectDetailTinTuc(response!!)
            Log.i("devtag", "listDetail = " + listDetail)
            mTextview.setOnClickATagListener(object : OnClickATagListener {
                override
                fun onClick(view: View?, spannedText: String?, href: String?): Boolean {
                    Log.i("devtag", "href = " + href)
                    Log.i("devtag", "spannedText = " + spannedText.toString())

                    try {
                        // Link text without a scheme: open it as http unless href is already https
                        if (!spannedText!!.contains("http")) {
                            if (href!!.contains("https://")) {

                            }else {
                                val str = spannedText.replace(spannedText, "http://"+spannedText )
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(str))
                                startActivity(intent)
                                return true
                            }

                        }
                        val intent: Intent
                        intent = if (spannedText.contains("http")) {
                            Intent(Intent.ACTION_VIEW, Uri.parse(spannedText))
                        } else {
                            Intent(Intent.ACTION_VIEW, Uri.parse(href))
                        }
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "onSuccessDetailTinTuc - Exception" + e.message)
                    }
                    // Returns true on every path, including a failed launch, so the view's default
                    // link handling never runs.
                    return true
                }
            })

            // Only element 0 is rendered; a reply without an entry leaves the view as it is.
            val details = listDetail?.takeIf { it.isNotEmpty() } ?: return@Listener

            // Every "emoji.php" substring is removed from the HTML before it is rendered.
            val result = details[0].content.replace("emoji.php","")

            // The image getter loads remote <img> sources into this HtmlTextView, with compression
            // enabled before setHtml is called.
            val imageGetter = HtmlHttpImageGetter(mTextview)
            imageGetter.enableCompressImage(true)
            mTextview.setHtml(result, imageGetter)

            txtTitle.setText(details[0].title)
            // Events show text built from mEventEndDateInt by Utils.getTimeSuKien. Other entries
            // pass publishDateInt multiplied by 1000 to Utils.getDateForDetail.
            if (details[0].isEvent) {
                Log.i("abc", "listDetail.get(0).publishDateInt = " + details[0].mEventEndDateInt)
                txtDate.setText(Utils.getTimeSuKien(details[0].mEventEndDateInt))
            } else {
                txtDate.setText(Utils.getDateForDetail(details[0].publishDateInt * 1000))
            }
        }
    }

    private fun onSuccessTinTuc(): Response.Listener<JSONObject> {
        return Response.Listener { response: JSONObject? ->
            Log.i("devtag", "onSuccessTinTuc = " + response)
            val listTinTuc = SplayHelper.parseJsonObjectTinTuc(response!!)
            if (listTinTuc != null && listTinTuc.size > 0) {
                for (tintuc in listTinTuc) {
                    if (tintuc.mId == id_detail) {
                        count++
                    }
                }
            }
            if (count == 0) {
                txtDate.setText(Utils.getTimeSuKien(listDetail!![0].publishDateInt ))
            }
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments no request is made, and the views keep whatever the layout defines.
        val bundle = this.arguments
        if (bundle != null) {
            id_detail = bundle.getInt("id", 0)
            // The request starts here, before onCreateView has assigned the views the success
            // listener writes to.
            requestData(id_detail)
        }
    }

    private fun onFailedTinTuc(): Response.ErrorListener {
        // Failures are only logged; the view is not updated and the request is not retried.
        return Response.ErrorListener { error: VolleyError? ->
            Log.e("devtag", "onFailedTinTuc = " + error)
        }

    }

}
