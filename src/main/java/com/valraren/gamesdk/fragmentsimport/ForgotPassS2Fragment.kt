/*
 * Runs the second step of a password reset, where the user enters a six-digit one-time code that
 * the server must accept before the flow moves on. Keystrokes go into a single hidden input. A
 * text watcher copies its characters into six display boxes and highlights the next empty one,
 * while the focus and key listeners send every tap and delete back to that hidden input. The user
 * and the last phone digits come in the fragment arguments, appear in the notice and the SMS
 * button, and are sent along with the code. A good reply opens ForgotPassS3Fragment with the same
 * data plus the code.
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
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

/**
 * The fragment is its own click, focus and key listener, so each of those callbacks first checks
 * the id of the view that called it.
 */
class ForgotPassS2Fragment : BaseFragment(), View.OnClickListener, TextWatcher,
    View.OnFocusChangeListener, View.OnKeyListener {

    /**
     * The six boxes only show digits. onTextChanged and onKey write to them, but nothing reads
     * them when the code is sent.
     */
    private var editOTP1: TextInputEditText? = null
    private var editOTP2: TextInputEditText? = null
    private var editOTP3: TextInputEditText? = null
    private var editOTP4: TextInputEditText? = null
    private var editOTP5: TextInputEditText? = null
    private var editOTP6: TextInputEditText? = null
    /**
     * Holds the whole entered code and is the only value read on submit. Its length, 0 to 6,
     * decides which box is highlighted.
     */
    var editOTPHidden: TextInputEditText? = null
    /**
     * Read from the arguments and passed unchanged to both server checks and to the next step.
     */
    var lastDigits: String? = null
    private var tvNotice: TextView? = null
    private var btnSendSMS: Button? = null

    /**
     * Comes from the arguments. Its userName goes with every server call and the SMS, and its
     * mobile number appears in the notice.
     */
    var userInfo: SplayUserInfo? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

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
        // Must run after the views are looked up, because it writes into tvNotice and btnSendSMS.
        processArguments()

        initView()
        // initView has already attached the focus listener, so this request runs through
        // onFocusChange and ends on the hidden input with the keyboard shown.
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
        editOTPHidden!!.addTextChangedListener(this)
        // All six boxes share one focus listener, which hands focus straight to the hidden input,
        // so the user never types into a box directly.
        editOTP1!!.onFocusChangeListener = this
        editOTP2!!.onFocusChangeListener = this
        editOTP3!!.onFocusChangeListener = this
        editOTP4!!.onFocusChangeListener = this
        editOTP5!!.onFocusChangeListener = this
        editOTP6!!.onFocusChangeListener = this

        editOTP1!!.setOnKeyListener(this)
        editOTP2!!.setOnKeyListener(this)
        editOTP3!!.setOnKeyListener(this)
        editOTP4!!.setOnKeyListener(this)
        editOTP5!!.setOnKeyListener(this)
        editOTP6!!.setOnKeyListener(this)
        // The key listener is on all seven inputs, but onKey acts only on events from the hidden
        // one.
        editOTPHidden!!.setOnKeyListener(this)
    }


    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password_2")
    }

    private fun processArguments() {
        if (arguments != null) {
            val bundle = arguments
            // Each key is optional. If a key is missing, the matching field keeps its current
            // value.
            if (bundle!!.containsKey("com.valraren.gamesdk.user")) {
                userInfo = bundle.getParcelable("com.valraren.gamesdk.user")
            }

            if (bundle.containsKey("com.valraren.last.digits")) {
                lastDigits = bundle.getString("com.valraren.last.digits")
            }

            tvNotice!!.text = getString(R.string.send_sms_confirm_otp_start, userInfo!!.mobile)

            // The SMS button label is fixed text with the user name inserted.
            var messageSMS = "MID OTP "
            messageSMS += userInfo!!.userName
            messageSMS += " gửi 8030 "
            btnSendSMS!!.text = messageSMS

        }
    }

    override fun initActions() {
        setTitle(getString(R.string.lbl_title_forgot_pass_s2))
    }

    override fun onClick(v: View) {
        val id = v.id

        if (id == R.id.btn_next) {

            // A tap less than 1000 ms after the last accepted one is dropped. For example, a
            // second tap 400 ms later does nothing, so a double tap cannot send two checks.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            }
            mLastClickTime = SystemClock.elapsedRealtime()

            // Only a code of exactly six characters is sent. Anything shorter only shows a toast.
            if (editOTPHidden!!.text.toString().length == 6) {

                // The loading indicator appears before the network check, so the offline branch
                // has to hide it again.
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // Sends the user name, the typed code and the last digits. onCheckOTPSuccess
                    // handles a successful response.
                    nwHelper.checkOTPInResetPass(
                        TAG,
                        userInfo!!.userName!!,
                        editOTPHidden!!.text.toString(),
                        lastDigits!!,
                        onCheckOTPSuccess(),
                        onError(
                            "api_register_account",
                            mContext.getString(R.string.maintain_error_message))
                    )
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                        .show()
                }
            } else {

                Toast.makeText(mContext, getString(R.string.must_input_otp), Toast.LENGTH_SHORT).show()
            }

        } else if (id == R.id.btn_close) {
            // Close ends the whole host activity with RESULT_OK instead of returning to the
            // previous step.
            activity!!.setResult(Activity.RESULT_OK)
            activity!!.finish()
        } else if (id == R.id.btn_back) {
            // Back is handed to the activity, which returns to the previous step from the back
            // stack.
            activity!!.onBackPressed()
        } else if (id == R.id.btn_send_sms) {
            Utils.sendSMS(activity!!, userInfo!!.userName)
        }
    }

    /**
     * A reply counts as accepted only when status is true and error_code is 0. optBoolean and
     * optInt return false and 0 for missing keys, so a reply without status is treated as a
     * failure.
     */
    private fun onCheckOTPSuccess(): Response.Listener<JSONObject> {

        return Response.Listener<JSONObject> { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {

                val success = response.optBoolean("status")
                val error_code = response.optInt("error_code")
                if (success && error_code == 0) {
                    AnalyticsHelper.sendEvent(
                        "api_verify_otp",
                        "success",
                        "success"
                    )
                    val nextFragment = ForgotPassS3Fragment()
                    val fragmentTransaction = activity!!.supportFragmentManager
                        .beginTransaction()
                    // Forwards the server message, the user, the last digits and the typed code,
                    // so the next step can finish the reset without asking for them again.
                    val bundle = Bundle()
                    bundle.putString("message", response.optString("message"))
                    bundle.putParcelable("com.valraren.gamesdk.user", userInfo)
                    bundle.putString("com.valraren.last.digits", lastDigits)
                    bundle.putString("com.valraren.otp", editOTPHidden!!.text.toString())
                    nextFragment.arguments = bundle
                    fragmentTransaction.replace(R.id.container, nextFragment)
                    // Added to the back stack so Back from the next step comes back to this code
                    // screen.
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                } else {
                    val msg = response.optString("message")
                    AnalyticsHelper.sendEvent(
                        "api_verify_otp",
                        "error",
                        Utils.standardizeLog(msg)!!
                    )
                    // Shows the server's message in a dialog whose button only closes it, leaving
                    // the typed code in place for another try.
                    DialogManager.showPositiveDialog(mContext,
                        mContext.resources.getString(R.string.notice), msg,
                        DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                }
            } catch (e: Exception) {
                // If handling the reply throws, the only result is a generic error event. The
                // loading indicator was already hidden before the try block.
                AnalyticsHelper.sendEvent("api_verify_otp", "error", "error")
                e.printStackTrace()
            }
        }
    }

    /* check otp end*/

    /**
     * method of TextWatcher interface
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Moves the cursor to the end so new input is always appended to the code.
        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
    }

    /**
     * method of TextWatcher interface
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Resets all six boxes to the normal background first, so at most one box ends up
        // highlighted.
        setDefaultPinBackground(editOTP1)
        setDefaultPinBackground(editOTP2)
        setDefaultPinBackground(editOTP3)
        setDefaultPinBackground(editOTP4)
        setDefaultPinBackground(editOTP5)
        setDefaultPinBackground(editOTP6)
        // The boxes before the newest character are filled too, so a code pasted or filled in at
        // once shows whole.
        val boxes = arrayOf(editOTP1, editOTP2, editOTP3, editOTP4, editOTP5)
        // Fills every box before the newest character. For "1234", boxes 1 to 3 get 1, 2 and 3
        // here, and the branch below writes 4. Input longer than six skips this loop and matches
        // no branch.
        if (s.length <= 6) for (i in 0 until s.length - 1) boxes[i]!!.setText("" + s[i])
        // For a code of n characters with n below 6, box n gets the newest character, box n+1 is
        // highlighted and later boxes are cleared. For example, "123" writes 3 into box 3,
        // highlights box 4 and clears boxes 4 to 6.
        if (s.length == 0) {
            setFocusedPinBackground(editOTP1)
            editOTP1!!.setText("")
        } else if (s.length == 1) {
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
            setFocusedPinBackground(editOTP6)
            editOTP5!!.setText("" + s[4])
            editOTP6!!.setText("")
        } else if (s.length == 6) {
            // With six digits no box is highlighted and the keyboard is hidden, leaving the Next
            // button in view.
            setDefaultPinBackground(editOTP6)
            editOTP6!!.setText("" + s[5])
            hideSoftKeyboard(editOTP6)
        }
    }

    /**
     * method of TextWatcher interface
     */
    override fun afterTextChanged(s: Editable) {
        // Puts the cursor back at the end after every change, including the text that onKey
        // replaces.
        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
    }

    /**
     * method to handle the event of OnFocus Change on the pin boxes
     *
     * @param v method will enable the user to focus only in hidden input from all pin boxes(OTP)
     * @param hasFocus
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val id = v.id
        // Only focus on one of the six boxes is redirected. Focus landing on the hidden input
        // itself is ignored.
        if (id == R.id.edt_otp1 || id == R.id.edt_otp2 || id == R.id.edt_otp3 || id == R.id.edt_otp4 || id == R.id.edt_otp5 || id == R.id.edt_otp6) {
            if (hasFocus) {
                // The cursor goes to the end before focus moves, so the next digit is appended
                // rather than inserted.
                editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
                setFocus(editOTPHidden)
                showSoftKeyboard(editOTPHidden)
            }
        }
    }

    /**
     * method to set pin box background to default
     *
     * @param editText
     */
    private fun setDefaultPinBackground(editText: EditText?) {
        // The normal background marks a box that is neither next nor empty-and-waiting. The
        // focused background below marks the box for the next digit.
        setViewBackground(editText, resources.getDrawable(R.drawable.edt_fix_bg_normal))
    }

    /**
     * method to set the selected/focused pin box background
     *
     * @param editText
     */
    private fun setFocusedPinBackground(editText: EditText?) {
        setViewBackground(editText, resources.getDrawable(R.drawable.edt_fix_bg_focus))
    }

    /**
     * method to set set a background for pin box or any view
     *
     * @param view
     * @param background
     */
    fun setViewBackground(view: View?, background: Drawable?) {

        // Does nothing if either the view or the drawable is null.
        if (view == null || background == null) {
            return
        }

        // API level 16 and later use the background property. Older levels use the deprecated
        // setter, which does the same thing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.background = background
        } else {
            view.setBackgroundDrawable(background)
        }
    }

    /**
     * method to hide the soft keyboard
     *
     * @param editText
     */
    fun hideSoftKeyboard(editText: EditText?) {
        // Without a view there is no window token to close the keyboard with, so the call returns
        // early.
        if (editText == null) {
            return
        }

        (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(editText.windowToken, 0)
    }

    /**
     * method to show the soft keyboard for the given input
     *
     * @param editText
     */
    fun showSoftKeyboard(editText: EditText?) {
        // Asks the input method to open the keyboard for this input with no extra flags.
        if (editText == null) {
            return
        }

        (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(editText, 0)
    }

    /**
     * method of OnKeyListener to handle the delete key event
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // key-down of the delete key on the hidden input removes the last digit
        if (event.action == KeyEvent.ACTION_DOWN && v.id == R.id.edt_otp_full) {
            // On delete, the box showing the last digit is cleared, then the hidden text is cut by
            // one. For example, "12345" clears box 5 and sets the hidden text to "1234", after
            // which onTextChanged highlights box 5. With six digits, box 6 is cleared.
            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {

                    if (editOTPHidden!!.text!!.length == 6)
                        editOTP6!!.setText("")
                    if (editOTPHidden!!.text!!.length == 5)
                        editOTP5!!.setText("")
                    else if (editOTPHidden!!.text!!.length == 4)
                        editOTP4!!.setText("")
                    else if (editOTPHidden!!.text!!.length == 3)
                        editOTP3!!.setText("")
                    else if (editOTPHidden!!.text!!.length == 2)
                        editOTP2!!.setText("")
                    else if (editOTPHidden!!.text!!.length == 1)
                        editOTP1!!.setText("")

                    // With an empty code nothing is removed, but the key press is still consumed
                    // below.
                    if (editOTPHidden!!.length() > 0)
                        editOTPHidden!!.setText(
                            editOTPHidden!!.text!!.subSequence(
                                0,
                                editOTPHidden!!.length() - 1
                            )
                        )

                    // Returning true consumes the delete key, so the default editing does not
                    // remove a second character.
                    return true
                }
                else -> {
                }
            }
        }
        // Other keys and key-up events return false, so normal input still adds digits to the
        // hidden field.
        return false
    }


    /**
     * Asks the server to check the last phone digits for the user again. Unlike submit, it shows
     * no loading indicator first.
     */
    private fun resendOTP() {
        if (Utils.isNetworkAvailable(activity)) {

            nwHelper.checkLastDigitsMobile(TAG, userInfo!!.userName!!, lastDigits!!,
                onCheckLastDigitsSuccess(), onCheckLastDigitsError())
        } else {
            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun onCheckLastDigitsSuccess(): Response.Listener<JSONObject> {

        return Response.Listener<JSONObject> { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val success = response.optBoolean("status")
                val error_code = response.optInt("error_code")
                // On success, only an analytics event is recorded. The screen does not change.
                if (success && error_code == 0) {
                    AnalyticsHelper.sendEvent(
                        "api_check_last_digit",
                        "success",
                        "success"
                    )
                } else {
                    val msg = response.optString("message")
                    AnalyticsHelper.sendEvent(
                        "api_check_last_digit",
                        "error",
                        Utils.standardizeLog(msg)!!
                    )
                    // The server's failure message is shown as a short toast.
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent("api_check_last_digit", "error", "error")
                e.printStackTrace()
            }
        }
    }

    private fun onCheckLastDigitsError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            // Uses the cause's message as the analytics label when it exists and is not empty.
            // Otherwise it falls back to a fixed label.
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_check_last_digit",
                    "connection_error",
                    Utils.standardizeLog(error.cause!!.message)!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_check_last_digit",
                    "connection_error",
                    "connection_error"
                )
            }
            // Whatever the cause, the user sees the same generic maintenance message.
            Toast.makeText(mContext, mContext.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT)
                .show()
        }
    }

    companion object {

        /**
         * method to set the focus on the selected pin box
         *
         * @param editText
         */
        fun setFocus(editText: EditText?) {
            // Like the keyboard helpers, this returns early for a null input.
            if (editText == null) {
                return
            }

            // The view is made focusable, also in touch mode, before requesting focus, because
            // requestFocus does nothing on a view that cannot take focus.
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
        }
    }
}
