/*
 * Runs the first step of a password reset. The screen offers the user's email and mobile number as
 * choices, filled in from a user object passed in the fragment arguments. On Next it either sends
 * the typed last digits of the mobile number for checking or asks the server to send a reset
 * email. Each request gets its own Volley success listener. A passed digit check swaps this
 * fragment for ForgotPassS2Fragment on the back stack. A successful email reset shows a notice
 * dialog that finishes the activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Toast

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassS1Fragment : BaseFragment(), View.OnClickListener {
    /**
     * Holds only the not-empty check for the last-digits field. It stays null until initActions
     * runs, and onClick dereferences it, so initActions must run before Next can be tapped.
     */
    private var form: Form? = null
    /**
     * Set only when the arguments carry the user key. onClick and both request paths dereference
     * it with !!, so this screen expects that argument to be present.
     */
    var userInfo: SplayUserInfo? = null
    var editLastDigits: TextInputEditText? = null
    private var radioMobile: RadioButton? = null
    private var radioEmail: RadioButton? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_1, container, false)
        editLastDigits = mParent!!.findViewById(R.id.edt_last_digit)
        radioMobile = mParent!!.findViewById(R.id.radio_mobile)
        radioEmail = mParent!!.findViewById(R.id.radio_email)
        val btnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)

        // Must run after the radio buttons and digits field are looked up, because it changes
        // their visibility and checked state.
        processArguments()
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "forgot_password_1")
    }

    override fun initActions() {
        form = Form()
        val lastDigitsValidate = Validate(editLastDigits!!)
        lastDigitsValidate.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(lastDigitsValidate)
        setTitle(getString(R.string.lbl_title_forgot_pass_s1))
    }

    private fun processArguments() {
        val args = arguments
        if (args != null) {
            if (args.containsKey("com.valraren.gamesdk.user")) {
                userInfo = args.getParcelable("com.valraren.gamesdk.user")
                // The mobile block below runs after this one, so the last assignment wins. With
                // both values empty, both choices are hidden and email ends up checked. With both
                // present, neither is pre-checked and the user must pick one.
                if (TextUtils.isEmpty(userInfo!!.email)) {
                    radioEmail!!.visibility = View.GONE
                    radioMobile!!.isChecked = true
                } else {
                    radioEmail!!.text = getString(R.string.email) + " " + userInfo!!.email
                    radioEmail!!.visibility = View.VISIBLE
                }

                if (TextUtils.isEmpty(userInfo!!.mobile)) {
                    radioMobile!!.visibility = View.GONE
                    // The digits field is hidden along with the mobile choice, since it is only
                    // used for the mobile check.
                    editLastDigits!!.visibility = View.GONE
                    radioEmail!!.isChecked = true
                } else {
                    radioMobile!!.text = getString(R.string.phone_hint) + ": " + userInfo!!.mobile
                    radioMobile!!.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                // Closing reports RESULT_OK to the calling activity, the same result as any other
                // finish of this screen.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_next -> {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()

                // There is no return here. With nothing checked, both request branches below are
                // skipped anyway, so only the toast appears.
                if (!radioMobile!!.isChecked && !radioEmail!!.isChecked) {
                    Toast.makeText(
                        mContext,
                        getString(R.string.must_provide_info),
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // Because of the short-circuit, validation runs only on the mobile path. An empty
                // digits field fails NotEmptyValidator, and no request or loading indicator
                // follows.
                if (radioMobile!!.isChecked && form!!.validate()) {
                    // Loading is shown before the network check, so the offline branch must hide
                    // it again.
                    showLoading("", true)
                    if (Utils.isNetworkAvailable(activity)) {
                        nwHelper.checkLastDigitsMobile(
                            TAG,
                            userInfo!!.userName!!,
                            editLastDigits!!.text.toString(),
                            onCheckLastDigitsSuccess(),
                            onError(
                                "api_check_last_digit",
                                mContext.getString(R.string.maintain_error_message)
                            )
                        )
                    } else {
                        hideLoading()
                        Toast.makeText(
                            mContext,
                            getString(R.string.network_error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                if (radioEmail!!.isChecked) {
                    if (Utils.isNetworkAvailable(activity)) {
                        nwHelper.resetPassByEmail(
                            TAG,
                            userInfo!!.userName!!,
                            onResetPassByEmailSuccess(),
                            onError(
                                "api_reset_pass_email",
                                mContext.getString(R.string.maintain_error_message)
                            )
                        )
                    } else {
                        Toast.makeText(
                            mContext,
                            getString(R.string.network_error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * A new listener is built for each request. The check counts as passed only when status is
     * true and error_code is 0. optBoolean gives false for a missing status, so a response without
     * it is treated as a failure.
     */
    private fun onCheckLastDigitsSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val success = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (success && errorCode == 0) {
                    AnalyticsHelper.sendEvent(
                        "api_check_last_digit",
                        "success",
                        "success"
                    )

                    val fragS2 = ForgotPassS2Fragment()

                    val fragmentTransaction =
                        activity!!.supportFragmentManager.beginTransaction()
                    val args = Bundle()
                    args.putString("message", response.optString("message"))
                    args.putParcelable("com.valraren.gamesdk.user", userInfo)
                    // The lambda strips leading and trailing characters up to and including space,
                    // which covers control characters as well as blanks.
                    args.putString("com.valraren.last.digits", editLastDigits!!.text.toString().trim { it <= ' ' })
                    fragS2.arguments = args
                    fragmentTransaction.replace(R.id.container, fragS2)
                    // Adding to the back stack lets Back return to this step with its current
                    // input.
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                } else {
                    // optString yields an empty string when the key is absent, so the toast can be
                    // blank.
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent(
                        "api_check_last_digit",
                        "error",
                        Utils.standardizeLog(message)!!
                    )
                    Toast.makeText(
                        mContext,
                        message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // Any exception inside the handler, including failed !! dereferences, is logged
                // under a fixed error label. No message is shown to the user.
                AnalyticsHelper.sendEvent(
                    "api_check_last_digit",
                    "error", "error"
                )
                e.printStackTrace()
            }
        }
    }

    /**
     * The success test is the same status and error_code pair used by the digit check.
     */
    private fun onResetPassByEmailSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val success = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (success && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_reset_pass_email", "success", "success")
                    // The dialog is the only success feedback. Its button both dismisses the
                    // dialog and ends the activity, closing the whole flow.
                    DialogManager.showPositiveDialog(
                        mContext,
                        getString(R.string.notice),
                        response.optString("message"),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                                activity!!.finish()
                            }
                        }
                    )
                } else {
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent(
                        "api_reset_pass_email",
                        "error",
                        Utils.standardizeLog(message)!!
                    )
                    Toast.makeText(
                        mContext,
                        message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // Unlike the digit-check handler, an event is sent here only when the exception
                // carries a non-empty message. That message is passed through standardizeLog,
                // whose !! could itself throw inside this catch.
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent("api_reset_pass_email",
                        "error",
                        Utils.standardizeLog(e.message)!!
                    )
                }
                e.printStackTrace()
            }
        }
    }
}
