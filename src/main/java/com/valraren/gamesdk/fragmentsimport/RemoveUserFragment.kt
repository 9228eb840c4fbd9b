/*
 * Asks the user to re-enter their credentials before the remove-user steps continue in
 * RemoveUserStep1Fragment, prefilling the stored user name. The next button checks the network,
 * then calls nwHelper.login with the typed name and password and the listener built by
 * onLoginSuccess. A successful reply is stored as the current session, and RemoveUserStep1Fragment
 * replaces this form with the user name and id as arguments. A failed reply opens an error dialog
 * instead. The close button ends the host activity with RESULT_OK.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.DialogInterface
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.json.JSONObject

class RemoveUserFragment : BaseFragment(), View.OnClickListener {
    private var editUserName: TextInputEditText? = null
    private var edt_password: TextInputEditText? = null
    private var inputLayoutUsername: TextInputLayout? = null
    private var form: Form? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_remove_user, container, false)
        val btnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnClose: ImageButton = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        editUserName = mParent!!.findViewById<TextInputEditText>(R.id.edt_username)
        edt_password = mParent!!.findViewById<TextInputEditText>(R.id.edt_password)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)

        return mParent
    }

    override fun initVariables() {

    }

    override fun initActions() {
        editUserName!!.setText(preferenceHelper!!.userName.toString())
        setTitle(getString(R.string.lbl_title_remove_user))
    }

    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.btn_close -> {
                // Closing is not debounced and reports RESULT_OK even though no login took place.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_next -> {
                // Drops taps within 1000 ms of the last accepted one, so a double tap sends only
                // one login request.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                // The spinner is hidden by onLoginSuccess or, when offline, just below; the error
                // listener comes from onError.
                showLoading("", true)
                if(Utils.isNetworkAvailable(activity)){
                    // The name is trimmed of leading and trailing spaces and control characters
                    // (every char up to ' '), while the password is sent exactly as typed.
                    nwHelper.login(TAG,
                            editUserName!!.getText().toString().trim { it <= ' ' },
                            edt_password!!.getText().toString(),
                            onLoginSuccess("splay_account"),
                            onError("api_splay_login", getString(R.string.maintain_error_message)))
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    private fun onLoginSuccess(typeLogin: String): Response.Listener<JSONObject> {
        // Volley calls this listener with the parsed JSON reply; loading is hidden first, before
        // the reply is parsed.
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, "response = $response")
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                // optBoolean and optInt fall back to false and 0, so a reply lacking status fails,
                // while one lacking error_code passes if status is true; for example, status true
                // with error_code 5 goes to the dialog.
                if (status && errorCode == 0) {
                    val user = SplaySession.deserialize(response)
                    // The stored session is replaced by this login's user before the next fragment
                    // opens.
                    preferenceHelper!!.setSession(user!!)
                    val fragment = RemoveUserStep1Fragment()
                    val ft = fragmentManager!!.beginTransaction()
                    ft.replace(R.id.container, fragment, "forgot_pw_local")
                    // Kept on the back stack so Back returns to this credentials form.
                    ft.addToBackStack(null)
                    val data = Bundle()
                    data.putString("com.valraren.gamesdk.user_name", user.userName)
                    data.putString("com.valraren.gamesdk.user_id", user.userId)
                    // Arguments are set before commit, while the fragment is not yet attached.
                    fragment.arguments = data
                    ft.commit()
                } else {
                    val message = response.optString("message")
                    // The result of Utils.standardizeLog is forced with !!, so a null there would
                    // throw into the catch below.
                    AnalyticsHelper.sendEvent("api_splay_login", "error", Utils.standardizeLog(message)!!)
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_login_err), message,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                    dialogInterface.dismiss()
                                }
                            })
                }
            } catch (e: Exception) {
                // Failures in parsing, storage or the fragment transaction land here; they are
                // reported to analytics only when they carry a message, and no dialog is shown.
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent("api_splay_login", "error", Utils.standardizeLog(e.message)!!)
                }
                e.printStackTrace()
            }
        }
    }
}
