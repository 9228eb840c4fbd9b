/*
 * Shows a guest account's user id and user name, taken from the fragment arguments, with mobile
 * and email always shown as not set. onCreateView reads the arguments before filling the text
 * views. The finish button swaps in RegisterGuestAccountFragment, and the close button ends the
 * activity with RESULT_OK.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class GuestUserInfoFragment : BaseFragment(),View.OnClickListener {

    private var tvUserId: TextView? = null
    private var tvUsername: TextView? = null
    private var tvMobile: TextView? = null
    private var tvEmail: TextView? = null
    private var btnFinish: Button? = null
    private var btnClose: ImageButton? = null

    private var args: Bundle? = null

    private var userid: String? = null
    private var username: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_guest_login_info, container, false)
        // Must run before the text views are filled. A missing key leaves its value null, and the
        // matching TextView then shows nothing.
        processArguments()
        tvUserId = mParent!!.findViewById(R.id.tv_user_id)
        tvUsername = mParent!!.findViewById(R.id.tv_username)
        tvMobile = mParent!!.findViewById(R.id.tv_mobile)
        tvEmail = mParent!!.findViewById(R.id.tv_email)
        tvUserId!!.text = userid
        tvUsername!!.text = username
        // Mobile and email are never read from the arguments, so both always show the not-set
        // label.
        tvMobile!!.text = getText(R.string.field_not_set)
        tvEmail!!.text = getText(R.string.field_not_set)
        btnFinish = mParent!!.findViewById(R.id.btn_finish)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        btnFinish!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "guest_account_info")
    }
    override fun initActions() {
        setTitle(getString(R.string.lbl_account_info))
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user_name")) {
                username = args!!.getString("com.valraren.gamesdk.user_name")
            }
            if (args!!.containsKey("com.valraren.gamesdk.user_id")) {
                userid = args!!.getString("com.valraren.gamesdk.user_id")
            }
        }
    }

    override fun onClick(v: View) {
        when(v.id)
        {
            R.id.btn_finish -> {
                // One-second repeat guard on the shared mLastClickTime, so a quick double tap
                // cannot start two replacements.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                // The replace is done without addToBackStack, so this fragment leaves
                // R.id.container and Back does not return to it.
                val transaction = activity!!.supportFragmentManager.beginTransaction()
                val registerGuestAccountFragment = RegisterGuestAccountFragment()
                transaction.replace(R.id.container, registerGuestAccountFragment).commit()
            }
            R.id.btn_close -> {
                // Reports RESULT_OK to the caller before finishing, the same as the finish path of
                // the other close buttons.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
        }
    }
}
