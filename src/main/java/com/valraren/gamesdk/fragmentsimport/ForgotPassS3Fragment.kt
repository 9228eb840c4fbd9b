/*
 * Runs the last step of a mobile password reset. It collects a new password, validates it, and
 * sends it along with the user, OTP and last digits passed in through the fragment arguments.
 * onCreateView inflates the layout, wires both buttons and reads the arguments. initActions then
 * builds a Form whose validators read the password layouts and userInfo, so it depends on
 * onCreateView having run first. A reset click that passes the one-second repeat guard and
 * validation calls nwHelper, and onResetPassSuccess handles the JSON reply.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.NotEqualValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassS3Fragment : BaseFragment(), View.OnClickListener{

    private var editUsername : TextInputEditText? = null
    private var editPassword : TextInputEditText? = null
    private var textInputLayoutPassword : TextInputLayout? = null
    private var textInputLayoutPasswordConfirm : TextInputLayout? = null
    private var btnClose : ImageButton? = null
    private var btnResetPassword : Button? = null

    /**
     * Created in initActions and unwrapped with !! in onClick, so initActions must have run before
     * the reset button is usable.
     */
    private var form: Form? = null

    //incoming values
    private var userInfo: SplayUserInfo? = null
    /**
     * Read from the arguments in processArguments and sent unchanged with the reset request.
     * onClick unwraps it with !!, so the argument must be present.
     */
    private var lastDigits: String? = null
    /**
     * Same as lastDigits: it comes only from the arguments and must be present when the reset
     * request is built.
     */
    private var otp: String? = null

    private var args: Bundle? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_3, container, false)
        textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        textInputLayoutPasswordConfirm = mParent!!.findViewById(R.id.password_confirm_float_label)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        btnResetPassword = mParent!!.findViewById(R.id.btn_reset_pw)
        btnResetPassword!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        // Reading arguments here gives initActions the userInfo it needs for the user name check,
        // as long as initActions runs after onCreateView.
        processArguments()
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password_3")
    }

    override fun initActions() {
        form = Form()
        var validatePassword = AppCompatValidate(textInputLayoutPassword!!)
        validatePassword.addValidator(NotEmptyValidator(mContext))
        // The lookaheads demand at least one letter and one digit, and the whole value must be 6
        // to 32 characters from letters, digits and the listed symbols. For example, abc123
        // passes, abcdef fails for lacking a digit, and a1 fails on length.
        validatePassword.addValidator(
                RegExpValidator(mContext, R.string.validator_password_length)
                        .apply { setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$") }
        )
        // Rejects a password equal to the user name. userInfo must already be filled from the
        // arguments or this throws.
        validatePassword.addValidator(
                NotEqualValidator(mContext, userInfo!!.userName, R.string.validator_username_different_from_pass)
        )
        validatePassword.addValidator(PasswordContainWhiteSpaceValidator(mContext))
        // Pairs the password layout with the confirmation layout. No other validators are attached
        // to the confirmation field here.
        var validateConfirm = AppCompatConfirmValidate(
                textInputLayoutPassword!!,
                textInputLayoutPasswordConfirm!!
        )
        // Form.validate in onClick runs both validates, and the reset request goes out only when
        // it returns true.
        form!!.addValidates(validatePassword)
        form!!.addValidates(validateConfirm)
        setTitle(getString(R.string.lbl_title_forgot_pass_s3))
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            // Each key is read only if present, so a missing key leaves its field null.
            // initActions and onClick later unwrap these fields with !!.
            if (args!!.containsKey("com.valraren.gamesdk.user")) {
                userInfo = args!!.getParcelable("com.valraren.gamesdk.user")
            }
            if (args!!.containsKey("com.valraren.last.digits")) {
                lastDigits = args!!.getString("com.valraren.last.digits")
            }
            if (args!!.containsKey("com.valraren.otp")) {
                otp = args!!.getString("com.valraren.otp")
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                // Reports RESULT_OK to the caller before closing the screen.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_reset_pw -> {
                // Ignores clicks within 1000 ms of the last accepted one. A click at 5000 ms
                // elapsed followed by one at 5600 ms gives 600 < 1000, so the second returns
                // early. mLastClickTime changes only for accepted clicks.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                if (form!!.validate()) {
                    // The loading indicator is shown before the network check, so the offline
                    // branch has to hide it again.
                    showLoading("", true)
                    if (Utils.isNetworkAvailable(activity)) { //check internet access
                        // Trimming drops leading and trailing characters with codes up to the
                        // space character. Replies go to onResetPassSuccess, and failures go to
                        // the listener built by onError under the api_reset_pass_mobile event
                        // name.
                        nwHelper.resetPassByMobile(TAG,
                                userInfo!!.userName!!, otp!!,
                                lastDigits!!, editPassword!!.text.toString().trim { it <= ' ' },
                                onResetPassSuccess(),
                                onError("api_reset_pass_mobile", mContext.getString(R.string.maintain_error_message))
                        )
                    } else {
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun onResetPassSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                // optBoolean and optInt fall back to false and 0. A reply of status true with no
                // error_code therefore counts as success, while a missing status always counts as
                // failure.
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) { //Success
                    AnalyticsHelper.sendEvent("api_reset_pass_mobile", "success", "success")
                    // The activity finishes only when the dialog button is clicked, and no result
                    // is set on this path.
                    DialogManager.showPositiveDialog(
                            mContext,
                            getString(R.string.notice),
                            getString(R.string.update_password_successfully),
                            DialogInterface.OnClickListener { _, _ -> activity!!.finish() }
                    )
                } else {
                    // If message is absent, optString returns an empty string, so the toast shows
                    // no text.
                    val errorMsg = response.optString("message")
                    AnalyticsHelper.sendEvent("api_reset_pass_mobile", "error", Utils.standardizeLog(errorMsg)!!)
                    Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception while handling the reply is recorded as a generic error event, and
                // the user sees no toast or dialog in that case.
                AnalyticsHelper.sendEvent("api_reset_pass_mobile", "error", "error")
                e.printStackTrace()
            }
        }
    }

}
