/*
 * Turns a guest session into a named account through a sign-up form. onCreateView inflates the
 * layout, wires both buttons to onClick and gives the terms checkbox two tappable links;
 * initActions then builds a Form of rules over those views. A register tap that passes the form
 * trims the inputs into username and password and sends them, with the stored user id, through
 * nwHelper.bindAccount. The response listener then stores the returned session and opens a success
 * screen, hands duplicate-name data to another screen, or shows the server message in a dialog.
 * Every screen change replaces R.id.container and is put on the back stack, so Back returns here.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Toast

import androidx.fragment.app.Fragment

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

import org.json.JSONArray
import org.json.JSONObject

class RegisterGuestAccountFragment : BaseFragment(), View.OnClickListener {
    private var btnRegister: Button? = null
    private var btnClose: ImageButton? = null
    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var checkBoxToS: CheckBox? = null
    /**
     * Null until initActions runs, and onClick dereferences it with !!, so initActions must have
     * run before the first click.
     */
    private var form: Form? = null
    /**
     * Set only by a register click whose form passed, then read by the response listener and
     * showRegisterSuccess to forward the credentials to the next screen.
     */
    var username: String = ""
    var password: String = ""
    private var textInputLayoutPassword: TextInputLayout? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every lookup below goes through mParent, so it must be assigned first; a lookup for an
        // id missing from this layout yields null and the !! uses then throw.
        mParent = inflater.inflate(R.layout.fragment_register_guest_account, container, false)
        textInputLayoutPassword =
            mParent!!.findViewById<TextInputLayout>(R.id.password_float_label)
        textInputLayoutPasswordConfirm =
            mParent!!.findViewById<TextInputLayout>(R.id.password_confirm_float_label)
        editUsername = mParent!!.findViewById<TextInputEditText>(R.id.edt_username)
        editPassword = mParent!!.findViewById<TextInputEditText>(R.id.edt_password)
        btnRegister = mParent!!.findViewById<Button>(R.id.btn_register)
        checkBoxToS = mParent!!.findViewById<CheckBox>(R.id.chbox_tos)
        btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        btnRegister!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        // Opens a WebFragment with the "link" argument set to "tos"; privacySpan below does the
        // same with "privacy".
        val tosSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On API 19 and up, this cancels pending input events for the checkbox, such
                    // as the click it would use to toggle itself, so tapping a link does not also
                    // tick the box.
                    textView.cancelPendingInputEvents()
                }
                val bundle = Bundle()
                bundle.putString("link", "tos")
                val fragment: Fragment = WebFragment()
                val transaction =
                    requireActivity().supportFragmentManager.beginTransaction()
                fragment.arguments = bundle
                transaction.replace(R.id.container, fragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        val privacySpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    textView.cancelPendingInputEvents()
                }
                val bundle = Bundle()
                bundle.putString("link", "privacy")
                val fragment: Fragment = WebFragment()
                val transaction =
                    requireActivity().supportFragmentManager.beginTransaction()
                fragment.arguments = bundle
                transaction.replace(R.id.container, fragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        // Each span covers its whole string, from 0 to length, so the entire link text is
        // tappable; EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
        val tosLink = SpannableString(getString(R.string.tos_2))
        tosLink.setSpan(
            tosSpan,
            0,
            tosLink.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val privacyLink = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacyLink.setSpan(
            privacySpan,
            0,
            privacyLink.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // expandTemplate replaces the ^1 and ^2 placeholders in the template with the two spanned
        // strings and keeps their spans, so the links sit inside the translated sentence.
        val text = TextUtils.expandTemplate(
            getString(R.string.tos_and_privacy), tosLink, privacyLink
        )
        checkBoxToS!!.text = text
        // Without LinkMovementMethod, ClickableSpans in a TextView receive no clicks.
        checkBoxToS!!.movementMethod = LinkMovementMethod.getInstance()
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(activity, "guest_login_register")
    }

    /**
     * Wraps the views found in onCreateView, so it must run after them, or the !! on editUsername
     * and the layouts throws.
     */
    override fun initActions() {
        form = Form()

        // add the rules
        val validateUsername = Validate(editUsername!!)
        validateUsername.addValidator(NotEmptyValidator(mContext))
        var validator =
            RegExpValidator(mContext, R.string.validator_user_name_string_length)
        // Allows 4 to 30 ASCII letters or digits only: "ab1" fails on length, "player7" passes,
        // and "bob smith" fails on the space.
        validator.setPattern("^[A-Za-z0-9]{4,30}\$")
        validateUsername.addValidator(validator)

        validator = RegExpValidator(mContext, R.string.validator_user_name_only_number)
        // The negative lookahead rejects input made only of digits: "12345" fails, while "a1234"
        // passes.
        validator.setPattern("(?!^\\d+\$)^.+\$")
        validateUsername.addValidator(validator)

        validateUsername.addValidator(
            SimplePasswordValidator(
                mContext,
                R.string.validator_simple_user
            )
        )

        val validatorPassword = AppCompatValidate(textInputLayoutPassword!!)
        validatorPassword.addValidator(NotEmptyValidator(mContext))
        val passwordLengthValidator =
            RegExpValidator(mContext, R.string.validator_password_length)
        // Requires at least one letter and one digit, and 6 to 32 characters from the listed set.
        // For example, "abc123" passes, while "abcdef" fails for lacking a digit. Space is not in
        // the set, so a password with a space already fails here.
        passwordLengthValidator.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$")
        validatorPassword.addValidator(passwordLengthValidator)
        // Adds its own message for whitespace on top of the pattern above.
        validatorPassword.addValidator(PasswordContainWhiteSpaceValidator(mContext))
        val confirmValidator =
            AppCompatConfirmValidate(textInputLayoutPassword!!, textInputLayoutPasswordConfirm!!)
        val notEqualValidate = AppCompatNotEqualValidate(editUsername!!, textInputLayoutPassword!!)
        val tosValidator = CheckBoxValidate(checkBoxToS!!)
        // The Form keeps the validates in this order; a false result from form.validate() in
        // onClick stops the registration before any network call.
        form!!.addValidates(validateUsername)
        form!!.addValidates(validatorPassword)
        form!!.addValidates(confirmValidator)
        form!!.addValidates(notEqualValidate)
        form!!.addValidates(tosValidator)
        setTitle(getString(R.string.title_bind_account))
    }

    override fun onClick(v: View) {
        // mis-clicking prevention, using threshold of 1000 ms
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        val viewId = v.id

        if (viewId == R.id.btn_register) {
            if (form!!.validate()) {
                Log.e(TAG, "validate success")
                showLoading("", true)
                // The trim predicate removes leading and trailing characters at or below a space,
                // which includes control characters as well as spaces.
                username = editUsername!!.text.toString().trim { it <= ' ' }
                password = editPassword!!.text.toString().trim { it <= ' ' }
                if (Utils.isNetworkAvailable(activity)) {
                    Log.i(TAG, "network success")
                    // The result arrives through the listener from onBindAccountSuccess, or
                    // through onError, which is tagged with the event name and a fallback message.
                    nwHelper.bindAccount(
                        TAG, preferenceHelper!!.userId,
                        username,
                        password,
                        "",
                        onBindAccountSuccess(),
                        onError(
                            "api_register_guest_login",
                            getString(R.string.unknown_error)
                        )
                    )
                } else {
                    // Loading was shown before the network check, so this offline path must hide
                    // it again.
                    hideLoading()
                    Toast.makeText(
                        mContext,
                        getString(R.string.network_error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        } else if (viewId == R.id.btn_close) {
            // Closing reports RESULT_OK to the caller and ends the host activity, not just this
            // fragment.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
    }

    private fun onBindAccountSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, "response.toString() = $response")
            // Runs before the try block, so the loading state is cleared even when a branch below
            // throws.
            hideLoading()
            try {
                // The opt getters fall back to defaults when a key is missing: false for status
                // and 0 for the ints. A response with status true and no error_code therefore
                // counts as success. firstLogin is only logged.
                val status: Boolean = response.optBoolean("status")
                val errorCode: Int = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                Log.i(TAG, "status = $status" + "errorCode" + errorCode + "firstLogin" + firstLogin)
                if (status && errorCode == 0) {
                    Log.i(TAG, "1")
                    AnalyticsHelper.sendEvent(
                        "api_register_guest_login",
                        "success",
                        "success"
                    )
                    Log.i(TAG, "2")
                    val user: SplaySession = SplaySession.deserialize(response)!!
                    Log.i(TAG, "3")
                    // The session is stored before navigating, so the next screen and later SDK
                    // calls see the new account.
                    preferenceHelper!!.session = user
                    Log.i(TAG, "4")
                    showRegisterSuccess(user)
                    Log.i(TAG, "5")

                } else if (errorCode == Constants.ERROR_CODE_DUPLICATED_ACCOUNT) {
                    Log.i(TAG, "6")
                    AnalyticsHelper.sendEvent(
                        "api_register_guest_login",
                        "error",
                        "error: -30"
                    )
                    Log.i(TAG, "7")
                    val data: JSONArray = response.optJSONArray("data")
                    val fragment: Fragment = DuplicateUsernameFragment()
                    Log.i(TAG, "8")
                    val transaction =
                        requireActivity().supportFragmentManager.beginTransaction()
                    Log.i(TAG, "9")
                    val bundle = Bundle()
                    bundle.putString("com.valraren.gamesdk.user_name", username)
                    // The data array travels as JSON text, because a Bundle cannot hold a
                    // JSONArray; the receiving screen gets it together with the typed name and
                    // password.
                    bundle.putString("com.valraren.gamesdk.user_name.list", data.toString())
                    bundle.putBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE, true)
                    bundle.putString("com.valraren.gamesdk.user_pw", password)
                    fragment.arguments = bundle
                    transaction.replace(R.id.container, fragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    val errorMessage: String =
                        response.optString("message")
                    Log.e(
                        TAG,
                        "API_REGISTER_GUEST_LOGIN = $errorMessage"
                    )
                    val action = Utils.standardizeLog(errorMessage)!!
                    AnalyticsHelper.sendEvent(
                        "api_register_guest_login",
                        "error",
                        action
                    )
                    // The dialog only dismisses itself; the form stays filled, so the user can
                    // edit the fields and tap register again.
                    DialogManager.showPositiveDialog(
                        mContext,
                        mContext.resources.getString(R.string.title_register_err),
                        errorMessage,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                            }
                        })
                }
            } catch (ex: Exception) {
                // Catches any exception thrown in the branches above, such as from deserialize or
                // a fragment transaction. It is only logged, so no screen change or dialog
                // follows.
                Log.e(TAG, "Exception " + ex.message)
            }
        }
    }

    /**
     * Passes the trimmed username, the password and the new SplaySession, which travels as a
     * Parcelable, to RegisterSuccessFragment. It must run while the fragment is attached, because
     * requireActivity throws otherwise.
     */
    fun showRegisterSuccess(user: SplaySession) {
        Log.i(TAG, "showRegisterSuccess")
        val fragment: Fragment = RegisterSuccessFragment()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putString("com.valraren.gamesdk.user_name", username)
        bundle.putString("com.valraren.gamesdk.user_pw", password)
        bundle.putParcelable("com.valraren.gamesdk.user", user)
        fragment.arguments = bundle
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }
}
