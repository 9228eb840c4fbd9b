/*
 * Runs the phone-number sign-up screen. It builds the form views, puts terms and privacy links
 * into the checkbox label, validates the input and sends a mobile registration request.
 * onCreateView must run before initActions, because initActions dereferences with !! the views
 * that onCreateView looks up. When the register button passes the click throttle and form
 * validation, onClick stores the username and password and calls nwHelper.registerByMobile. The
 * listener from onRegisterSuccess then checks the response's status and error_code and either
 * opens ConfirmMobileFragment or shows an error dialog.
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

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validate
import com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate
import com.valraren.gamesdk.validator.validateimport.CheckBoxValidate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.PhoneValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

/**
 * The fragment is its own View.OnClickListener, so one onClick handles the register,
 * switch-to-account and close buttons by view id.
 */
class RegisterMobileFragment : BaseFragment(), View.OnClickListener {
    /**
     * Built in initActions. onClick dereferences it with !!, so a register click before
     * initActions runs would throw.
     */
    private var form: Form? = null
    private var btnRegister: Button? = null
    private var btnRegisterAccount: ImageButton? = null
    private var btnClose: ImageButton? = null
    private var checkBoxToS: CheckBox? = null
    var editUsername: TextInputEditText? = null
    var editPassword: TextInputEditText? = null
    private var textInputLayoutPassword: TextInputLayout? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null
    /**
     * Set only when the form validates on a register click. The success branch forwards these
     * stored values instead of reading the fields again. The username kept here is untrimmed,
     * while the request gets a trimmed copy.
     */
    var username = ""
    var password = ""
    /**
     * Read only in the successful-response branch, to forward the selected country code.
     */
    var countryCodePicker: CountryCodePicker? = null

    override fun onCreateView(
        inflater: LayoutInflater, viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching, because the returned view is attached by the fragment
        // system. mParent is the single root for the lookups below and for the return value.
        mParent = inflater.inflate(R.layout.fragment_register_mobile, viewGroup, false)!!

        editUsername = mParent!!.findViewById(R.id.edt_username)

        editPassword = mParent!!.findViewById(R.id.edt_password)

        textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)

        textInputLayoutPasswordConfirm =
            mParent!!.findViewById(R.id.password_confirm_float_label)

        countryCodePicker = mParent!!.findViewById(R.id.ccp)

        checkBoxToS = mParent!!.findViewById(R.id.chbox_tos)
        // Span over the whole terms text. A tap opens WebFragment with link=tos in R.id.container
        // and adds it to the back stack, so Back returns to this form.
        val tosSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Cancels the click that the CheckBox has already queued, so tapping the link
                    // does not also toggle the box.
                    widget.cancelPendingInputEvents()
                }

                val bundle = Bundle()
                bundle.putString("link", "tos")
                val webFragment: Fragment = WebFragment()
                val transaction =
                    activity!!.supportFragmentManager.beginTransaction()
                webFragment.arguments = bundle
                transaction.replace(R.id.container, webFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // super applies the link colour first, and then the underline is forced on.
                ds.isUnderlineText = true
            }
        }
        // Works the same as tosSpan but passes link=privacy.
        val privacySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    widget.cancelPendingInputEvents()
                }

                val bundle = Bundle()
                bundle.putString("link", "privacy")
                val webFragment: Fragment = WebFragment()
                val transaction =
                    activity!!.supportFragmentManager.beginTransaction()
                webFragment.arguments = bundle
                transaction.replace(R.id.container, webFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }

        val tosLink = SpannableString(getString(R.string.tos_2))
        tosLink.setSpan(tosSpan, 0, tosLink.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacyLink = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacyLink.setSpan(privacySpan, 0, privacyLink.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // expandTemplate puts the two spanned strings in place of ^1 and ^2 in the template and
        // keeps their spans, so each link can still be tapped inside the checkbox label.
        checkBoxToS!!.text =
            TextUtils.expandTemplate(getString(R.string.tos_and_privacy), tosLink, privacyLink)
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        checkBoxToS!!.movementMethod = LinkMovementMethod.getInstance()

        btnRegister = mParent!!.findViewById(R.id.btn_register)
        btnRegisterAccount = mParent!!.findViewById(R.id.btn_mobile_register)
        // btn_close comes from the host activity's layout, not from mParent. setOnClickListener
        // replaces any earlier listener, so from here on this fragment handles the close button.
        btnClose = activity!!.findViewById(R.id.btn_close)
        btnRegister!!.setOnClickListener(this)
        btnRegisterAccount!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        return mParent!!
    }

    override fun initVariables() {
        // mContext is cast to Activity, so a context that is not an Activity would throw
        // ClassCastException here.
        AnalyticsHelper.sendScreenView(mContext as Activity, "mobile_register")
    }

    override fun initActions() {
        form = Form()
        var validate: Validate<*>?
        val phoneValidate: Validate<*>
        var requiredValidator: AbstractValidator
        var validator: AbstractValidator

        // The username field gets two separate Validate objects, one for non-empty and one for
        // phone format, and each is added to the form on its own.
        validate = Validate(editUsername!!)
        requiredValidator = NotEmptyValidator(mContext)
        validate.addValidator(requiredValidator)

        phoneValidate = Validate(editUsername!!)
        validator = PhoneValidator(mContext)
        phoneValidate.addValidator(validator)

        // Password validate
        var passwordValidate: Validate<*> = AppCompatValidate(textInputLayoutPassword!!)
        requiredValidator = NotEmptyValidator(mContext)
        passwordValidate.addValidator(requiredValidator)
        validator = RegExpValidator(mContext, R.string.validator_password_length)
        // Requires at least one ASCII letter and one digit, a total length of 6 to 32, and every
        // character from the letters, digits and listed symbols. For example, abc123 passes, and
        // abcdef fails because it has no digit.
        validator.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$")
        passwordValidate.addValidator(validator)

        // Password not contain whitespace
        validator = PasswordContainWhiteSpaceValidator(mContext)
        passwordValidate.addValidator(validator)

        // Password confirm
        val validateConfirm =
            AppCompatConfirmValidate(textInputLayoutPassword!!, textInputLayoutPasswordConfirm!!)
        // Checkbox
        val checkBoxValidate = CheckBoxValidate(checkBoxToS!!)
        // Validates are registered in this order: username required, password, phone format,
        // password confirm, ToS checkbox.
        form!!.addValidates(validate)
        form!!.addValidates(passwordValidate)
        form!!.addValidates(phoneValidate)
        form!!.addValidates(validateConfirm)
        form!!.addValidates(checkBoxValidate)
    }

    override fun onClick(v: View) {
        // Chong bam qua nhanh
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
            return
        }
        // The timestamp is updated only when a click gets through. For example, clicks at 5000 ms,
        // 5600 ms and 6100 ms give one accepted, one dropped, one accepted.
        mLastClickTime = SystemClock.elapsedRealtime()
        when (v.id) {
            R.id.btn_register -> {
                // Only a form that passes shows loading and goes on to send the request.
                if (form!!.validate()) {
                    showLoading("", true)
                    // Captured before the network check, so onRegisterSuccess forwards exactly
                    // what was submitted.
                    username = editUsername!!.text.toString()
                    password = editPassword!!.text.toString()
                    if (Utils.isNetworkAvailable(activity)) {
                        // The trim removes leading and trailing characters at or below a space,
                        // which includes control characters. The password is sent unchanged.
                        nwHelper.registerByMobile(
                            TAG,
                            username.trim { it <= ' ' },
                            password,
                            onRegisterSuccess(),
                            onError(
                                "api_register_mobile",
                                getString(R.string.unknown_error)
                            )
                        )
                    } else {
                        // Loading was shown before the network check, so it is hidden before the
                        // toast appears.
                        hideLoading()
                        Toast.makeText(
                            mContext,
                            getString(R.string.network_error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            R.id.btn_mobile_register -> {
                // Uses the fragment's fragmentManager and R.id.container_1. The link and confirm
                // transitions use the activity's supportFragmentManager and R.id.container.
                val transaction: FragmentTransaction =
                    fragmentManager!!.beginTransaction()

                // Replace the container with the new fragment
                val fragment: Fragment = RegisterAccountFragment()
                transaction.replace(R.id.container_1, fragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
            R.id.btn_close -> {
                // The result is set before finish so the caller receives it. The local broadcast
                // afterwards reaches only receivers registered in this process.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
                val intentSend = Intent("com.splay.login.cancel")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentSend)
            }
        }
    }

    /**
     * Returns a Volley listener. It reads username, password and the picker state when the
     * response arrives, not when the request is sent.
     */
    private fun onRegisterSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                logger!!.info(TAG, response.toString())
                // Loading is hidden before parsing, so it clears even if a branch below throws.
                hideLoading()
                try {
                    // optBoolean and optInt return false and 0 for missing keys. A body with
                    // error_code 0 but no status therefore does not count as success and goes on
                    // to the checks below.
                    val status = response.optBoolean("status")
                    val errCode = response.optInt("error_code")
                    val action = "api_register_mobile"
                    if (status && errCode == 0) {
                        AnalyticsHelper.sendEvent(action, "success", "success")
                        val confirmFragment: Fragment = ConfirmMobileFragment()
                        val transaction =
                            activity!!.supportFragmentManager.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("com.valraren.gamesdk.user_name", username)
                        bundle.putString("com.valraren.gamesdk.user_pw", password)
                        // Only this branch adds the picker's selected country code to the bundle.
                        val cppString = countryCodePicker!!.selectedCountryCode
                        bundle.putString("com.valraren.gamesdk.user_phone.cpp", cppString)
                        confirmFragment.arguments = bundle
                        transaction.replace(R.id.container, confirmFragment)
                        transaction.addToBackStack(null)

                        // Commit the transaction
                        transaction.commit()
                    } else if (errCode == Constants.ERROR_CODE_MOBILE_NOT_ACTIVE) {
                        // An inactive mobile number still goes to ConfirmMobileFragment. Here the
                        // fields are read as they are when the response arrives, and no country
                        // code is added.
                        AnalyticsHelper.sendEvent(
                            action,
                            "error",
                            String.format("error: $errCode")
                        )
                        val confirmFragment: Fragment = ConfirmMobileFragment()
                        val transaction =
                            activity!!.supportFragmentManager.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                        bundle.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                        confirmFragment.arguments = bundle
                        transaction.replace(R.id.container, confirmFragment)
                        transaction.addToBackStack(null)

                        // Commit the transaction
                        transaction.commit()
                    } else {
                        // The same server message is logged through standardizeLog and shown as
                        // the body of the dialog.
                        val errMsg = response.optString("message")
                        AnalyticsHelper.sendEvent(action, "error", Utils.standardizeLog(errMsg).toString())

                        DialogManager.showPositiveDialog(
                            mContext,
                            mContext.resources.getString(R.string.title_register_err),
                            errMsg,
                            DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                    }
                } catch (e: Exception) {
                    // An exception from any branch, such as a !! on a null activity, ends up here.
                    // An analytics event is sent only when the exception has a message, but the
                    // stack trace is always printed.
                    if (!TextUtils.isEmpty(e.message)) {
                        AnalyticsHelper.sendEvent("api_register_mobile", "error", Utils.standardizeLog(e.message).toString())
                    }
                    e.printStackTrace()
                }
            }
        }
    }
}
