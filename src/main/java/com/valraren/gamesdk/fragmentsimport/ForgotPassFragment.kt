/*
 * Runs the first step of password recovery: the user types a username, a one-rule form checks it,
 * and the network helper looks the account up. onClick relies on the views found in onCreateView
 * and on the form built in initActions, so both must have run before the first tap. When the
 * lookup succeeds, the response listener replaces the container with either a missing-contact
 * screen or the next recovery step, and passes the parsed user info as a Parcelable argument.
 * Having no network, or a lookup the server rejects, ends in a toast.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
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
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassFragment : BaseFragment(), View.OnClickListener {
    /**
     * Stays null until initActions runs, and onClick dereferences it with !!, so a tap before that
     * throws.
     */
    private var form: Form? = null

    private var inputLayoutUsername: TextInputLayout? = null
    private var editUserName: TextInputEditText? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw, container, false)

        val btnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        editUserName = mParent!!.findViewById(R.id.edt_username)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)

        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password")
    }

    override fun initActions() {
        form = Form()
        val usernameValidate = AppCompatValidate(inputLayoutUsername!!)
        // NotEmptyValidator is the only rule, so form.validate() in onClick fails only while the
        // username field is empty.
        usernameValidate.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(usernameValidate)

        setTitle(getString(R.string.lbl_title_forgot_pass))
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.btn_close) {
            // Closing ends the whole host activity with RESULT_OK instead of only popping this
            // fragment.
            activity!!.setResult(Activity.RESULT_OK)
            activity!!.finish()
        } else if (id == R.id.btn_next) {
            // Ignore repeated taps within one second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            }
            // The timestamp is stored only for taps that get through. For example, taps at 0 ms
            // and 600 ms mean the second is dropped, and a third tap at 1200 ms is accepted.
            mLastClickTime = SystemClock.elapsedRealtime()

            if (form!!.validate()) {
                // Loading is shown before the connectivity check, so the offline branch must call
                // hideLoading to balance it.
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    nwHelper.checkUserInfo(
                        TAG,
                        editUserName!!.text.toString(),
                        onCheckInfoSuccess(),
                        onError("api_user_info", mContext.getString(R.string.maintain_error_message))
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

        }
    }

    private fun onCheckInfoSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { obj ->
            logger!!.info(TAG, obj.toString())
            // Hiding the loader before the try means it clears on every response, including ones
            // that throw below.
            hideLoading()
            try {
                val status = obj.optBoolean("status")
                val error_code = obj.optInt("error_code")
                // optBoolean gives false for a missing key and optInt gives 0, so a reply without
                // "status" counts as a failure, while a reply missing only "error_code" can still
                // succeed.
                if (status && error_code == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    // A null result throws here and lands in the catch block, which shows no
                    // toast.
                    val userInfo = SplayUserInfo.deserialize(obj)!!
                    // An empty username in the reply leaves the screen unchanged.
                    if (!TextUtils.isEmpty(userInfo.userName)) {
                        // A missing-contact screen is chosen only when both mobile and email are
                        // empty. Either one on its own is enough to continue to step one.
                        if (TextUtils.isEmpty(userInfo.mobile) && TextUtils.isEmpty(userInfo.email)) {
                            val fragment = MissingInfoAccountFragment()
                            fragmentManager!!.beginTransaction()
                                .replace(R.id.container, fragment, "forgot_pw_local")
                                .addToBackStack(null)
                                .commit()
                            AnalyticsHelper.sendEvent(
                                "api_user_info",
                                "error",
                                "Tài khoản chưa liên kết thông tin"
                            )
                        } else {
                            // Both target fragments use the tag "forgot_pw_local", so a second
                            // reply cannot push step one again while either screen is in the
                            // manager.
                            if (fragmentManager!!.findFragmentByTag("forgot_pw_local") == null) {
                                val fragment = ForgotPassS1Fragment()
                                // also runs immediately, so the fragment already has its arguments
                                // when the transaction is committed. The receiving fragment must
                                // read the same key.
                                fragmentManager!!.beginTransaction()
                                    .replace(R.id.container, fragment, "forgot_pw_local")
                                    .addToBackStack(null)
                                    .also {
                                        // Create the Bundle
                                        val bundle =
                                            Bundle()

                                        // Add the user info
                                        bundle.putParcelable(
                                            "com.valraren.gamesdk.user",
                                            userInfo
                                        )

                                        // Add the Bundle to the Fragment
                                        fragment.arguments = bundle
                                    }
                                    .commit()
                            }
                        }
                    }
                } else {
                    // Any reply where status is false or error_code is non-zero is reported as an
                    // account that does not exist, whatever the code is.
                    AnalyticsHelper.sendEvent("api_user_info", "error", "Không tồn tại user")
                    Toast.makeText(mContext, mContext.getString(R.string.account_not_exist), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Parse or navigation failures go only to analytics and the stack trace. The
                // loader was already hidden.
                AnalyticsHelper.sendEvent("api_user_info", "error", "error")
                e.printStackTrace()
            }
        }
    }
}
