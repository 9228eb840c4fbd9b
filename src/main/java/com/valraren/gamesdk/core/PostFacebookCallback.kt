/*
 * Passes the result of a Facebook share to an OnPostFacebookListener. A non-null result becomes
 * onSuccess("Success"), a cancel becomes onError("cancel"), and an exception becomes onError with
 * its text. With a null listener, every outcome is dropped.
 */
package com.valraren.gamesdk.core

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.valraren.gamesdk.callback.OnPostFacebookListener

internal class PostFacebookCallback : FacebookCallback<Sharer.Result> {
    private var mListener: OnPostFacebookListener? = null

    constructor(listener: OnPostFacebookListener?) {
        mListener = listener
    }

    override fun onSuccess(result: Sharer.Result?) {
        // A null result reports nothing, neither success nor error.
        if (result != null) mListener?.onSuccess("Success")
    }

    override fun onCancel() {
        if (mListener != null) mListener!!.onError("cancel")
    }

    override fun onError(error: FacebookException) {
        if (mListener != null) {
            mListener!!.onError("FacebookException $error")
        }
    }

}
