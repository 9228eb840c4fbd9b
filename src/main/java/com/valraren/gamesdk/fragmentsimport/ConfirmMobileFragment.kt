/*
 * Collects a six-digit one-time code for a mobile registration and sends it, with the user name
 * and password from the fragment arguments, to activate the account. All typing goes into one
 * hidden full-length field. Its text watcher copies each character into six display boxes.
 * Focusing any box sends focus and the keyboard back to the hidden field. When the arguments carry
 * no country code, the fragment first asks the server to register the number. A successful
 * confirmation stores the session, broadcasts a local login-success intent and finishes the
 * activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.login.LoginManager
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONException
import org.json.JSONObject

/**
 * One instance handles clicks, text changes, focus and keys for every view it is attached to, so
 * each callback tells the views apart by id.
 */
class ConfirmMobileFragment : BaseFragment(), View.OnClickListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

  /**
   * Read from the arguments, shown in the notice and the SMS button label, and passed to the
   * register, confirm and SMS calls.
   */
  private var userName: String? = null
  private var password: String? = null
  /**
   * Set only when the arguments contain it; its presence skips the register call, and the confirm
   * call falls back to "84" while it is null.
   */
  private var countryCode: String? = null

  /**
   * The six boxes only display characters copied from editOTPHidden; they never hold the submitted
   * code.
   */
  private var editOTP1: TextInputEditText? = null
  private var editOTP2: TextInputEditText? = null
  private var editOTP3: TextInputEditText? = null
  private var editOTP4: TextInputEditText? = null
  private var editOTP5: TextInputEditText? = null
  private var editOTP6: TextInputEditText? = null
  /**
   * Holds the code that is actually submitted; its length decides which box gets the newest
   * character and which box is highlighted.
   */
  private var editOTPHidden: TextInputEditText? = null

  private var tvNoticeStart: TextView? = null
  private var tvNoticeEnd: TextView? = null
  private var btnSendSMS: Button? = null

  /**
   * The views are looked up before processArguments runs because it writes into tvNoticeStart,
   * btnSendSMS and tvNoticeEnd; initView then attaches the listeners.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val rootView = inflater.inflate(R.layout.fragment_confirm_mobile, container, false)
    this.editOTP1 = rootView.findViewById<TextInputEditText>(R.id.edt_otp1)
    editOTP2 = rootView.findViewById<TextInputEditText>(R.id.edt_otp2)
    editOTP3 = rootView.findViewById<TextInputEditText>(R.id.edt_otp3)
    editOTP4 = rootView.findViewById<TextInputEditText>(R.id.edt_otp4)
    editOTP5 = rootView.findViewById<TextInputEditText>(R.id.edt_otp5)
    editOTP6 = rootView.findViewById<TextInputEditText>(R.id.edt_otp6)
    editOTPHidden = rootView.findViewById<TextInputEditText>(R.id.edt_otp_full)
    tvNoticeStart = rootView.findViewById<TextView>(R.id.tv_confirm_notice_start)
    tvNoticeEnd = rootView.findViewById<TextView>(R.id.tv_confirm_notice_end)
    btnSendSMS = rootView.findViewById<Button>(R.id.btn_send_sms)

    processArguments()
    initView()
    // Focusing box 1 fires onFocusChange, which moves focus and the soft keyboard to the hidden
    // field.
    editOTP1!!.requestFocus()

    val btnConfirm = rootView.findViewById<Button>(R.id.btn_confirm)
    val btnClose = rootView.findViewById<ImageButton>(R.id.btn_close)
    btnConfirm.setOnClickListener(this)
    btnClose.setOnClickListener(this)
    btnSendSMS!!.setOnClickListener(this)
    return rootView
  }

  /**
   * Only the hidden field gets the text watcher, so the setText calls on the boxes inside
   * onTextChanged do not call it again. Every field gets the key listener, but onKey acts only on
   * the hidden field.
   */
  private fun initView() {

    editOTPHidden!!.addTextChangedListener(this)
    editOTP1!!.onFocusChangeListener = this
    editOTP2!!.onFocusChangeListener = this
    editOTP3!!.onFocusChangeListener = this
    editOTP4!!.onFocusChangeListener = this
    editOTP5!!.onFocusChangeListener = this
    editOTP6!!.onFocusChangeListener = this

    editOTP1!!.setOnKeyListener(this)
    editOTP2!!.setOnKeyListener(this)
    editOTP3!!.setOnKeyListener(this)
    editOTP4!!.setOnKeyListener(this)
    editOTP5!!.setOnKeyListener(this)
    editOTP6!!.setOnKeyListener(this)
    editOTPHidden!!.setOnKeyListener(this)
  }

  override fun initVariables() {
    // Casts mContext to Activity, so the fragment must be hosted directly by an activity.
    AnalyticsHelper.sendScreenView(mContext as Activity, "confirm_mobile")
    setTitle(mContext.getString(R.string.confirmation))
  }

  /**
   * When a key is missing, its field stays null. Without an arguments bundle, no text is set and
   * no request is started.
   */
  private fun processArguments() {
    val bundle = arguments
    if (null != bundle) {
      if (bundle.containsKey("com.valraren.gamesdk.user_name")) {
        this.userName = bundle.getString("com.valraren.gamesdk.user_name")
      }
      if (bundle.containsKey("com.valraren.gamesdk.user_pw")) {
        this.password = bundle.getString("com.valraren.gamesdk.user_pw")
      }

      // The user name is wrapped in bold tags and parsed with Html.fromHtml so it stands out
      // inside the localized notice.
      val notice = mContext.getString(R.string.send_sms_confirm_otp_start, "<b>" + userName + "</b>")
      tvNoticeStart!!.text = Html.fromHtml(notice)
      btnSendSMS!!.text = "MID OTP " + userName + " g\u1eedi 8030 "
      tvNoticeEnd!!.text = mContext.getString(R.string.send_sms_confirm_otp_end)

      if (bundle.containsKey("com.valraren.gamesdk.user_phone.cpp")) {
        this.countryCode = bundle.getString("com.valraren.gamesdk.user_phone.cpp")
      } else {
        // Needs both userName and password; if either is null, the !! throws here. Success is only
        // logged to analytics by onRegisterSuccess.
        nwHelper.registerByMobile(TAG, userName!!, password!!, onRegisterSuccess(), onError("api_register_mobile", ""))
      }
    }
  }

  override fun initActions() {
    setTitle(mContext.getString(R.string.confirmation))
  }

  override fun onClick(view: View) {
    // Any exception, including a failed !!, is only logged, so the click simply does nothing.
    try {
      when (view.id) {
        R.id.btn_confirm -> {
          // Clicks within 1000 ms of the last accepted one are dropped: with the last click at
          // 5000 ms, a click at 5600 returns and one at 6100 goes through and becomes the new
          // reference.
          if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
            return
          }
          mLastClickTime = SystemClock.elapsedRealtime()

          // Only exactly six characters are submitted. The loading view is shown before the
          // network check, so the offline branch must hide it again.
          if (editOTPHidden!!.text.toString().length == 6) {
            showLoading("", true)
            if (Utils.isNetworkAvailable(activity)) {
              // The response goes to onLoginSuccess, and failures go to onError under the
              // "api_confirm_mobile" label.
              nwHelper.activeMobileRegister(TAG, userName!!, password!!, countryCode ?: "84", editOTPHidden!!.text.toString(), onLoginSuccess(),
                      onError("api_confirm_mobile", mContext.getString(R.string.maintain_error_message)))
            } else {
              hideLoading()
              Toast.makeText(mContext, mContext.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
          } else {
            Toast.makeText(mContext, mContext.getString(R.string.must_input_otp), Toast.LENGTH_SHORT).show()
          }
        }
        R.id.btn_close -> {
          // Closing reports RESULT_OK, the same result code a successful confirmation sets.
          activity!!.setResult(Activity.RESULT_OK)
          activity!!.finish()
        }
        R.id.btn_send_sms -> {
          Log.i(TAG, "send sms called")
          Utils.sendSMS(activity!!, this.userName)
        }
      }
    } catch (ex: Exception) {
      Log.e(TAG, "onClick - Exception = " + ex.message)
    }
  }

  /**
   * Builds the Volley listener for the confirm call; the loading view is hidden before the
   * response is parsed.
   */
  private fun onLoginSuccess(): Response.Listener<JSONObject> {

    return Response.Listener { response ->
      logger!!.info(TAG, response.toString())

      hideLoading()

      try {

        // getBoolean and getInt throw when the key is absent; the catch below only prints the
        // error, so the user sees no message.
        val status = response.getBoolean("status")
        val errorCode = response.getInt("error_code")
        // optInt yields 0 when the key is absent, and 0 counts as a plain login below.
        val firstLogin = response.optInt("first_login")

        // Logs out of the Facebook login manager before the status check, so this happens on
        // errors too.
        LoginManager.getInstance().logOut()
        if (status && errorCode == 0) {
          AnalyticsHelper.sendEvent("api_confirm_mobile", "success", "success")
          val splaySession = SplaySession.deserialize(response)
          preferenceHelper!!.setSession(splaySession!!)

          // A firstLogin of 0 logs a login event. Any other value logs a completed registration
          // with that value and sets the user properties.
          if (firstLogin == 0) {
            AnalyticsHelper.logLoginEvent("splay_mobile")
          } else {
            AnalyticsHelper.logCompletedRegistrationEvent("splay_mobile", firstLogin)
            AnalyticsHelper.setUserProperties("splay_mobile", splaySession.userId)
          }
          // Receivers registered through LocalBroadcastManager in this process get the session as
          // a parcelable under the com.valraren.gamesdk.user key.
          val intent = Intent("com.splay.login.success")
          val bundle = Bundle()
          bundle.putParcelable("com.valraren.gamesdk.user", splaySession)
          intent.putExtras(bundle)
          LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)

          Utils.showWelcomeMessage(mContext, splaySession.userName)
          // Sets the result and finishes only when the host activity is not already finishing.
          if (mContext != null && !(mContext as Activity).isFinishing) {
            activity!!.setResult(Activity.RESULT_OK)
            (mContext as Activity).finish()
          }
        } else {
          // A failed status shows the server message in a dismiss-only dialog titled with the
          // login-error string.
          val msg = response.optString("message")
          AnalyticsHelper.sendEvent("api_confirm_mobile", "error", "error: $msg")
          DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_login_err),
                  msg, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  /**
   * Left empty; it is required by TextWatcher.
   */
  override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

  }

  /**
   * Resets all six backgrounds first, so at most one box is highlighted afterwards. Example: text
   * "123" fills boxes 1 and 2 through the loop, puts '3' in box 3, clears boxes 4 to 6 and
   * highlights box 4.
   */
  override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

    setDefaultPinBackground(editOTP1)
    setDefaultPinBackground(editOTP2)
    setDefaultPinBackground(editOTP3)
    setDefaultPinBackground(editOTP4)
    setDefaultPinBackground(editOTP5)
    setDefaultPinBackground(editOTP6)

    // The boxes before the newest character are filled too, so a code pasted or filled in at
    // once shows whole.
    val boxes = arrayOf(editOTP1, editOTP2, editOTP3, editOTP4, editOTP5)
    // The length check keeps the index within the five boxes; at length 6 the loop fills boxes 1
    // to 5. Longer text skips this loop and matches no branch below.
    if (charSequence.length <= 6) for (i in 0 until charSequence.length - 1) boxes[i]!!.setText("" + charSequence[i])
    if (charSequence.isEmpty()) {

      setFocusedPinBackground(editOTP1)
      editOTP1!!.setText("")

    } else if (charSequence.length == 1) {

      setFocusedPinBackground(editOTP2)

      editOTP1!!.setText("" + charSequence[0])
      editOTP2!!.setText("")
      editOTP3!!.setText("")
      editOTP4!!.setText("")
      editOTP5!!.setText("")
      editOTP6!!.setText("")

    } else if (charSequence.length == 2) {

      setFocusedPinBackground(editOTP3)
      editOTP2!!.setText("" + charSequence[1])
      editOTP3!!.setText("")
      editOTP4!!.setText("")
      editOTP5!!.setText("")
      editOTP6!!.setText("")

    } else if (charSequence.length == 3) {
      setFocusedPinBackground(editOTP4)
      editOTP3!!.setText("" + charSequence[2])
      editOTP4!!.setText("")
      editOTP5!!.setText("")
      editOTP6!!.setText("")
    } else if (charSequence.length == 4) {
      setFocusedPinBackground(editOTP5)
      editOTP4!!.setText("" + charSequence[3])
      editOTP5!!.setText("")
      editOTP6!!.setText("")
    } else if (charSequence.length == 5) {
      // At five or six characters no box is highlighted, because setDefaultPinBackground replaces
      // the focused style.
      setDefaultPinBackground(editOTP6)
      editOTP5!!.setText("" + charSequence[4])
      editOTP6!!.setText("")
    } else if (charSequence.length == 6) {

      setDefaultPinBackground(editOTP5)
      editOTP6!!.setText("" + charSequence[5])
      // The keyboard closes once all six characters are in.
      hideSoftKeyboard(editOTP6)
    }
  }

  /**
   * Empty when with no branches, so nothing happens after a change.
   */
  override fun afterTextChanged(editable: Editable) {
    when (editable.toString().length) {
    }
  }

  override fun onFocusChange(view: View, hasFocus: Boolean) {
    when (view.id) {
      // Boxes cannot be edited directly. Any focus on them is passed to the hidden field, which
      // keeps every character in one place.
      R.id.edt_otp1, R.id.edt_otp2, R.id.edt_otp3, R.id.edt_otp4, R.id.edt_otp5, R.id.edt_otp6 -> {
        if (hasFocus) {
          // user touched the edittext or the text field came into focus
          setFocus(editOTPHidden)
          showSoftKeyboard(editOTPHidden)
        }
      }
    }
  }

  private fun setDefaultPinBackground(editText: EditText?) {
    // Each call loads a new drawable from resources, so boxes do not share one instance.
    setViewBackground(editText, mContext.resources.getDrawable(R.drawable.edt_fix_bg_normal))
  }

  private fun setFocusedPinBackground(editText: EditText?) {
    setViewBackground(editText, mContext.resources.getDrawable(R.drawable.edt_fix_bg_focus))
  }

  fun setViewBackground(view: View?, background: Drawable?) {
    // A null view or drawable is ignored; the version check picks the setter available on the
    // running API level.
    if (view == null || background == null)
      return

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      view.background = background
    } else {
      view.setBackgroundDrawable(background)
    }
  }

  fun hideSoftKeyboard(editText: EditText?) {
    if (editText == null)
      return
    // Uses the field's window token, so the field must be attached to a window for this to close
    // the keyboard.
    val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(editText.windowToken, 0)
  }

  fun showSoftKeyboard(view: EditText?) {
    if (view == null)
      return
    val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(view, 0)
  }

  /**
   * Handles Delete only on the hidden field and returns true, so the field's own delete does not
   * also run. Every other key returns false and is handled normally.
   */
  override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
    if (event.action == KeyEvent.ACTION_DOWN) {
      if (view.id == R.id.edt_otp_full) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
          // Action on edt_otp_full

          if (editOTPHidden!!.text!!.length == 6) {
            editOTP6!!.setText("")
          }

          if (editOTPHidden!!.text!!.length == 5) {
            editOTP5!!.setText("")
          } else if (editOTPHidden!!.text!!.length == 4) {
            editOTP4!!.setText("")
          } else if (editOTPHidden!!.text!!.length == 3) {
            editOTP3!!.setText("")
          } else if (editOTPHidden!!.text!!.length == 2) {
            editOTP2!!.setText("")
          } else if (editOTPHidden!!.text!!.length == 1) {
            editOTP1!!.setText("")
          }

          if (editOTPHidden!!.length() > 0) {
            editOTPHidden!!.setText(editOTPHidden!!.text!!.subSequence(0, editOTPHidden!!.length() - 1))
            // setText puts the cursor at the start; the next digit goes after the others
            editOTPHidden!!.setSelection(editOTPHidden!!.length())
          }
          // Also consumed when the field is already empty, so Delete does nothing then.
          return true
        }
      }
    }
    return false
  }

  /**
   * Listener for the register call. It only records analytics and hides loading; JSON errors are
   * printed without a user message.
   */
  private fun onRegisterSuccess(): Response.Listener<JSONObject> {

    return Response.Listener { response ->
      logger!!.info(TAG, response.toString())

      hideLoading()

      try {
        val status = response.getBoolean("status")
        val errorCode = response.getInt("error_code")

        if (status && errorCode == 0) {
          AnalyticsHelper.sendEvent("api_register_mobile", "success", "success")
        } else {
          when (errorCode) {
            // The not-active error code is logged with a fixed label. Any other error logs the
            // server message after Utils.standardizeLog.
            Constants.ERROR_CODE_MOBILE_NOT_ACTIVE -> AnalyticsHelper.sendEvent("api_register_mobile", "error", "error: -701")
            else -> {
              val msg = response.optString("message")
              AnalyticsHelper.sendEvent("api_register_mobile", "error", Utils.standardizeLog(msg).toString())
            }
          }
        }
      } catch (e: JSONException) {
        e.printStackTrace()
      }
    }
  }


  companion object {

    /**
     * Makes the field focusable, including in touch mode, before requesting focus, because
     * requestFocus does nothing on a view that cannot take focus.
     */
    fun setFocus(editText: EditText?) {
      if (editText == null)
        return
      editText.isFocusable = true
      editText.isFocusableInTouchMode = true
      editText.requestFocus()
    }
  }
}
