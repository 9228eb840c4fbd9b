/*
 * Shows the second step of a remove-user flow, where the user chooses to verify by mobile number
 * or by email. processArguments reads the parcelled user and shows only the radio options whose
 * contact field is non-empty. Next runs at most once per second. The mobile path validates the
 * last-digits field and calls checkLastDigitsMobile; on success, RemoveUserStep3Fragment replaces
 * the container. The email path calls deleteUserByEmail with the stored access token; on success,
 * a dialog finishes the activity with RESULT_OK. The form built in initActions wraps
 * editLastDigits, so it needs the view references that onCreateView assigns.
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

/**
 * Listens for clicks from both of its own buttons, and onClick tells them apart by view id.
 */
class RemoveUserStep2Fragment : BaseFragment(), View.OnClickListener {
    /**
     * Set in processArguments from the fragment arguments; later code unwraps it with !!, so it
     * assumes that argument was supplied.
     */
    var userInfo: SplayUserInfo? = null
    private var form: Form? = null
    /**
     * Its text goes untrimmed to checkLastDigitsMobile and trimmed to step 3; it is hidden when
     * the user has no mobile.
     */
    var editLastDigits: TextInputEditText? = null
    private var radioMobile: RadioButton? = null
    private var radioEmail: RadioButton? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // mParent must be assigned before the findViewById calls below and is returned as this
        // fragment's view.
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_1, container, false)

        // get components reference
        editLastDigits = mParent!!.findViewById(R.id.edt_last_digit)
        radioMobile = mParent!!.findViewById(R.id.radio_mobile)
        radioEmail = mParent!!.findViewById(R.id.radio_email)

        val btnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)

        // setup event
        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)

        // get params
        processArguments()

        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password_1")
    }

    override fun initActions() {
        // setup form validator
        form = Form()
        // NotEmptyValidator makes form.validate() fail while this field is empty, which blocks the
        // mobile request.
        val lastDigitsValidate = Validate(editLastDigits!!)
        lastDigitsValidate.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(lastDigitsValidate)

        // setup title
        setTitle(getString(R.string.lbl_title_remove_user_s2))
    }

    private fun processArguments() {
        val arg = arguments
        if (arg != null) {
            // Same key that onCheckLastDigitsSuccess uses to pass the user on to step 3.
            if (arg.containsKey("com.valraren.gamesdk.user")) {
                userInfo = arg.getParcelable("com.valraren.gamesdk.user")

                // email
                if (TextUtils.isEmpty(userInfo!!.email)) {
                    radioEmail!!.visibility = View.GONE
                    radioMobile!!.isChecked = true
                } else {
                    radioEmail!!.text = getString(R.string.email) + " " + userInfo!!.email
                    radioEmail!!.visibility = View.VISIBLE
                }

                // mobile
                if (TextUtils.isEmpty(userInfo!!.mobile)) {
                    radioMobile!!.visibility = View.GONE
                    // The last-digits input only serves the mobile check, so it is hidden together
                    // with the mobile option.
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
                // Closing reports RESULT_OK, the same result a successful email deletion reports.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            // Debounce: a tap at 5800 ms after an accepted tap at 5000 ms is dropped (800 < 1000),
            // while one at 6100 ms is accepted; only accepted taps update mLastClickTime.
            R.id.btn_next -> if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                return
            } else {
                mLastClickTime = SystemClock.elapsedRealtime()
                // Shows the toast without returning; with neither radio checked, the two branches
                // below do nothing anyway.
                if (!radioMobile!!.isChecked && !radioEmail!!.isChecked) {
                    Toast.makeText(mContext, getString(R.string.must_provide_info), Toast.LENGTH_SHORT)
                            .show()
                }
                // The mobile and email checks are separate ifs rather than else-if, so each
                // checked radio triggers its own request.
                if (radioMobile!!.isChecked) {
                    if (form!!.validate()) {
                        // Loading is shown before the network check, hidden at the offline branch,
                        // and otherwise hidden when the success listener runs.
                        showLoading("", true)
                        if (Utils.isNetworkAvailable(activity)) {
                            // Sends the username and the raw digits text; the error listener is
                            // tagged with the analytics event name.
                            nwHelper.checkLastDigitsMobile(TAG,
                                    userInfo!!.userName!!,
                                    editLastDigits!!.text.toString(),
                                    onCheckLastDigitsSuccess(),
                                    onError("api_check_last_digit", mContext.getString(R.string.maintain_error_message)))
                        } else {
                            hideLoading()
                            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                if (radioEmail!!.isChecked) {
                    // check network
                    if (Utils.isNetworkAvailable(activity)) {
                        // send request
                        nwHelper.deleteUserByEmail(TAG,
                            preferenceHelper!!.accessToken,
                            onDeleteUserByEmailSuccess(),
                            onError("api_delete_user_by_email", mContext.getString(R.string.maintain_error_message)))
                    } else {
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Counts a response as success only when status is true and error_code is 0; optBoolean yields
     * false for a missing status, so a response without it is treated as an error.
     */
    private fun onCheckLastDigitsSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_check_last_digit", "success", "success")
                    val step3Fragment = RemoveUserStep3Fragment()
                    val ft = activity!!.supportFragmentManager.beginTransaction()
                    val args = Bundle()
                    args.putString("message", response.optString("message"))
                    args.putParcelable("com.valraren.gamesdk.user", userInfo)

                    // The trim drops leading and trailing characters up to space, so " 1234\n"
                    // becomes "1234".
                    args.putString("com.valraren.last.digits", editLastDigits!!.text.toString().trim { it <= ' ' })
                    step3Fragment.arguments = args
                    ft.replace(R.id.container, step3Fragment)
                    // Adding to the back stack lets Back return to this step instead of leaving
                    // the flow.
                    ft.addToBackStack(null)
                    ft.commit()
                } else {
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_check_last_digit", "error", Utils.standardizeLog(message)!!)
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception inside the try, including one from the fragment transaction, ends
                // up here as a generic error event.
                AnalyticsHelper.sendEvent("api_check_last_digit", "error", "error")
                e.printStackTrace()
            }

        }
    }

    /**
     * Uses the same status and error_code rule as onCheckLastDigitsSuccess; on success, the
     * activity finishes only when the dialog button is pressed.
     */
    private fun onDeleteUserByEmailSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_delete_user_by_email", "success", "success")

                    // show dialog
                    DialogManager.showPositiveDialog(
                        mContext,
                        getString(R.string.notice),
                        response.optString("message"),
                        DialogInterface.OnClickListener { _, _ ->
                            activity?.setResult(Activity.RESULT_OK)
                            activity?.finish()
                        }
                    )
                } else {
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_delete_user_by_email", "error", Utils.standardizeLog(message)!!)
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // The error event is sent only when the exception carries a non-empty message.
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent("api_delete_user_by_email", "error", Utils.standardizeLog(e.message)!!)
                }
                e.printStackTrace()
            }
        }
    }
}
