/*
 * Runs the login screen: username and password, guest, Google and Facebook sign-ins each become an
 * nwHelper call whose Volley listener is built by one of the onLogin… methods below. Which
 * optional buttons appear follows loginMethods, read from the encrypted "config.sdk" in
 * processArguments. On success the deserialized SplaySession is stored through preferenceHelper
 * and sent in a local "com.splay.login.success" broadcast, and then the host activity finishes.
 * Locked or inactive accounts get a dialog or ConfirmMobileFragment instead. Google and Facebook
 * results return through onActivityResult, which feeds callbackManager and the Google task
 * handler.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

/**
 * Every clickable view except the Facebook LoginButton registers this fragment as its listener, so
 * a single onClick dispatches on the view id.
 */
class LoginFragment : BaseFragment(), View.OnClickListener {
    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var inputLayoutUsername: TextInputLayout? = null
    private var inputLayoutPassword: TextInputLayout? = null

    private var btnLogin: Button? = null
    private var btnQuickLogin: Button? = null
    private var dividerGroup: Group? = null
    private var btnLoginGoogle: ImageButton? = null
    private var btnLoginFacebook: LoginButton? = null
    private var btnForgot: TextView? = null
    private var form: Form? = null
    /**
     * Created in onCreateView and fed by onActivityResult, which dereferences it with !!, so a
     * result arriving before the view has been built would throw.
     */
    private var callbackManager: CallbackManager? = null
    private var btnClose: ImageButton? = null
    /**
     * Login method keys from the decrypted configuration, checked for "LOGIN_FAST", "LOGIN_GG" and
     * "LOGIN_FB". Only processArguments assigns it. While it is null, onCreateView leaves every
     * optional button as the layout declares it, and the language spinner passes null to
     * updateViews.
     */
    private var loginMethods: ArrayList<String>? = null
    /**
     * Built in onCreateView from the default sign-in options plus the email scope. signIn reads
     * its sign-in intent.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null

    /**
     * Counts language spinner selections; the initial selection made on setup is skipped.
     */
    var languageSelections = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflates the layout and binds the views, applies loginMethods to button visibility,
        // wires the language spinner and registers the Facebook callback. The inflated root is
        // kept in mParent and returned.
        mParent = inflater.inflate(R.layout.fragment_login, container, false)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        inputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        btnLogin = mParent!!.findViewById(R.id.btn_login)
        btnQuickLogin = mParent!!.findViewById(R.id.btn_guest_login)
        dividerGroup = mParent!!.findViewById(R.id.group)
        btnLoginGoogle = mParent!!.findViewById(R.id.btn_gg)
        btnLoginFacebook = mParent!!.findViewById(R.id.btn_fb)
        btnLoginFacebook!!.setBackgroundResource(R.drawable.btn_background_facebook)
        // The close button is looked up in the host activity, not in this fragment's layout. The
        // activity must therefore provide a view with that id, or the !! in setOnClickListener
        // below throws.
        btnClose = requireActivity().findViewById(R.id.btn_close)

        // Google sign-in options
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail().build()

        mGoogleSignInClient =GoogleSignIn.getClient(requireActivity(), gso)

        btnQuickLogin!!.setOnClickListener(this)
        btnForgot = mParent!!.findViewById(R.id.txt_forgot_pass)

        // Each method key shows its button and hides it otherwise. The quick and Google buttons
        // get this fragment as click listener, while the Facebook LoginButton handles its own
        // click through the callback registered below.
        if (loginMethods != null) {
            if (loginMethods!!.contains("LOGIN_FAST")) {
                btnQuickLogin!!.setVisibility(View.VISIBLE)
                btnQuickLogin!!.setOnClickListener(this)
            } else {
                btnQuickLogin!!.setVisibility(View.GONE)
            }
            if (loginMethods!!.contains("LOGIN_GG")) {
                btnLoginGoogle!!.setVisibility(View.VISIBLE)
                btnLoginGoogle!!.setOnClickListener(this)
                // The divider group is only ever made visible here, when Google or Facebook login
                // is offered; otherwise it keeps its layout visibility.
                dividerGroup!!.setVisibility(View.VISIBLE)
            } else {
                btnLoginGoogle!!.setVisibility(View.GONE)
            }
            if (loginMethods!!.contains("LOGIN_FB")) {
                btnLoginFacebook!!.setVisibility(View.VISIBLE)
                dividerGroup!!.setVisibility(View.VISIBLE)
            } else {
                btnLoginFacebook!!.setVisibility(View.GONE)
            }
        }
        btnLogin!!.setOnClickListener(this)
        btnForgot!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        val languageSpinner = mParent!!.findViewById<Spinner>(R.id.language_spinner)
        val adapter = ArrayAdapter.createFromResource(mContext,
            R.array.language_array, R.layout.spinner_item_language)
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
        languageSpinner.setAdapter(adapter)
        languageSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                // The spinner reports a first selection once the adapter is set, while
                // languageSelections is still 0, so that call is skipped and only later picks
                // refresh the texts. Example: the setup call sees 0 and skips, and the count
                // becomes 1. A user pick then sees 1 and calls updateViews.
                if (languageSelections > 0) {
                    // Only the exact label "Tiếng Việt" maps to "vi"; every other label from
                    // language_array maps to "en".
                    val lang: String = if (TextUtils.equals(languageSpinner.selectedItem.toString(), "Tiếng Việt")) {
                        "vi"
                    } else {
                        "en"
                    }
                    updateViews(lang, loginMethods)
                }
                languageSelections++
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        })


        // Facebook login callback manager
        callbackManager = CallbackManager.Factory.create()
        // Requests the email and public profile permissions. setFragment makes the Facebook login
        // start from this fragment, so its result comes back to this fragment's onActivityResult.
        btnLoginFacebook!!.setReadPermissions(listOf("email", "public_profile"))
        btnLoginFacebook!!.setFragment(this)

        // Callback registration
        btnLoginFacebook!!.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // After Facebook authorizes, a Graph "me" request with the new access token
                // fetches the profile. Its callback, not this method, posts the login to the
                // backend.
                val request = GraphRequest.newMeRequest(
                    loginResult.accessToken
                ) { `object`, response ->
                    try {
                        // A missing profile object or no network only shows a toast. optString
                        // yields an empty string for each absent field, so a profile without an
                        // email still reaches loginFacebook, with onLoginFBSuccess and
                        // onLoginError as listeners.
                        if (Utils.isNetworkAvailable(activity) && `object` != null) {
                            nwHelper.loginFacebook(TAG,
                                `object`.optString("id"),
                                `object`.optString("email"),
                                `object`.optString("name"),
                                `object`.optString("name"),
                                `object`.optString("gender"),
                                `object`.optString("token_for_business"),
                                onLoginFBSuccess(),
                                onLoginError("api_facebook_login"))
                        } else {
                            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val parameters = Bundle()
                // Lists the profile fields the Graph request must return, matching those read in
                // the callback above.
                parameters.putString("fields", "id,email,gender,name,token_for_business")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                // Cancelling or failing the Facebook login only writes a log entry. No loading
                // indicator was shown on this route, so nothing needs hiding.
                Log.e("Login_Facebook", "User_Canceled")
            }

            override fun onError(exception: FacebookException) {
                Log.e("Login_Facebook", "$exception")
            }
        })
        return mParent
    }


    /**
     * Runs after onCreateView, so btnLoginFacebook is already bound. It puts the background
     * drawable as the LoginButton's left icon and sets its padding from dimension resources.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val facebookBackground: Drawable = mContext.getResources().getDrawable(R.drawable.btn_background_facebook)
        btnLoginFacebook!!.setCompoundDrawablesWithIntrinsicBounds(facebookBackground, null, null, null)
        btnLoginFacebook!!.setPadding(
            mContext.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
            mContext.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
            mContext.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
            mContext.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom)
        )
    }

    /**
     * Starts the Google account picker. The result returns to onActivityResult tagged with
     * RC_SIGN_IN.
     */
    private fun signIn() {
        val signInIntent = mGoogleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * A null account sends nothing. Kotlin's toString turns a null id, email or display name into
     * the text "null", and the fourth argument is always empty. The response goes to
     * onLoginGGSuccess, and failures go to onError with the maintenance message.
     */
    private fun loginWithGoogle(account: GoogleSignInAccount?) {
        if (account != null) {
            nwHelper.loginGoogle(TAG, account.id.toString(),
                account.email.toString(), account.displayName.toString(),
                "", onLoginGGSuccess(),
                onError("api_google_login", getString(R.string.maintain_error_message)))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initVariables() {
        processArguments()
    }

    /**
     * Decrypts "config.sdk" through Utils, parses it as JSON and keeps its loginMethods. Any
     * exception along the way is only printed, which leaves loginMethods null, so every button
     * keeps its layout visibility.
     */
    private fun processArguments() {
        try {
            val jsonText: String = Utils.decrypt("config.sdk", mContext)
            val obj = JSONObject(jsonText)
            val configuration = SplayConfig.parseConfiguration(obj, mContext)
            loginMethods = configuration.loginMethods
            setLoginMethod(loginMethods)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both text fields get a NotEmptyValidator through their TextInputLayout. The !! assumes
     * onCreateView has already bound those layouts. onClick's login branch calls
     * form!!.validate(), so this must also have run before the first click.
     */
    override fun initActions() {
        form = Form()

        val usernameValidate: AppCompatValidate = AppCompatValidate(inputLayoutUsername!!)
        usernameValidate.addValidator(NotEmptyValidator(mContext))

        val pwValidate: AppCompatValidate = AppCompatValidate(inputLayoutPassword!!)
        pwValidate.addValidator(NotEmptyValidator(mContext))

        form!!.addValidates(usernameValidate)
        form!!.addValidates(pwValidate)
        AnalyticsHelper.sendScreenView(activity, "login")

    }

    /**
     * Every result, whatever its request code, goes to callbackManager first so the Facebook
     * LoginButton can complete. Google results are then picked out by RC_SIGN_IN. Without a
     * network, nothing is forwarded, not even a Facebook result, and only a toast is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Utils.isNetworkAvailable(activity)) {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
            if (requestCode == RC_SIGN_IN) {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // The Task returned from this call is always completed, no need to attach
                        // a listener.
                        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                        handleSignInResult(task)
                    }
                    Activity.RESULT_CANCELED -> {
                        Toast.makeText(mContext, getString(R.string.user_canceled), Toast.LENGTH_SHORT).show()
                    }
                    else -> Toast.makeText(mContext, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. Its status code is only logged, and the
     * user sees no message.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account: GoogleSignInAccount? = completedTask.getResult(ApiException::class.java)
            loginWithGoogle(account)
        } catch (e: ApiException) { // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.statusCode)
        }
    }

    override fun onClick(v: View) {
        // Drops any click within 1000 ms of the last accepted one. Example: a click accepted at
        // 5000 ms makes a click at 5600 ms be ignored (600 < 1000). A click at 6100 ms is accepted
        // and becomes the new mark.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        when (v.id) {
            // An invalid form does nothing further. Otherwise loading is shown before the network
            // check, so the offline branch has to hide it again.
            R.id.btn_login -> if (!form!!.validate()) {
            } else {
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // The username is trimmed of leading and trailing characters up to the space
                    // code point, which includes control characters; the password is sent as
                    // typed. The success listener is tagged so that onLoginSuccess logs analytics
                    // under the matching login type.
                    nwHelper.login(TAG,
                        editUsername!!.text.toString().trim { it <= ' ' },
                        editPassword!!.text.toString(),
                        onLoginSuccess("splay_account"),
                        onError("api_splay_login", getString(R.string.maintain_error_message)))
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.btn_guest_login -> {
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    nwHelper.guestLogin(TAG,
                        onLoginSuccess("guest_account"),
                        onError("api_guest_login", getString(R.string.maintain_error_message)))
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.btn_gg -> if (Utils.isNetworkAvailable(activity)) {
                signIn()
            } else {
                Toast.makeText(activity, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
            // Swaps ForgotPassFragment into R.id.container and adds the transaction to the back
            // stack, so Back returns to this login screen.
            R.id.txt_forgot_pass -> {
                val forgotPassFragment: Fragment = ForgotPassFragment()
                val transaction = requireActivity().supportFragmentManager.beginTransaction()
                transaction.replace(R.id.container, forgotPassFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
            // Finishes the host activity with RESULT_OK and only then sends the local
            // "com.splay.login.cancel" broadcast through mContext.
            R.id.btn_close -> {
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
                val intent = Intent("com.splay.login.cancel")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
            }
        }
    }

    /**
     * Builds the listener for username and guest logins; loginType only chooses the analytics
     * label. The status, error_code and first_login fields decide the branch. optBoolean and
     * optInt give false and 0 for missing fields, so a bare response fails the success check.
     */
    private fun onLoginSuccess(loginType: String?): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode: Int = response.optInt("error_code")
                val firstLogin: Int = response.optInt("first_login")
                // Clears the Facebook SDK's current login on every response, whatever its outcome,
                // before any branch runs.
                LoginManager.getInstance().logOut()

                //Check response
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_splay_login", "success", "success")
                    // deserialize is asserted non-null. A null result throws inside the try and
                    // lands in the catch, which only reports analytics. Loading is already hidden
                    // at that point, but no dialog appears.
                    val user: SplaySession = SplaySession.deserialize(response)!!
                    preferenceHelper!!.session = user
                    // An empty loginType skips analytics. A first_login of 0 logs a plain login.
                    // Any other value, for example 1, logs a completed registration with that
                    // value and sets user properties with the user id.
                    if (!TextUtils.isEmpty(loginType)) {
                        if (firstLogin == 0) {
                            AnalyticsHelper.logLoginEvent(loginType)
                        } else {
                            AnalyticsHelper.logCompletedRegistrationEvent(loginType!!, firstLogin)
                            AnalyticsHelper.setUserProperties(loginType, user.userId)
                        }
                    }
                    // For accountType 0, the email is blanked before the session is parcelled into
                    // the broadcast. accountType 1 is sent with its email. Any other value leaves
                    // the session stored but sends no broadcast and keeps the activity open.
                    if (user.accountType == 0) {
                        val intent = Intent("com.splay.login.success")
                        val pack = Bundle()
                        user.email = ""
                        pack.putParcelable("com.valraren.gamesdk.user", user)
                        intent.putExtras(pack)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        // mContext is cast to Activity, so this path assumes an Activity context.
                        // The finish is skipped when the activity is already finishing.
                        if (mContext != null && !(mContext as Activity).isFinishing) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    } else if (user.accountType == 1) {
                        val intent = Intent("com.splay.login.success")
                        val pack = Bundle()
                        pack.putParcelable("com.valraren.gamesdk.user", user)
                        intent.putExtras(pack)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        if (mContext != null && !(mContext as Activity).isFinishing) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) { // account is locked
                    // A locked account calls preferenceHelper.clear() and then shows the server
                    // message in the locked-account dialog. That dialog's buttons are handled by
                    // LockedAccountOnClickLogin.
                    preferenceHelper!!.clear()
                    AnalyticsHelper.sendEvent("api_splay_login", "error", "error: -48")
                    DialogManager.showLockedAccountDialog(mContext,
                        response.optString("message"),
                        LockedAccountOnClickLogin(this))
                } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) { // account has mobile verification error
                    AnalyticsHelper.sendEvent("api_splay_login", "error", "error: -49")
                    // An inactive account moves to ConfirmMobileFragment, which receives the
                    // username and password as currently typed in the fields; the username is not
                    // trimmed here. The back stack entry lets the user return.
                    val mobileFragment: Fragment = ConfirmMobileFragment()
                    val transaction = requireActivity().supportFragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                    bundle.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    mobileFragment.arguments = bundle
                    transaction.replace(R.id.container, mobileFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    // Any other failure shows the raw server message in a dialog. The analytics
                    // label is that message passed through Utils.standardizeLog, whose result is
                    // asserted non-null.
                    val message = response.optString("message")
                    val error: String = Utils.standardizeLog(message)!!
                    AnalyticsHelper.sendEvent("api_splay_login", "error", error)
                    DialogManager.showPositiveDialog(mContext, mContext.getResources().getString(R.string.title_login_err), message, DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                    })
                }
            } catch (e: Exception) {
                // An exception without a message sends no analytics event. The stack trace is
                // printed either way.
                if (!TextUtils.isEmpty(e.message)) {
                    val error: String = Utils.standardizeLog(e.message)!!
                    AnalyticsHelper.sendEvent("api_splay_login", "error", error)
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Show the dialog asking the user to update the account information.
     */
    private fun showUpdateInfoDialog(user: SplaySession) {
        // The dialog is built on SplayGameSDK.appContext, not on mContext. Both handled buttons
        // end in the same success broadcast and activity finish, but the OK button first opens a
        // web page.
        DialogManager.showUpdateInfoDialog(SplayGameSDK.appContext, object : DialogManager.CustomDialogOnClick {
            override fun onClick(v: View) {
                when (v.id) {
                    R.id.btn_ok -> {
                        AnalyticsHelper.sendEvent("update_account_dialog", "click", "ok")
                        try {
                            // The broadcast and finish come after startActivity inside the try. If
                            // no app can open the page, the ActivityNotFoundException skips them
                            // and the login is not announced.
                            val payOnWebIntent = Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://website.example"))
                            mContext.startActivity(payOnWebIntent)


                            // Broadcast the successful login
                            val intent = Intent("com.splay.login.success")
                            val pack = Bundle()
                            pack.putParcelable("com.valraren.gamesdk.user", user)
                            intent.putExtras(pack)
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                            Utils.showWelcomeMessage(mContext, user.userName)
                            if (mContext != null && !(mContext as Activity).isFinishing) {
                                requireActivity().setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                    // The dialog's second button reuses the btn_guest_login id. It records a
                    // cancel click and completes the login with the session unchanged, email
                    // included.
                    R.id.btn_guest_login -> {
                        AnalyticsHelper.sendEvent("update_account_dialog", "click", "cancel")
                        // Broadcast the successful login
                        val intent = Intent("com.splay.login.success")
                        val pack = Bundle()
                        pack.putParcelable("com.valraren.gamesdk.user", user)
                        intent.putExtras(pack)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        if (mContext != null && !(mContext as Activity).isFinishing) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                }

            }
        })
    }

    /**
     * Handle the response of logging in by Facebook.
     */
    internal fun onLoginFBSuccess(): Response.Listener<JSONObject> {
        // Facebook variant of onLoginSuccess, with some differences. It does not clear the
        // Facebook login and keeps the email in the broadcast. It finishes only when isAdded, and
        // reports generic errors with a toast instead of a dialog.
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode: Int = response.optInt("error_code")
                val firstLogin: Int = response.optInt("first_login")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_facebook_login", "success", "success")
                    val user: SplaySession = SplaySession.deserialize(response)!!
                    preferenceHelper!!.session = user
                    if (firstLogin == 0) {
                        AnalyticsHelper.logLoginEvent("facebook")
                    } else {
                        AnalyticsHelper.logCompletedRegistrationEvent("facebook", firstLogin)
                        AnalyticsHelper.setUserProperties("facebook",
                            user.userId)
                    }
                    val intent = Intent("com.splay.login.success")
                    val pack = Bundle()
                    pack.putParcelable("com.valraren.gamesdk.user", user)
                    intent.putExtras(pack)
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                    Utils.showWelcomeMessage(mContext, user.userName)
                    // isAdded guards requireActivity, which would throw once the fragment is
                    // detached. The cast of mContext to Activity still assumes an Activity
                    // context.
                    if (isAdded) {
                        requireActivity().setResult(Activity.RESULT_OK)
                        (mContext as Activity).finish()
                    }
                } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) { // account is locked
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", "-48")
                    // Same locked handling as the other routes, but the dialog's callbacks come
                    // from LockedAccountOnClickFacebook.
                    preferenceHelper!!.clear()
                    DialogManager.showLockedAccountDialog(mContext,
                        response.optString("message"),
                        LockedAccountOnClickFacebook(this))
                } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) { // account has mobile verification error
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", "error: -49")
                    val mobileFragment: Fragment = ConfirmMobileFragment()
                    val transaction = requireActivity().supportFragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // This route forwards whatever the username and password fields hold, which is
                    // empty unless the user typed there before choosing Facebook.
                    bundle.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                    bundle.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    mobileFragment.arguments = bundle
                    transaction.replace(R.id.container, mobileFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    val message = response.optString("message")
                    val error: String = Utils.standardizeLog(message)!!
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", error)
                    Toast.makeText(mContext, "$message", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    val error: String = Utils.standardizeLog(e.message)!!
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", error)
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Handle the user information response.
     */
    private fun onGetUserInfoSuccess(user: SplaySession): Response.Listener<JSONObject> {
        // A complete profile finishes the login, and an incomplete one leads to
        // showUpdateInfoDialog. A response without a "data" object makes the optString call throw.
        // The catch turns that into an analytics event and a log line.
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode: Int = response.optInt("error_code")


                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    val data = response.optJSONObject("data")
                    val mobile = data.optString("mobile")
                    val email = data.optString("email")
                    val facebookEmail = data.optString("facebook_email")
                    val googleEmail = data.optString("google_email")
                    // A profile counts as complete with a non-empty mobile plus at least one of
                    // email, facebook_email or google_email. Example: mobile present, email empty
                    // and google_email present passes. An empty mobile fails whatever the emails
                    // hold.
                    if (!TextUtils.isEmpty(mobile) && (!TextUtils.isEmpty(email)
                                || !TextUtils.isEmpty(facebookEmail) || !TextUtils.isEmpty(googleEmail))) {
                        val intent = Intent("com.splay.login.success")
                        val pack = Bundle()
                        user.email = ""
                        pack.putParcelable("com.valraren.gamesdk.user", user)
                        intent.putExtras(pack)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        if (isAdded) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    } else {
                        showUpdateInfoDialog(user)
                    }
                } else if (errorCode != Constants.ERROR_CODE_SESSION_EXPIRED) {
                    // Reached for any error code except the session-expired one, which is dropped
                    // without analytics. Nothing is shown to the user in either case.
                    val message = response.optString("message")
                    val error: String = Utils.standardizeLog(message)!!
                    AnalyticsHelper.sendEvent("api_user_info", "error", error)
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    val error: String = Utils.standardizeLog(e.message)!!
                    AnalyticsHelper.sendEvent("api_user_info", "error", error)
                }
                Log.e(TAG, "#onGetUserInfoSuccess-Exception: " + e.message)
            }
        }
    }

    /**
     * Handle the response of logging in by Google.
     */
    private fun onLoginGGSuccess(): Response.Listener<JSONObject> {
        // Google variant of onLoginSuccess, with a fixed "google" label and no loginType check.
        // The email is always blanked before broadcasting, and accountType is not consulted.
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode: Int = response.optInt("error_code")
                val firstLogin: Int = response.optInt("first_login")
                LoginManager.getInstance().logOut()
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_google_login", "success", "success")
                    val user: SplaySession = SplaySession.deserialize(response)!!
                    preferenceHelper!!.session = user


                    if (firstLogin == 0) {
                        AnalyticsHelper.logLoginEvent("google")
                    } else {
                        AnalyticsHelper.logCompletedRegistrationEvent("google", firstLogin)
                        AnalyticsHelper.setUserProperties("google",
                            user.userId)
                    }
                    val intent = Intent("com.splay.login.success")
                    val pack = Bundle()
                    user.email = ""
                    pack.putParcelable("com.valraren.gamesdk.user", user)
                    intent.putExtras(pack)
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                    Utils.showWelcomeMessage(mContext, user.userName)
                    if (mContext != null && !(mContext as Activity).isFinishing) {
                        requireActivity().setResult(Activity.RESULT_OK)
                        (mContext as Activity).finish()
                    }
                } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) { // account is locked
                    AnalyticsHelper.sendEvent("api_google_login", "error", "error: -48")
                    preferenceHelper!!.clear()
                    DialogManager.showLockedAccountDialog(mContext,
                        response.optString("message"),
                        LockedAccountOnClickGoogle(this))
                } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) { // account has mobile verification error
                    AnalyticsHelper.sendEvent("api_google_login", "error", "error: -49")
                    val mobileFragment: Fragment = ConfirmMobileFragment()
                    val transaction = requireActivity().supportFragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                    bundle.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    mobileFragment.arguments = bundle
                    transaction.replace(R.id.container, mobileFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    val message = response.optString("message")
                    val error: String = Utils.standardizeLog(message)!!
                    AnalyticsHelper.sendEvent("api_google_login", "error", error)
                    DialogManager.showPositiveDialog(mContext, mContext.getResources().getString(R.string.title_login_err), message, DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        // Dismissing the generic error dialog on this route also calls
                        // SplayGameSDK's logout(true); the username route's dialog only closes.
                        SplayGameSDK.getInstance().logout(true)
                    })
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    val error: String = Utils.standardizeLog(e.message)!!
                    AnalyticsHelper.sendEvent("api_google_login", "error", error)
                }
                Log.e(TAG, "#onLoginGGSuccess-Exception: " + e.message)
            }
        }
    }

    /**
     * Connection-error listener for the Facebook route, with tag used as the analytics category.
     * It hides loading and always shows the maintenance toast, whatever the error.
     */
    internal fun onLoginError(tag: String): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            // The logged text comes from the cause's message, not the error's own. It is used only
            // when a cause exists and the top-level message is non-empty; otherwise the fixed
            // label "connection_error" is sent.
            if (error.cause != null && !TextUtils.isEmpty(error.message)) {
                val errorLog: String = Utils.standardizeLog(error.cause!!.message)!!
                AnalyticsHelper.sendEvent(tag, "connection_error", errorLog)
            } else {
                AnalyticsHelper.sendEvent(tag, "connection_error", "connection_error")
            }
            Toast.makeText(mContext,
                mContext.getString(R.string.maintain_error_message),
                Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Request code that marks Google sign-in results in onActivityResult. Any other request
         * started from this fragment needs a different code to avoid being treated as a Google
         * result.
         */
        private const val RC_SIGN_IN = 9001
    }
}
