/*
 * Shows a fixed missing-account-info screen whose only action is a close button that ends the
 * activity with RESULT_OK. It reads no arguments and sets no title, and its only other work is
 * sending a screen view.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class MissingInfoAccountFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_missing_info_account, container, false)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        // INVISIBLE rather than GONE hides the logo and divider while keeping their space in the
        // layout.
        mParent!!.findViewById<ImageView>(R.id.logo).visibility = View.INVISIBLE
        mParent!!.findViewById<View>(R.id.view_divider_below).visibility = View.INVISIBLE
        btnClose.setOnClickListener {
            activity!!.setResult(Activity.RESULT_OK)
            activity!!.finish()
        }
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "missing_info_account")
    }
    /**
     * Nothing to wire up here, because the close listener is already set in onCreateView.
     */
    override fun initActions() {

    }
}
