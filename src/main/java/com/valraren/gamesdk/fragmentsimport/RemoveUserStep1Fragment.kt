/*
 * Shows the signed-in user's stored account details and runs the account-removal flow when the
 * finish button is pressed. The views are filled from preferenceHelper, and the server is queried
 * only on finish, using the stored username. If the server's record has a mobile number or an
 * email, control moves to RemoveUserStep2Fragment with that record. If it has neither, a delete
 * request is sent at once, and its success dialog logs the SDK user out. onCreateView must run
 * before any click, because it assigns the lateinit views and registers the listener.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class RemoveUserStep1Fragment : BaseFragment(), View.OnClickListener {
    private lateinit var tvUserId: TextView
    private lateinit var tvUsername: TextView
    private lateinit var tvMobile: TextView
    private lateinit var tvEmail: TextView

    private lateinit var btnFinish: Button
    private lateinit var btnClose: ImageButton
    private lateinit var btnBack: Button

    private var args: Bundle? = null
    private var userid: String? = null
    private var username: String? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // mParent is assigned first because every findViewById below dereferences it with !!, so
        // the lookups must come after the inflate.
        mParent = inflater.inflate(R.layout.fragment_remove_user_s1, container, false)

        processArguments()

        //create view
        tvUserId = mParent!!.findViewById(R.id.tv_user_id)
        tvUsername = mParent!!.findViewById(R.id.tv_username)
        tvMobile = mParent!!.findViewById(R.id.tv_mobile)
        tvEmail = mParent!!.findViewById(R.id.tv_email)

        // These values come from locally stored preferences, not from the server, so they may
        // differ from what the check request later returns.
        tvUserId.setText(preferenceHelper!!.userId)
        tvUsername.setText(preferenceHelper!!.userName)

        // TextUtils.isEmpty treats null and "" alike, so either case shows the field_not_set text
        // instead of a blank line; the email field follows the same rule.
        if (!TextUtils.isEmpty(preferenceHelper!!.mobile)) {
            tvMobile.setText(preferenceHelper!!.mobile)
        } else {
            tvMobile.setText(getText(R.string.field_not_set))
        }
        if (!TextUtils.isEmpty(preferenceHelper!!.email)) {
            tvEmail.setText(preferenceHelper!!.email)
        } else {
            tvEmail.setText(getText(R.string.field_not_set))
        }


        //create event
        btnFinish = mParent!!.findViewById(R.id.btn_finish)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        btnBack = mParent!!.findViewById(R.id.btn_return)


        // The fragment is the single listener for all three buttons, and onClick tells them apart
        // by view id.
        btnFinish.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        btnBack.setOnClickListener(this)

        return mParent
    }

    override fun initVariables() {
        // The cast needs mContext to be an Activity, so this must run while the fragment is
        // attached to one.
        AnalyticsHelper.sendScreenView(mContext as Activity, "guest_account_info")
    }

    override fun initActions() {
        setTitle(getString(R.string.lbl_account_info))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_finish -> {
                // The stored username is forced non-null, so a missing username throws here. The
                // response goes to onCheckInfoSuccess, and failures go to the shared onError
                // handler tagged api_user_info.
                if (Utils.isNetworkAvailable(activity)) {
                    nwHelper.checkUserInfo(TAG, preferenceHelper!!.userName!!,  onCheckInfoSuccess(),onError("api_user_info", mContext.getString(R.string.maintain_error_message)))
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.btn_close -> {
                // Close reports RESULT_OK and finishes the whole host activity, whereas return
                // only triggers a back press.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_return -> {
                activity!!.onBackPressed()
            }
        }
    }

    private fun onCheckInfoSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                // optBoolean yields false for a missing status, and optInt yields 0 for a missing
                // error_code, so a reply without status always counts as failure.
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    val userInfo = SplayUserInfo.deserialize(response)
                    // An empty returned username ends the flow silently after hideLoading. A null
                    // userInfo throws here and falls to the catch below.
                    if (!TextUtils.isEmpty(userInfo!!.userName)) {
                        // For example, mobile "" with email "a@b" leads to step 2 for
                        // verification, while mobile "" with email "" skips straight to deletion.
                        if (!TextUtils.isEmpty(userInfo.mobile) || !TextUtils.isEmpty(userInfo.email)) {
                            val step2Fragment = RemoveUserStep2Fragment()
                            val fragmentTransaction = fragmentManager!!.beginTransaction()
                            // Because of addToBackStack, pressing back from step 2 returns to this
                            // screen instead of leaving the activity.
                            fragmentTransaction.replace(R.id.container, step2Fragment, "forgot_pw_local")
                            fragmentTransaction.addToBackStack(null)
                            val bundle = Bundle()
                            // The whole server record travels as a Parcelable, so step 2 works
                            // from the server's data rather than from preferences.
                            bundle.putParcelable("com.valraren.gamesdk.user", userInfo)
                            step2Fragment.setArguments(bundle)

                            fragmentTransaction.commit()
                        } else {
                            //send API
                            if (Utils.isNetworkAvailable(activity)) {
                                // Deletion authenticates with the stored access token, not the
                                // username used for the check.
                                nwHelper.deleteUser(TAG, preferenceHelper!!.accessToken, onDeleteUserSuccess(), onError("api_user_info", mContext.getString(R.string.maintain_error_message)))
                            } else {
                                hideLoading()
                                Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_user_info", "error", "Không tồn tại user")
                    Toast.makeText(mContext, mContext.getString(R.string.account_not_exist), Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                // Any exception in parsing or navigation is reported only to analytics, and the
                // user sees no message.
                AnalyticsHelper.sendEvent("api_user_info", "error", "error")
                e.printStackTrace()
            }
        }
    }

    private fun onDeleteUserSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_delete_user", "success", "success")
                    // The success dialog shows the server's own message. logout(true) runs only
                    // when the dialog button is clicked, and a failure there is only logged.
                    DialogManager.showPositiveDialogRemoveUser(mContext, getString(R.string.notice), response.optString("message"), object: DialogManager.CustomDialogOnClick{
                        override fun onClick(v: View) {
                            try {
                                SplayGameSDK.getInstance().logout(true)
                            } catch (e: Exception) {
                                Log.e(TAG, "#onResetPassByEmailSuccess#Exception: " + e.message)
                            }
                        }
                    })
                } else {
                    val message = response.optString("message")
                    // The server message is shown to the user as is, and its standardized form
                    // must be non-null, or the !! throws into the catch below.
                    AnalyticsHelper.sendEvent("api_delete_user", "error", Utils.standardizeLog(message)!!)
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // The analytics error event is skipped when the exception has no message, but the
                // stack trace is still printed.
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent("api_delete_user", "error", Utils.standardizeLog(e.message)!!)
                }
                e.printStackTrace()
            }
        }
    }

    private fun processArguments() {
    }
}
