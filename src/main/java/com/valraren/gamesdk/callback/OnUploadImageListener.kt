package com.valraren.gamesdk.callback

/**
 * Result of SplayGameSDK.uploadImage: the server message, or a connection error.
 */
interface OnUploadImageListener {
    fun onSuccess(message: String)

    fun onError()
}
