/*
 * Collects a six-digit one-time code and sends it, with the stored last digits and the access
 * token, to delete the user's account by mobile. Typing happens in one hidden field. The six
 * visible boxes only mirror it: onTextChanged rewrites them from the hidden text, onKey handles
 * backspace, and onFocusChange sends any tap on a box back to the hidden field. A server reply
 * that reports success opens a dialog whose button logs the user out through the SDK. Views must
 * be looked up before arguments are read and listeners are wired, because both steps dereference
 * them with !!.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

/**
 * One object serves as the click, text, focus and key listener for every widget, so each callback
 * tells widgets apart by view id or, for text changes, only ever sees the hidden field.
 */
class RemoveUserStep3Fragment : BaseFragment(), android.view.View.OnClickListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

    private var tvNotice: TextView? = null
    private var btnSendSMS: Button? = null

    private var editOTP1: TextInputEditText? = null
    private var editOTP2: TextInputEditText? = null
    private var editOTP3: TextInputEditText? = null
    private var editOTP4: TextInputEditText? = null
    private var editOTP5: TextInputEditText? = null
    private var editOTP6: TextInputEditText? = null
    /**
     * Holds the whole code as typed; its length, from 0 to 6, decides which box is written,
     * highlighted or cleared.
     */
    var editOTPHidden: TextInputEditText? = null
    /**
     * Filled only from the arguments bundle; the notice text, the SMS button label and the SMS
     * button's tap all dereference it with !!.
     */
    var userInfo: SplayUserInfo? = null
    /**
     * Sent with the code in deleteUserByMobile and with the user name in checkLastDigitsMobile;
     * both calls dereference it with !!.
     */
    var lastDigits: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every later findViewById call goes through mParent, so it is assigned before any lookup.
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_2, container, false)

        editOTP1 = mParent!!.findViewById(R.id.edt_otp1)
        editOTP2 = mParent!!.findViewById(R.id.edt_otp2)
        editOTP3 = mParent!!.findViewById(R.id.edt_otp3)
        editOTP4 = mParent!!.findViewById(R.id.edt_otp4)
        editOTP5 = mParent!!.findViewById(R.id.edt_otp5)
        editOTP6 = mParent!!.findViewById(R.id.edt_otp6)
        editOTPHidden = mParent!!.findViewById(R.id.edt_otp_full)
        tvNotice = mParent!!.findViewById(R.id.tv_confirm_notice_start)
        btnSendSMS = mParent!!.findViewById(R.id.btn_send_sms)

        // processArguments writes tvNotice and btnSendSMS, and initView needs every box, so both
        // run only after the lookups above.
        processArguments()
        initView()

        // This runs after initView, so the focus listener fires and moves focus to the hidden
        // field with the keyboard shown.
        editOTP1!!.requestFocus()
        val btnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnBack = mParent!!.findViewById<Button>(R.id.btn_back)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        btnBack.setOnClickListener(this)
        btnSendSMS!!.setOnClickListener(this)
        return mParent
    }

    override fun onPause() {
        super.onPause()
    }

    private fun initView() {
        // Only the hidden field is watched; the boxes are written by onTextChanged itself.
        editOTPHidden!!.addTextChangedListener(this)
        editOTP1!!.onFocusChangeListener = this
        editOTP2!!.onFocusChangeListener = this
        editOTP3!!.onFocusChangeListener = this
        editOTP4!!.onFocusChangeListener = this
        editOTP5!!.onFocusChangeListener = this
        editOTP6!!.onFocusChangeListener = this

        // All seven fields get the key listener, but onKey acts only when the id is the hidden
        // field's.
        editOTP1!!.setOnKeyListener(this)
        editOTP2!!.setOnKeyListener(this)
        editOTP3!!.setOnKeyListener(this)
        editOTP4!!.setOnKeyListener(this)
        editOTP5!!.setOnKeyListener(this)
        editOTP6!!.setOnKeyListener(this)
        editOTPHidden!!.setOnKeyListener(this)
    }

    override fun initVariables() {
        // The screen view is reported through mContext cast to Activity, so the context must be an
        // Activity.
        AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password_2")
    }

    private fun processArguments() {
        // With no arguments, userInfo and lastDigits stay null and the notice and button keep
        // their layout text.
        if (arguments != null) {
            val args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user"))
                userInfo = args.getParcelable("com.valraren.gamesdk.user")

            if (args.containsKey("com.valraren.last.digits"))
                lastDigits = args.getString("com.valraren.last.digits")

            // The notice shows the user's mobile inside a string resource; this line needs the
            // user key to have been present.
            tvNotice!!.text = getString(R.string.send_sms_confirm_otp_start, userInfo!!.mobile)
            // The SMS button label is built from the user name, the same name that Utils.sendSMS
            // receives when the button is tapped.
            btnSendSMS!!.text = "MID OTP ${userInfo!!.userName} gửi 8030 "
        }
    }

    override fun initActions() {
        setTitle(getString(R.string.lbl_title_remove_user_s3))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_next -> {
                // A tap within 1000 ms of the last accepted tap is ignored; taps at 5000 ms and
                // 5600 ms send one request.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()

                // Only a code of exactly six characters is sent, measured on the hidden field
                // rather than on the boxes.
                if (editOTPHidden!!.text.toString().length == 6) {

                    // Loading is shown before the network check, so the offline branch has to hide
                    // it again.
                    showLoading("", true)
                    if (Utils.isNetworkAvailable(activity)) {
                        // The success listener reads the reply body, while the error listener
                        // built by onError handles transport failures.
                        nwHelper.deleteUserByMobile(
                            TAG,
                            preferenceHelper!!.accessToken,
                            editOTPHidden!!.text.toString(),
                            this.lastDigits!!,
                            onCheckOTPSuccess(),
                            onError("api_register_account", mContext.getString(R.string.maintain_error_message))
                        )
                    } else {
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(mContext, getString(R.string.must_input_otp), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.btn_close -> {
                // Closing finishes the host activity with RESULT_OK instead of going back one
                // step.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_back -> activity!!.onBackPressed()
            R.id.btn_send_sms -> Utils.sendSMS(activity!!, userInfo!!.userName)
            else -> {
            }
        }
    }

    /**
     * A new listener is built for each request. It hides loading first, so the spinner closes
     * whatever the reply says.
     */
    private fun onCheckOTPSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errCode = response.optInt("error_code")

                // Success needs status true and error_code 0. optBoolean and optInt return false
                // and 0 for missing keys, so a reply without status counts as a failure.
                if (status && errCode == 0) {
                    AnalyticsHelper.sendEvent("api_delete_user_by_mobile", "success", "success")

                    DialogManager.showPositiveDialogRemoveUser(
                        mContext,
                        getString(R.string.notice),
                        response.optString("message"),
                        object : DialogManager.CustomDialogOnClick {
                            override fun onClick(v: View) {
                                try {
                                    // Logout runs only when the user taps the dialog's button; an
                                    // exception there is logged and not rethrown.
                                    SplayGameSDK.getInstance().logout(true)
                                } catch (e: Exception) {
                                    Log.e(TAG, "#onResetPassByEmailSuccess#Exception: " + e.message)
                                }
                            }
                        })
                } else {
                    // The server message is sent to analytics in standardized form and shown in a
                    // dialog that only dismisses.
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_delete_user_by_mobile", "error", Utils.standardizeLog(message)!!)

                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.notice), message, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                        }
                    })
                }

            } catch (e: Exception) {
                // An exception while parsing the reply or showing a dialog becomes a generic error
                // event and is otherwise swallowed; loading was already hidden.
                AnalyticsHelper.sendEvent("api_delete_user_by_mobile", "error", "error")
                e.printStackTrace()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Keeps the cursor at the end, so new input is appended and deletion works from the last
        // character, matching the left-to-right filling of the boxes.
        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Every box goes back to the normal background before the branch below highlights one.
        setDefaultPinBackground(editOTP1)
        setDefaultPinBackground(editOTP2)
        setDefaultPinBackground(editOTP3)
        setDefaultPinBackground(editOTP4)
        setDefaultPinBackground(editOTP5)
        setDefaultPinBackground(editOTP6)

        // The boxes before the newest character are filled too, so a code pasted or filled in at
        // once shows whole.
        val boxes = arrayOf(editOTP1, editOTP2, editOTP3, editOTP4, editOTP5)
        // The check keeps the loop inside the five-entry array. For "123" the loop writes "1" and
        // "2", and the length-3 branch writes "3"; for length 6 the loop fills boxes 1 to 5 and
        // the last branch fills box 6.
        if (s.length <= 6) for (i in 0 until s.length - 1) boxes[i]!!.setText("" + s[i])
        // Each branch writes the newest character and clears the boxes after it. Typing "12" puts
        // "2" in box 2 and empties boxes 3 to 6. Lengths above 6 match no branch and leave the
        // boxes unchanged.
        if (s.isEmpty()) {
            // An empty code highlights and clears box 1, the next box to fill.
            setFocusedPinBackground(editOTP1)
            editOTP1!!.setText("")
        } else if (s.length == 1) {
            // The highlighted box is always the next one to fill, not the one just written.
            setFocusedPinBackground(editOTP2)
            editOTP1!!.setText("" + s[0])
            editOTP2!!.setText("")
            editOTP3!!.setText("")
            editOTP4!!.setText("")
            editOTP5!!.setText("")
            editOTP6!!.setText("")
        } else if (s.length == 2) {
            setFocusedPinBackground(editOTP3)
            editOTP2!!.setText("" + s[1])
            editOTP3!!.setText("")
            editOTP4!!.setText("")
            editOTP5!!.setText("")
            editOTP6!!.setText("")
        } else if (s.length == 3) {
            setFocusedPinBackground(editOTP4)
            editOTP3!!.setText("" + s[2])
            editOTP4!!.setText("")
            editOTP5!!.setText("")
            editOTP6!!.setText("")
        } else if (s.length == 4) {
            setFocusedPinBackground(editOTP5)
            editOTP4!!.setText("" + s[3])
            editOTP5!!.setText("")
            editOTP6!!.setText("")
        } else if (s.length == 5) {
            // At length 5 box 6 keeps the normal background, like every other box.
            setDefaultPinBackground(editOTP6)
            editOTP5!!.setText("" + s[4])
            editOTP6!!.setText("")
        } else if (s.length == 6) {
            setDefaultPinBackground(editOTP6)
            editOTP6!!.setText("" + s[5])

            // The keyboard closes once the code is full, but the code is only sent when Next is
            // tapped.
            hideSoftKeyboard(editOTP6)
        }
    }

    override fun afterTextChanged(s: Editable) {
        // Puts the cursor back at the end after each change, including the change made by onKey's
        // setText.
        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
    }

    /**
     * Tapping any box sends focus back to the hidden field, so the user never types into a box
     * directly.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (v.id) {
            R.id.edt_otp1, R.id.edt_otp2, R.id.edt_otp3, R.id.edt_otp4, R.id.edt_otp5, R.id.edt_otp6 -> {
                if (hasFocus) {
                    editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
                    setFocus(editOTPHidden)
                    showSoftKeyboard(editOTPHidden)
                }
            }
        }
    }

    private fun setDefaultPinBackground(editText: EditText?) {
        // Loads the drawable from resources on every call; setViewBackground returns early when
        // the view is null.
        setViewBackground(editText, resources.getDrawable(R.drawable.edt_fix_bg_normal))
    }

    private fun setFocusedPinBackground(editText: EditText?) {
        setViewBackground(editText, resources.getDrawable(R.drawable.edt_fix_bg_focus))
    }

    fun setViewBackground(view: View?, background: Drawable?) {
        if (view == null || background == null) {
            return
        }

        // On API 16 and later the background property is used; older versions fall back to the
        // deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.background = background
        } else {
            @Suppress("DEPRECATION")
            view.setBackgroundDrawable(background)
        }
    }

    fun hideSoftKeyboard(editText: EditText?) {
        if (editText == null) {
            return
        }

        // Needs the fragment to be attached, since the system service comes from activity!!.
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    fun showSoftKeyboard(editText: EditText?) {
        if (editText == null) {
            return
        }

        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags are 0, so the keyboard is requested with no extra options.
        imm.showSoftInput(editText, 0)
    }

    // Backspace on the hidden field clears the last filled digit box and drops the last character
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down events are handled; key-up events and other keys fall through and return
        // false.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (v.id) {
                R.id.edt_otp_full -> {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // For "123456" box 6 is cleared here. Length 6 matches no arm below, so
                        // boxToClear is null, and the hidden text then becomes "12345".
                        if (editOTPHidden!!.text!!.length == 6)
                            editOTP6!!.setText("")
                        // For a length n from 1 to 5, box n holds the last character and is
                        // cleared; at length 0 nothing is cleared.
                        var boxToClear: TextInputEditText? = if (editOTPHidden!!.text!!.length == 5)
                            editOTP5!!
                        else if (editOTPHidden!!.text!!.length == 4)
                            editOTP4!!
                        else if (editOTPHidden!!.text!!.length == 3)
                            editOTP3!!
                        else if (editOTPHidden!!.text!!.length == 2)
                            editOTP2!!
                        else if (editOTPHidden!!.text!!.length == 1)
                            editOTP1!!
                        else
                            null
                        boxToClear?.setText("")
                        if (editOTPHidden!!.length() > 0)
                            // Removing the last character fires onTextChanged, which rewrites the
                            // boxes for the shorter length.
                            editOTPHidden!!.setText(editOTPHidden!!.text!!.subSequence(0, editOTPHidden!!.length() - 1))
                        // Returning true marks the delete key as handled, so the character is
                        // removed only by the setText above.
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Asks the server to check lastDigits for the user name; when offline, only a toast is shown
     * and no request is made.
     */
    private fun resendOTP() {
        if (Utils.isNetworkAvailable(activity)) {
            nwHelper.checkLastDigitsMobile(
                TAG,
                userInfo!!.userName!!,
                lastDigits!!,
                onCheckLastDigitsSuccess(),
                onCheckLastDigitsError()
            )
        } else {
            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On success only an analytics event is sent; on failure the server's message is also shown as
     * a toast.
     */
    private fun onCheckLastDigitsSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { dataResponse ->
            logger!!.info(TAG, dataResponse.toString())
            hideLoading()
            try {
                val status = dataResponse.optBoolean("status")
                val errCode = dataResponse.optInt("error_code")

                if (status && errCode == 0) {
                    AnalyticsHelper.sendEvent("api_check_last_digit", "success", "success")
                } else {
                    val message = dataResponse.optString("message")
                    AnalyticsHelper.sendEvent("api_check_last_digit", "error", Utils.standardizeLog(message)!!)
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent("api_check_last_digit", "error", "error")
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses the error cause's message as the analytics label when it has one, and the fixed
     * connection_error label otherwise; the toast is the same in every case.
     */
    private fun onCheckLastDigitsError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            if (error.cause != null) {
                if (!TextUtils.isEmpty(error.cause!!.message)) {
                    AnalyticsHelper.sendEvent("api_check_last_digit", "connection_error", Utils.standardizeLog(error.cause!!.message)!!)
                } else {
                    AnalyticsHelper.sendEvent("api_check_last_digit", "connection_error", "connection_error")
                }
            } else {
                AnalyticsHelper.sendEvent("api_check_last_digit", "connection_error", "connection_error")
            }
            Toast.makeText(mContext, mContext.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {

        /**
         * Makes the field focusable both by key and by touch before requesting focus, so the
         * request works even on a view that was not focusable before.
         */
        fun setFocus(editText: EditText?) {
            if (editText == null) {
                return
            }
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
        }
    }
}
