/*
 * Shows a sign-up screen that offers alternative usernames after a requested name is already
 * taken, and then either registers a new account, links the current guest account, or logs in as a
 * guest. Arguments give the password, the first suggestion list, the original username and a
 * guest-linking flag; processArguments copies them into fields before the views are used. The
 * register button checks the typed name against the form built in initActions, copies it into
 * username, and sends it to nwHelper. The Volley listeners built below handle each reply. They
 * store the session in preferenceHelper, then either open RegisterSuccessFragment or broadcast the
 * login and close the activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.login.LoginManager
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.NotEqualValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.validator.validatorimport.SimplePasswordValidator
import com.valraren.gamesdk.widgets.ActionTextInputEditText
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.gamesdk.widgets.EditTextActionListener
import com.valraren.splay.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DuplicateUsernameFragment : BaseFragment(), View.OnClickListener {
    /**
     * Holds the fragment's arguments once processArguments finds them non-null; it stays null
     * otherwise.
     */
    private var args: Bundle? = null
    var radioGroup: RadioGroup? = null
    var editUsername: ActionTextInputEditText? = null
    /**
     * Wraps editUsername; initActions attaches the username validators to this layout, not to the
     * edit field itself.
     */
    var floatInputLayoutUsername: TextInputLayout? = null
    private var btnQuickLogin: Button? = null
    private var btnClose: ImageButton? = null
    /**
     * Built in initActions; onClick dereferences it with !!, so register clicks assume initActions
     * has already run.
     */
    private var form: Form? = null

    /**
     * Starts as the name from the arguments and is overwritten with the field's text on each
     * validated register click.
     */
    var username: String = ""
    /**
     * Comes only from the arguments and is sent unchanged with every register, bind and suggestion
     * request.
     */
    var password: String = ""

    // true: liên kết tài khoản khách thay vì đăng ký tài khoản mới
    private var isUpdateFastLogin: Boolean = false

    /**
     * The `as` casts are non-null, so inflation throws if the layout lacks any of these ids.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_duplicate_username, container, false)

        editUsername = mParent?.findViewById<View>(R.id.edt_username) as ActionTextInputEditText
        floatInputLayoutUsername = mParent?.findViewById<View>(R.id.username_float_label) as TextInputLayout
        radioGroup = mParent?.findViewById<View>(R.id.radio_group_username) as RadioGroup

        val btnRegister = mParent?.findViewById<View>(R.id.btn_register) as Button
        btnQuickLogin = mParent?.findViewById<View>(R.id.btn_guest_login) as Button
        btnClose = mParent?.findViewById<View>(R.id.btn_close) as ImageButton
        btnRegister.setOnClickListener(this)
        btnQuickLogin!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        // The refresh icon asks the server again for suggestions. It sends the stored username and
        // password, not the field's current text.
        editUsername!!.setActionIconId(R.drawable.ic_refresh_blue)
        editUsername!!.setListener(object : EditTextActionListener {
            override fun onActionClick(v: View) {
                if (Utils.isNetworkAvailable(activity)) {
                    Log.i(TAG, "onActionClick")
                    // The reply goes to onGetSuggestionSuccess, which refills the radio group when
                    // the name is reported as duplicated. No loading indicator is shown here, but
                    // that listener still calls hideLoading.
                    nwHelper.registerByUsername(TAG, username, password,
                            onGetSuggestionSuccess(), onError("api_register_account", mContext.getString(R.string.maintain_error_message)))

                    Log.i(TAG, "onActionClick - username = " + username)
                } else {
                    Toast.makeText(mContext, getString(R.string.network_error_message),
                            Toast.LENGTH_SHORT).show()
                }
            }
        })

        // Picking a suggestion copies its label into the username field, so the validators and the
        // register request see the chosen name.
        radioGroup!!.setOnCheckedChangeListener { radioGroup, checkedId ->
            val curSelectedButton = mParent!!.findViewById<RadioButton>(checkedId)
            editUsername!!.setText(curSelectedButton.text)
        }

        // Runs after the listeners are attached, so any suggestion buttons added from the
        // arguments already use the copy-to-field behaviour.
        processArguments()
        return mParent
    }

    /**
     * Each key is read only when present, so a missing key leaves the field's default: empty
     * strings, no radio buttons, false for the guest flag. A key that is present but holds null
     * makes the !! throw.
     */
    private fun processArguments() {
        if (arguments != null) {
            args = arguments

            //1.user_pw
            if (args!!.containsKey("com.valraren.gamesdk.user_pw")) {
                password = args!!.getString("com.valraren.gamesdk.user_pw")!!
            }

            //2.user_name.list
            if (args!!.containsKey("com.valraren.gamesdk.user_name.list")) {
                val userNameListJSON = args!!.getString("com.valraren.gamesdk.user_name.list")!!

                /**
                 * Load danh sách username lên view
                 */
                try {
                    // The list must be a JSON array of objects. A missing "UserName" gives an
                    // empty label, and a non-object entry throws JSONException. That exception
                    // ends the loop, but the buttons already added stay.
                    val data = JSONArray(userNameListJSON)
                    if (data.length() > 0) {
                        var i = 0
                        val l = data.length()
                        while (i < l) {
                            val item = data.getJSONObject(i++)
                            val radioButton = RadioButton(mContext)
                            radioButton.text = item.optString("UserName")
                            radioGroup!!.addView(radioButton)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            //3.user_name
            if (args!!.containsKey("com.valraren.gamesdk.user_name")) {
                username = args!!.getString("com.valraren.gamesdk.user_name")!!
            }
            // When true, the register button sends bindAccount for the stored user id instead of
            // registerByUsername.
            if (args!!.containsKey(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)) {
                isUpdateFastLogin = args!!.getBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)
            }
        }
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(activity, "duplicate_username")
    }

    /**
     * Validators are added in this order. The password is read here, so processArguments must have
     * filled it before this runs.
     */
    override fun initActions() {
        form = Form()
        val usernameFormValidate = AppCompatValidate(floatInputLayoutUsername!!)
        //Check Rỗng
        usernameFormValidate.addValidator(NotEmptyValidator(mContext))

        //Check tối thiểu 4 ký tự tối đa là 30 ký tự
        val lengthValidator = RegExpValidator(mContext,
                R.string.validator_user_name_string_length)
        // Allows 4 to 30 ASCII letters or digits only. "abc" fails on length, and "ab_cd" fails
        // because of the underscore.
        lengthValidator.setPattern("^[A-Za-z0-9]{4,30}$")
        usernameFormValidate.addValidator(lengthValidator)

        //Check không chỉ gồm toàn ký tự số
        val onlyNumberValidator = RegExpValidator(mContext,
                R.string.validator_user_name_only_number)
        // The negative lookahead rejects a value made only of digits. "123456" fails, while
        // "user123" passes.
        onlyNumberValidator.setPattern("(?!^\\d+$)^.+$")
        usernameFormValidate.addValidator(onlyNumberValidator)

        //Không được trùng với mật khẩu
        usernameFormValidate.addValidator(NotEqualValidator(mContext, password, R.string.validator_username_different_from_pass))

        //Không được quá đơn giản
        usernameFormValidate.addValidator(SimplePasswordValidator(mContext, R.string.validator_simple_user))
        form!!.addValidates(usernameFormValidate)

        setTitle(getString(R.string.title_signup))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_register -> {
                // Clicks within 1000 ms of the last accepted click are dropped. The guest button
                // shares mLastClickTime with this one, so a guest tap 500 ms after a register tap
                // is also ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                // When validation fails, nothing is sent and no loading indicator is shown.
                if (form!!.validate()) {
                    showLoading("", true)
                    // The field's text replaces `username` before the request. showRegisterSuccess
                    // later passes this value to RegisterSuccessFragment.
                    username = editUsername!!.text.toString()
                    if (!isUpdateFastLogin) {
                        if (Utils.isNetworkAvailable(activity)) {
                            // trim removes leading and trailing characters at or below ' '. Only
                            // this request gets the trimmed name; the bind request and
                            // RegisterSuccessFragment get username as typed.
                            nwHelper.registerByUsername(TAG, username.trim { it <= ' ' }, password, onRegisterSuccess(),
                                    onError("api_register_account",
                                            mContext.getString(R.string.maintain_error_message)))
                        } else {
                            // The loading indicator was shown before the network check, so each
                            // offline branch must hide it again.
                            hideLoading()
                            Toast.makeText(mContext, getString(R.string.network_error_message),
                                    Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        if (Utils.isNetworkAvailable(activity)) {
                            // Links the guest account stored in preferenceHelper to the chosen
                            // username and password. The reply is handled by onBindAccountSuccess.
                            nwHelper.bindAccount(TAG, preferenceHelper!!.userId,
                                    username, password, "", onBindAccountSuccess(),
                                    onError("api_register_guest_login",
                                            mContext.getString(R.string.maintain_error_message)))
                        } else {
                            hideLoading()
                            Toast.makeText(mContext, getString(R.string.network_error_message),
                                    Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            R.id.btn_guest_login -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()

                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // Success and failure replies are handled by onLoginSuccess and onLoginError
                    // below.
                    nwHelper.guestLogin(TAG, onLoginSuccess(), onLoginError())
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.btn_close -> {
                // Closing also reports RESULT_OK, so the calling activity cannot tell it apart
                // from a finished login by the result code alone.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
        }
    }

    /**
     * A missing "status" or "error_code" throws JSONException, which is only logged and counted.
     * "first_login" uses optInt, so if it is absent it counts as 0 and the first-registration
     * events are skipped.
     */
    private fun onRegisterSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.getBoolean("status")
                val error = response.getInt("error_code")
                val firstLogin = response.optInt("first_login")
                // Success needs both status true and error_code 0. For example, status true with
                // error_code -30 goes to the error dialog with the server's message.
                if (status && error == 0) {
                    AnalyticsHelper.sendEvent("api_register_account", "success", "success")
                    val user = SplaySession.deserialize(response)!!
                    // The session is saved before the fragment switch, so later screens can read
                    // the new user from preferenceHelper.
                    preferenceHelper!!.session = user
                    if (firstLogin == 1) {
                        AnalyticsHelper.logCompletedRegistrationEvent("splay_account", firstLogin)
                        AnalyticsHelper.setUserProperties("splay_account", user.userId)
                    }
                    showRegisterSuccess(user)
                } else {
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_register_account", "error",
                            Utils.standardizeLog(message)!!)
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_register_err), message, DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
                }
            } catch (e: JSONException) {
                AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                e.printStackTrace()
            }
        }
    }

    /**
     * Nhận danh sách username gợi ý (error_code -30) và hiển thị lên view
     */
    fun onGetSuggestionSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, response.toString())
            hideLoading()
            try {
                //Cắt lấy error_code chuyển sang int
                val error = response.getInt("error_code")
                // Only the duplicated-account code refreshes the choices. Any other error_code
                // shows the server message in a dialog instead.
                if (error == Constants.ERROR_CODE_DUPLICATED_ACCOUNT) {
                    val data = response.optJSONArray("data")!!
                    AnalyticsHelper.sendEvent("api_register_account", "success", "success")

                    try {
                        if (data.length() > 0) {
                            // The old suggestions are cleared only when the new list is non-empty.
                            // An empty "data" array leaves the previous buttons in place.
                            radioGroup!!.removeAllViews()
                            var i = 0
                            val l = data.length()
                            while (i < l) {
                                val item = data.getJSONObject(i++)
                                val radioButton = RadioButton(mContext)
                                radioButton.text = item.optString("UserName")

                                Log.i(TAG, "item = " + item.optString("UserName"))
                                radioGroup!!.addView(radioButton)
                            }
                        }
                    } catch (e: JSONException) {
                        AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                        e.printStackTrace()
                    }

                } else {
                    val message = response.optString("message")
                    Log.i(TAG, "message = $message")
                    AnalyticsHelper.sendEvent("api_register_account", "error",
                            Utils.standardizeLog(message)!!)
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_register_err), message, DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
                }
            } catch (e: JSONException) {
                AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                e.printStackTrace()
            }
        }
    }

    // Hiển thị tài khoản mật khẩu vừa đăng ký thành công:
    fun showRegisterSuccess(user: SplaySession?) {
        //set our fragment
        val newFragment = RegisterSuccessFragment()
        // This replaces whatever is in R.id.container and adds the change to the back stack, so
        // Back returns to this screen.
        val transaction = activity!!.supportFragmentManager.beginTransaction()

        //Set the argument
        val args = Bundle()
        // These keys match the ones processArguments reads, so RegisterSuccessFragment receives
        // the name, password and session under the same names.
        args.putString("com.valraren.gamesdk.user_name", username)
        args.putString("com.valraren.gamesdk.user_pw", password)
        args.putParcelable("com.valraren.gamesdk.user", user)
        newFragment.setArguments(args)

        transaction.replace(R.id.container, newFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Unlike the register handlers, "first_login" is read with getInt here. A reply without it
     * throws JSONException before the status check.
     */
    private fun onLoginSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.getBoolean("status")
                val error = response.getInt("error_code")
                val firstLogin = response.getInt("first_login")

                // The Facebook session is logged out on every reply that parses, before the status
                // check, so a failed guest login still ends it.
                LoginManager.getInstance().logOut()
                if (status && error == 0) {
                    AnalyticsHelper.sendEvent("api_register_guest_login", "success", "success")
                    val user = SplaySession.deserialize(response)!!
                    preferenceHelper!!.session = user
                    if (firstLogin == 1) {
                        AnalyticsHelper.logCompletedRegistrationEvent("guest_account", firstLogin)
                        AnalyticsHelper.setUserProperties("guest_account", user.userId)
                    }
                    // Receivers of "com.splay.login.success" get the session as a Parcelable under
                    // "com.valraren.gamesdk.user".
                    val intent = Intent("com.splay.login.success")
                    val bb = Bundle()
                    bb.putParcelable("com.valraren.gamesdk.user", user)
                    intent.putExtras(bb)
                    // The broadcast uses LocalBroadcastManager, so only receivers registered in
                    // this app process with the same action get the session.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)

                    Utils.showWelcomeMessage(mContext, user.userName)
                    // Closes the host activity with RESULT_OK after the broadcast and welcome
                    // message. This is skipped if the activity is already finishing.
                    if (mContext != null && !(mContext as Activity).isFinishing) {
                        activity!!.setResult(Activity.RESULT_OK)
                        (mContext as Activity).finish()
                    }
                } else {
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_register_guest_login", "error",
                            Utils.standardizeLog(message)!!)
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_register_err), message, DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
                }
            } catch (e: JSONException) {
                AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles transport failures, where no JSON reply is available. The analytics label is the
     * cause's message when there is one, for example a timeout message; otherwise it is
     * "connection_error". The user sees the generic maintenance text either way.
     */
    private fun onLoginError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent("api_register_guest_login", "connection_error", Utils.standardizeLog(error.cause!!.message)!!)
            } else {
                AnalyticsHelper.sendEvent("api_register_guest_login", "connection_error", "connection_error")
            }
            Toast.makeText(mContext, mContext.getString(R.string.maintain_error_message),
                    Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Handles replies to the guest-linking request. On success it stores the returned session and
     * opens RegisterSuccessFragment, like a normal registration, but sends no first-registration
     * analytics.
     */
    private fun onBindAccountSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.getBoolean("status")
                val error = response.getInt("error_code")
                val firstLogin = response.optInt("first_login")
                if (status && error == 0) {
                    AnalyticsHelper.sendEvent("api_register_guest_login", "success", "success")
                    val user = SplaySession.deserialize(response)!!
                    preferenceHelper!!.session = user
                    showRegisterSuccess(user)
                } else {
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_register_guest_login", "error",
                            Utils.standardizeLog(message)!!)
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_register_err), message, DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
                }
            } catch (e: JSONException) {
                // A malformed reply is logged under the "api_register_account" event, even though
                // the success and error events above use "api_register_guest_login".
                AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                e.printStackTrace()
            }
        }
    }
}
