/*
 * Hosts the username-and-password sign-up screen, where the user can also switch to mobile sign-up
 * or close the flow. onCreateView binds the views and builds the terms/privacy checkbox label, and
 * initActions then builds a Form of validators over those views, so it needs onCreateView to have
 * run first. A register click that passes the form sends the trimmed username and password to
 * nwHelper. onRegisterSuccess then picks the next screen from the response: success,
 * duplicate-name suggestions or an error dialog. The typed username and password are kept in
 * fields so that the later screens receive them.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validate
import com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate
import com.valraren.gamesdk.validator.validateimport.AppCompatNotEqualValidate
import com.valraren.gamesdk.validator.validateimport.CheckBoxValidate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.validator.validatorimport.SimplePasswordValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import java.util.Random

import org.json.JSONArray
import org.json.JSONObject

class RegisterAccountFragment : BaseFragment(), View.OnClickListener {

    private var textInputLayoutPassword: TextInputLayout? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null

    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null

    private var btnRegister: Button? = null

    private var btnRegisterMobile: ImageButton? = null

    private var checkBoxToS: CheckBox? = null

    private var btnClose: ImageButton? = null
    private var form: Form? = null
    /**
     * Copied from the inputs only when a register click passes validation, then forwarded to the
     * success or duplicate screen. The password is kept untrimmed, exactly as typed.
     */
    var username = ""
    var password = ""
    var i=0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_register_account, container, false)

        this.textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        this.textInputLayoutPasswordConfirm = mParent!!.findViewById(R.id.password_confirm_float_label)

        this.editUsername = mParent!!.findViewById(R.id.edt_username)
        this.editPassword = mParent!!.findViewById(R.id.edt_password)
        this.btnRegister = mParent!!.findViewById(R.id.btn_register)
        this.btnRegisterMobile = mParent!!.findViewById(R.id.btn_mobile_register)
        this.checkBoxToS = mParent!!.findViewById(R.id.chbox_tos)

        // The close button is looked up in the host activity's layout, not in this fragment's own
        // view.
        this.btnClose = activity!!.findViewById(R.id.btn_close)
        this.btnRegister!!.setOnClickListener(this)
        this.btnClose!!.setOnClickListener(this)
        this.btnRegisterMobile!!.setOnClickListener(this)
        val tosSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Guarded to API 19 and up, where this call exists. It drops input events
                    // already queued on the checkbox, so a tap meant for the link should not also
                    // toggle the box.
                    view.cancelPendingInputEvents()
                }
                val args = Bundle()
                // The "link" argument tells WebFragment which page to open. This span passes "tos"
                // and the privacy span passes "privacy".
                args.putString("link", "tos")
                val webFragment = WebFragment()
                val transaction = activity!!.supportFragmentManager.beginTransaction()
                webFragment.arguments = args
                transaction.replace(R.id.container, webFragment)
                // Added to the back stack so that Back returns to the form.
                transaction.addToBackStack(null)
                transaction.commit()
            }

            // this keeps the links underlined
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }

        }
        val privacySpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.cancelPendingInputEvents()
                }
                val args = Bundle()
                args.putString("link", "privacy")
                val webFragment = WebFragment()
                val transaction = activity!!.supportFragmentManager.beginTransaction()
                webFragment.arguments = args
                transaction.replace(R.id.container, webFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }

            // this keeps the links underlined
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }

        }
        val tosLink = SpannableString(getString(R.string.tos_2))
        // Each span covers its whole string, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either
        // edge from joining the span.
        tosLink.setSpan(tosSpan, 0, tosLink.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacyLink = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacyLink.setSpan(privacySpan, 0, privacyLink.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // expandTemplate puts the two spanned strings in place of the ^1 and ^2 markers in the
        // template and keeps their spans, so the links stay clickable inside the sentence.
        val fullLink = TextUtils.expandTemplate(this.getString(R.string.tos_and_privacy), tosLink, privacyLink)

        this.checkBoxToS!!.text = fullLink
        // Without LinkMovementMethod, taps on the label would not reach the ClickableSpans.
        this.checkBoxToS!!.movementMethod = LinkMovementMethod.getInstance()
        return mParent
    }

    override fun initVariables() {

        AnalyticsHelper.sendScreenView(activity, "account_register")
    }

    override fun initActions() {
        this.form = Form()

        // Validator for username
        val validateUsername = Validate(this.editUsername!!)
        // All the username rules are attached to a single Validate on the edit text.
        validateUsername.addValidator(NotEmptyValidator(mContext))

        val validator = RegExpValidator(mContext, R.string.validator_user_name_string_length)
        // Allows 4 to 30 ASCII letters or digits only. "ab1" fails because it is too short, and
        // "ab_12" fails because of the underscore.
        validator.setPattern("^[A-Za-z0-9]{4,30}\$")
        validateUsername.addValidator(validator)

        val validator2 = RegExpValidator(mContext, R.string.validator_user_name_only_number)
        // The negative lookahead rejects input made only of digits. "12345" fails, while "a12345"
        // passes.
        validator2.setPattern("(?!^\\d+$)^.+$")

        validateUsername.addValidator(validator2)
        validateUsername.addValidator(SimplePasswordValidator(mContext, R.string.validator_simple_user))

        // Validator for password
        val validatePassword = AppCompatValidate(this.textInputLayoutPassword!!)
        validatePassword.addValidator(NotEmptyValidator(mContext))
        val validator3 = RegExpValidator(mContext, R.string.validator_password_length)

        // Needs at least one letter and one digit, and a total length of 6 to 32 from letters,
        // digits and the listed punctuation. "abc123" passes, "abcdef" fails for lacking a digit,
        // and "abc 12" fails because a space is not in the set.
        validator3.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$")
        validatePassword.addValidator(validator3)
        validatePassword.addValidator(PasswordContainWhiteSpaceValidator(mContext))

        // Validator for confirm password
        val validateConfirmPassword = AppCompatConfirmValidate(this.textInputLayoutPassword!!,
                this.textInputLayoutPasswordConfirm!!)

        // Compares the username field with the password layout, so the password may not equal the
        // username.
        val validatePasswordNotUsername = AppCompatNotEqualValidate(this.editUsername!!, this.textInputLayoutPassword!!)

        // Validator for the terms of service checkbox
        val validateCheckBox = CheckBoxValidate(this.checkBoxToS!!)

        // The five checks are added in this order: username, password, confirmation,
        // password-not-username, terms checkbox.
        this.form!!.addValidates(validateUsername)
        this.form!!.addValidates(validatePassword)
        this.form!!.addValidates(validateConfirmPassword)
        this.form!!.addValidates(validatePasswordNotUsername)
        this.form!!.addValidates(validateCheckBox)
    }

    override fun onClick(v: View) {
        // Ignores clicks that come within 1000 ms of the last accepted one. For a click at 5000 ms
        // after one at 4400 ms, 600 < 1000, so it is dropped, and mLastClickTime stays at 4400.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        val vId = v.id
        if (vId == R.id.btn_register) {
            if (this.form!!.validate()) {
                // Loading is shown before the network check, so the offline branch has to hide it
                // again.
                showLoading("", true)
                this.username=editUsername!!.text.toString()
                this.password=editPassword!!.text.toString()
                if (Utils.isNetworkAvailable(activity)) {
                    // Call register api
                    this.nwHelper.registerByUsername(this.TAG, this.username.trim({ it <= ' ' }),

                            this.password,
                            this.onRegisterSuccess(),
                            this.onError("api_register_account", this.getString(R.string.maintain_error_message)))
                } else {
                    // No request is sent while offline, so the loading indicator is hidden here
                    // and a toast is shown instead.
                    hideLoading()
                    // Showing toast message if there no internet access.
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
        }
        else if(vId== R.id.btn_mobile_register)
        {
            // Mobile sign-up replaces container_1 through fragmentManager, while the other screens
            // here replace R.id.container through the activity's manager.
            val transaction = fragmentManager!!.beginTransaction()
            transaction.replace(R.id.container_1, RegisterMobileFragment())
            transaction.addToBackStack(null)
            transaction.commit()
        }
        else if (vId == R.id.btn_close) {
            // The activity gets RESULT_OK and finishes even on cancel. A local broadcast then
            // announces the cancel to any in-process listener.
            activity!!.setResult(Activity.RESULT_OK)
            activity!!.finish()
            val intent = Intent("com.splay.login.cancel")

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
        }


    }

    /**
     * This is the implementation of Listener<JSONObject> for the register by username api
     *
     * @return the callback implementation
     */
    private fun onRegisterSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                // Logs the raw response before it is parsed.
                logger!!.info(this@RegisterAccountFragment.TAG, response.toString())

                // Loading is hidden before parsing starts, so it is dismissed even when the try
                // block throws.
                hideLoading()
                try {
                    // The opt getters fall back to false and 0 when a key is missing. A response
                    // without "status" therefore never counts as success, even when error_code is
                    // absent and reads as 0.
                    val status = response.optBoolean("status")
                    val errorCode = response.optInt("error_code")
                    val firstLogin = response.optInt("first_login")

                    // Success needs both status true and error_code 0. For example,
                    // {"status":true,"error_code":0} passes, while
                    // {"status":true,"error_code":-30} goes to the next branches.
                    if (status && errorCode == 0) {

                        AnalyticsHelper.sendEvent("api_register_account", "success", "success")
                        val data = SplaySession.deserialize(response)

                            // The session is saved before the registration event is logged and the
                            // success screen is opened.
                            preferenceHelper!!.setSession(data!!)
                            // Log event sign_up done with Analytics.
                            AnalyticsHelper.logCompletedRegistrationEvent("splay_account", firstLogin)

                             showRegisterSuccess(data)

                    } else if (errorCode == Constants.ERROR_CODE_DUPLICATED_ACCOUNT) {

                        AnalyticsHelper.sendEvent("api_register_account", "error", "error: -30")

                        // On a duplicate account, the "data" array of suggested names is passed to
                        // DuplicateUsernameFragment as a JSON string, together with the entered
                        // username and password.
                        val listUsername: JSONArray = response.optJSONArray("data")
                        val duplicateFragment = DuplicateUsernameFragment()
                        val transaction = activity!!.supportFragmentManager.beginTransaction()
                        val args = Bundle()
                        args.putString("com.valraren.gamesdk.user_name", username)
                        args.putString("com.valraren.gamesdk.user_name.list", listUsername.toString())
                        args.putString("com.valraren.gamesdk.user_pw", password)
                        duplicateFragment.arguments = args
                        transaction.replace(R.id.container, duplicateFragment)
                        transaction.addToBackStack(null)
                        transaction.commit()


                    } else {

                        // The server's raw message is shown to the user, while a version passed
                        // through Utils.standardizeLog is sent to analytics.
                        val message = response.optString("message")
                        val errorMessage = Utils.standardizeLog(message)!!
                        AnalyticsHelper.sendEvent("api_register_account", "error", errorMessage)

                        DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_register_err),
                                message, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                            }
                        })
                    }
                } catch (e: Exception) {
                    // Any exception while handling the response is only printed, and the user
                    // stays on this screen.
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Opens RegisterSuccessFragment with the username, the password and the parcelable session
     * under fixed keys. It is added to the back stack like the other screens.
     */
    fun showRegisterSuccess(user: SplaySession) {
        val successFragment = RegisterSuccessFragment()
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        val args = Bundle()
        args.putString("com.valraren.gamesdk.user_name", username)
        args.putString("com.valraren.gamesdk.user_pw", password)
        args.putParcelable("com.valraren.gamesdk.user", user)
        successFragment.arguments = args
        transaction.replace(R.id.container, successFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    companion object {

        /**
         * Holds 36 characters: the ten digits and the 26 lowercase letters.
         */
        private val ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm"

        /**
         * Builds a string of the requested length by drawing each character independently with
         * Random. A size of zero or less returns an empty string.
         */
        private fun getRandomString(sizeOfRandomString: Int): String {
            val random = Random()
            val sb = StringBuilder(sizeOfRandomString)
            if (sizeOfRandomString > 0) {
                for (i in 0 until sizeOfRandomString)
                    sb.append(ALLOWED_CHARACTERS[random.nextInt(ALLOWED_CHARACTERS.length)])
            }
            return sb.toString()
        }
    }


}
