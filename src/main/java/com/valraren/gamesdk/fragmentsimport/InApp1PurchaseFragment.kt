/*
 * Sells one in-app product through Google Play Billing and records the sale with the game's
 * backend. initVariables reads the order and product ids from the arguments and connects a
 * BillingClient. Once setup succeeds, the backend config is fetched, the requested product is
 * matched against its Google Play item list, Play product details are queried and the purchase
 * flow is launched. A completed purchase comes back through purchaseUpdateListener, is consumed,
 * then logged to the backend, and the result is broadcast locally as "com.splay.purchase.finished"
 * before the hosting activity finishes. Every failure path goes through closeOnError, which
 * broadcasts its message on that same action and closes the activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.billingv3.IabHelper
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.InAppPurchaseItem
import com.valraren.gamesdk.models.SplayGameCurrency
import com.valraren.gamesdk.models.SplayTransResult
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class InApp1PurchaseFragment : BaseFragment() {

    private var args: Bundle? = null
    private var configuration: SplayConfig? = null
    private var gameCurrency: SplayGameCurrency? = null
    /**
     * Assigned only when the config holds a payment method with a non-empty gpItems list; reading
     * it before then throws UninitializedPropertyAccessException.
     */
    lateinit var gpItemsTemp: ArrayList<InAppPurchaseItem>
    /**
     * Set only when a config item matches productId; handleConsumedPurchases dereferences its
     * price and gameCurrencyAmount with !!, so a purchase must not be handled before the config
     * match.
     */
    private var selectedItem: InAppPurchaseItem? = null
    /**
     * Comes from the "order_id" argument and stays empty when that key is absent; it is sent as
     * the partner info in the backend purchase log.
     */
    private var partnerInfo = ""
    var mHelper: IabHelper? = null
    /**
     * Holds the last entry returned by the product details query; showScreenPurchar builds the
     * billing flow from it.
     */
    private var productDetail: ProductDetails?  = null
    private var billingClient: BillingClient? = null
    val additionalSkuList = ArrayList<String>()
    /**
     * Comes from the "product_id" argument; queryAvaliableProducts dereferences it with !!, so a
     * purchase cannot start without it.
     */
    private var productId: String?= null

    /**
     * Arguments are read before the billing client is built, so productId and partnerInfo are
     * already in place when the asynchronous billing callbacks run.
     */
    override fun initVariables() {
        showLoading("", true)
        processArguments()
        setUpBillingClient()
        if (mContext != null) AnalyticsHelper.sendScreenView(activity as Activity, "iap")
    }

    private fun setUpBillingClient() {
        // With pending purchases enabled, a purchase can arrive in the PENDING state;
        // purchaseUpdateListener only acts on PURCHASED ones.
        billingClient = BillingClient.newBuilder(mContext)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()
        startConnection()
    }

    override fun initActions() {

    }

    /**
     * Billing setup failures and empty product queries all end with this same fixed message in the
     * broadcast.
     */
    private fun noSKUMessage() {
        closeOnError("Problem setting up in-app billing:")
    }

    private fun startConnection() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The backend config is requested only after the client has connected, so the
                // isReady check in getConfigSuccess normally passes.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.i(TAG, "Setup Billing Done")
                    getInAppProduct()
                } else noSKUMessage()
            }

            // Only logs the disconnect.
            override fun onBillingServiceDisconnected() {
                Log.i(TAG,"onBillingServiceDisconnected")
            }
        })
    }

    private val purchaseUpdateListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            Log.v(TAG,"billingResult responseCode : ${billingResult.responseCode}")
            // An OK code with a null purchase list falls through to the last branch. For example,
            // responseCode 0 with null purchases shows "error :0" and closes.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    Log.i(TAG,"purchase.orderId = ${purchase.orderId}")
                    Log.i(TAG,"purchase.purchaseToken = ${purchase.purchaseToken}")

                    // Purchases in any other state, such as PENDING, are only logged here; they
                    // are neither consumed nor logged to the backend.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        handleConsumedPurchases(purchase)
                    } else {
                        Log.i(TAG,"purchase.purchaseState = ${purchase.purchaseState}")
                    }
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user canceling the purchase flow.
                if (mContext != null ) Toast.makeText(mContext, mContext!!.resources.getString(R.string.user_canceled), Toast.LENGTH_LONG).show()
                Log.e(TAG,mContext!!.resources.getString(R.string.user_canceled))
                closeOnError("user_cancel")
            } else {
                // Handle any other error codes.
                if (mContext != null ) Toast.makeText(mContext, "error :${billingResult.responseCode}", Toast.LENGTH_LONG).show()
                Log.e(TAG,"error :${billingResult.responseCode}")
                // Every other response code is also reported as "user_cancel", so broadcast
                // receivers see it as a cancel. The numeric code appears only in the toast and the
                // log.
                closeOnError("user_cancel")
            }
        }

    private fun queryAvaliableProducts() {
        Log.i(TAG,"queryAvaliableProducts")
        // Requests details for exactly one INAPP product, the one named by productId.
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId!!)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()))
                .build()

        Log.i(TAG,"queryAvaliableProducts -- productId -- $productId")

        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult,
                                                                             productDetailsList ->
            Log.i(TAG,"queryAvaliableProducts -- billingResult.responseCode -- ${billingResult.responseCode}")
            Log.i(TAG,"skuDetailsList.isNullOrEmpty() =${productDetailsList.isNullOrEmpty()}")
            // An OK result with a null or empty list is handled the same way as a failed query.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && !productDetailsList.isNullOrEmpty()
            ) {
                // Each returned entry is stored and starts a purchase flow. With a single product
                // requested, this normally runs once.
                for (skuDetails in productDetailsList) {
                    Log.v(TAG,"skuDetailsList : $productDetailsList")
                    productDetail = skuDetails
                    showScreenPurchar()
                }
            } else noSKUMessage()
        }
    }

    private fun showScreenPurchar() {
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                .setProductDetails(productDetail!!)
                .build()
        )
        // Kiểm tra nếu sản phẩm ở đây
        // Nếu không phải sẽ xảy ra lỗi .

        // Xem xét việc hiển thị màn hình lỗi .
        productDetail?.let {
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            // Bắt đầu luồng mua hàng
            billingClient?.let { client ->
                try {
                    // The outcome of the flow is delivered to purchaseUpdateListener, not through
                    // this return value. Only a thrown exception, for example when mContext is not
                    // an Activity, is handled here.
                    client.launchBillingFlow(mContext as Activity, billingFlowParams)!!.responseCode
                } catch (e: Exception) {
                    closeOnError("Problem setting up in-app billing:")
                    Log.e(TAG,"Billing error")
                }
            } ?: noSKUMessage()

        } ?: run {
            noSKUMessage()
        }
    }

    /**
     * The purchase is consumed first, which lets the same product be bought again, and the backend
     * is told about it only after the consume succeeds.
     */
    private fun handleConsumedPurchases(purchase: Purchase) {
        Log.i(TAG,"handleConsumablePurchasesAsync foreach it is $purchase")
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        val listener = ConsumeResponseListener { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Handle the success of the consume operation.
                Log.i(TAG," Update the appropriate tables/databases to grant user the items")
                Log.i(TAG,"==== ${purchase.originalJson}")
                Log.i(TAG,"partnerInfo = $partnerInfo")
                // The last payload joins the package, product and token with "|". For example,
                // package "com.game", product "gem_100" and token "abc" give
                // "com.game|gem_100|abc". It needs selectedItem and gameCurrency.data to be
                // non-null.
                nwHelper!!.logInAppPurchase(
                    TAG,
                    preferenceHelper!!.accessToken,
                    partnerInfo,
                    selectedItem!!.price!!,
                    purchase.orderId,
                    purchase.originalJson.toString() + ",TransID: " + purchase.orderId,
                    purchase.packageName.toString() + "|" + productId.toString() + "|" + purchase.purchaseToken.toString(),
                    onLogInAppSuccess(
                        selectedItem!!.gameCurrencyAmount.toString(),
                        gameCurrency!!.data!!
                    ),
                    Response.ErrorListener { error ->
                        onError("api_log_iap","").onErrorResponse(error)
                        // This runs after the purchase has already been consumed, so the failure
                        // is broadcast as "log_iap_error".
                        closeOnError("log_iap_error")
                    }
                )
            } else {
                // Handle error responses.
                Log.i(TAG,"p0.responseCode = ${billingResult.responseCode}")
                // A failed consume closes the screen with the billing debug message and reports it
                // to analytics.
                closeOnError(billingResult.debugMessage)
                AnalyticsHelper.sendEvent("consume_iap", "error", "error: " +billingResult.debugMessage)
                Log.w(TAG, billingResult.debugMessage )
            }
        }

        billingClient?.consumeAsync(consumeParams, listener)
    }

    private fun getInAppProduct() {
        if (nwHelper != null) {
            // Uses the stored access token; the success and error listeners are built fresh for
            // each call.
            nwHelper!!.getInAppProduct(
                preferenceHelper!!.accessToken,
                getConfigSuccess(),
                getConfigError()
            )
        } else {

            // Without nwHelper, only an error is logged, and the loading indicator and the screen
            // stay as they are.
            logger!!.error(TAG, "nwHelper is null")

        }

    }

    private fun getConfigSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                if (logger != null) {
                    logger!!.info(TAG, response.toString())
                }
                Log.i(TAG, response.toString())
                // The loading indicator is hidden before validation, so any later failure path
                // shows its own toast or dialog.
                hideLoading()
                // optBoolean returns false for a missing key and optInt returns 0. For example,
                // {"status":true} passes, while {"error_code":0} fails.
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_get_config", "success", "success")
                    configuration = SplayConfig.parseInAppProduct(response)
                    // If parsing yields null, nothing further happens in this listener.
                    if (configuration != null) {
                        gameCurrency = configuration!!.gameCurrency

                        //check amount is valid
                        val paymentMethods = configuration!!.paymentMethods
                        Log.i(TAG, "test " + paymentMethods?.size)
                        if (paymentMethods != null) {
                            Log.i(TAG, "test-1")
                            var isValid = false
                            // Only the first method with a non-empty gpItems list is scanned,
                            // because of the break after its loop. With methods [empty, B, C],
                            // only B's items are compared with productId.
                            for (method in paymentMethods) {
                                Log.i(TAG, "test-2")
                                if (method.gpItems != null && method.gpItems!!.size > 0) {
                                    Log.i(TAG, "test-3")
                                    gpItemsTemp = method.gpItems!!
                                    isValid = false
                                    // If several items share productId, the last one becomes
                                    // selectedItem and productId is appended once per match.
                                    for (itemIAP in method.gpItems!!) {
                                        Log.i(TAG, "itemIAP.productId = " + itemIAP.productId)
                                        Log.i(TAG, "productId = $productId")
                                        if (TextUtils.equals(itemIAP.productId, productId)) {
                                            Log.i(TAG,"test-4")
                                            isValid = true
                                            selectedItem = itemIAP
                                            additionalSkuList.add(productId!!)
                                        }
                                    }
                                    break
                                }
                            }
                            // This branch is also reached when no method has any items, since
                            // isValid starts out false.
                            if (isValid == false) {
                                //close this page
                                Log.i(TAG, "isValid is false ")
                                Toast.makeText(
                                    mContext,
                                    mContext!!.resources.getString(R.string.recharge_error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                                (mContext as Activity).setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                                // closeOnError still broadcasts "wrong_config_or_invalid_item"
                                // after the activity has been asked to finish.
                                closeOnError("wrong_config_or_invalid_item")
                                return
                            }
                            // Product details are queried only when the client reports ready;
                            // otherwise no purchase flow starts from here.
                            if (billingClient!!.isReady) queryAvaliableProducts()
                        } else {
                            //cant get payment method
                            Toast.makeText(
                                mContext,
                                getString(R.string.recharge_error_message),
                                Toast.LENGTH_SHORT
                            ).show()
                            (mContext as Activity).setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else {
                    // The backend's own message becomes the error text in the broadcast.
                    val message = response.optString("message")
                    closeOnError(message)

                }
            }
        }
    }

    private fun getConfigError(): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                hideLoading()
                // The analytics label is the standardized cause message when one exists, and the
                // literal "connection_error" otherwise.
                if (error != null && error.cause != null && !TextUtils.isEmpty(error.cause!!.message))
                    AnalyticsHelper.sendEvent("api_get_config","connection_error", Utils.standardizeLog(error.cause!!.message).toString())
                else AnalyticsHelper.sendEvent("api_get_config","connection_error", "connection_error")
                closeOnError("get_config_error")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger!!.debug(
            TAG,
            "onActivityResult($requestCode,$resultCode,$data"
        );
        // Without mHelper, any activity result closes the screen with the setup error message.
        if (mHelper == null) {
            closeOnError("Problem setting up in-app billing:")
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!mHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            //Not handled by the iab utils.
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            logger!!.debug(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Disposes the legacy helper if there is one and ends the billing connection, so the service
     * binding does not outlive the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper!!.disposeWhenFinished();
            mHelper = null;
        }
        billingClient?.endConnection()
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("order_id")) {
                // If "order_id" is present but mapped to null, the !! throws.
                partnerInfo = args!!.getString("order_id")!!
            }
            if (args!!.containsKey("product_id")) {
                productId = args!!.getString("product_id")
            }
        }
    }

    private fun getPublicKey(): String? {
        var base64EncodedPublicKey: String = ""

        try {
            val ai = mContext.packageManager
                .getApplicationInfo(
                    mContext.packageName,
                    PackageManager.GET_META_DATA
                )
            val bundle = ai.metaData
            base64EncodedPublicKey = bundle.getString("ggkey")!!
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
            return base64EncodedPublicKey
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
            return base64EncodedPublicKey
        }
        if (!TextUtils.isEmpty(base64EncodedPublicKey)) {
            base64EncodedPublicKey = StringBuilder(base64EncodedPublicKey).reverse().toString()
        }
        return base64EncodedPublicKey
    }

    private fun onLogInAppSuccess(
        ingameAmount: String,
        gameCurrency: String
    ): Response.Listener<JSONObject> {
        // The success test is the same as in getConfigSuccess: status must be true and error_code
        // must be 0 or absent.
        return Response.Listener<JSONObject> { response ->
            logger!!.debug(TAG, response.toString())
            Log.i(TAG, "response.toString() = $response")
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode =
                    response.optInt("error_code")
                if (status && errorCode == 0) {
                    //post back the callback
                    AnalyticsHelper.sendEvent("api_log_iap", "success", "success")
                    // A null deserialization result throws here and is handled by the catch below
                    // as "error".
                    val result = SplayTransResult.deserialize(response)!!
                    // The success broadcast and finish happen only when the positive button is
                    // clicked. The broadcast carries the parcelled transaction result and the
                    // error key set to "success".
                    DialogManager.showPositiveDialog(
                        mContext,
                        mContext!!.resources.getString(R.string.congrats),
                        mContext!!.resources.getString(R.string.ggplay_payment_success),
                        DialogInterface.OnClickListener { dialog, which ->
                            val intent =
                                Intent("com.splay.purchase.finished")
                            val bundle = Bundle()
                            bundle.putParcelable(
                                "com.valraren.gamesdk.transaction.result",
                                result
                            )
                            bundle.putString(
                                "com.valraren.gamesdk.transaction.error",
                                "success"
                            )
                            intent.putExtras(bundle)
                            LocalBroadcastManager.getInstance(mContext!!)
                                .sendBroadcast(intent)
                            dialog.dismiss()
                            (mContext as Activity).finish()
                        })
                } else {
                    // A backend rejection finishes the activity and then broadcasts the backend
                    // message through closeOnError.
                    val message = response.optString("message")
                    Log.i(TAG, "message = $message")
                    (mContext as Activity).setResult(Activity.RESULT_OK)
                    (mContext as Activity).finish()
                    closeOnError(message)
                }
            } catch (exp: Exception) {
                closeOnError("error")
                if (!TextUtils.isEmpty(exp.message)) {
                    val errorMessage = Utils.standardizeLog(exp.message)!!
                    AnalyticsHelper.sendEvent(
                        "api_log_iap",
                        "error",
                        errorMessage
                    )
                }
                exp.printStackTrace()
            }
        }
    }

    /**
     * The result code is RESULT_OK on every path, success or failure, so receivers can tell the
     * outcome only from the "com.valraren.gamesdk.transaction.error" extra, which is "success"
     * only on the success path. This method requires mContext to be a non-null Activity.
     */
    private fun closeOnError(message: String) {
        val intent = Intent("com.splay.purchase.finished")
        val bundle = Bundle()
        bundle.putString("com.valraren.gamesdk.transaction.error", message)
        intent.putExtras(bundle)
        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
        Log.i(TAG, "++++++++")
        Toast.makeText(
            mContext, mContext!!.resources
                .getString(R.string.recharge_error_message), Toast.LENGTH_SHORT
        ).show()
        (mContext as Activity).setResult(Activity.RESULT_OK)
        (mContext as Activity).finish()
        Log.i(TAG, "---------")
    }

    companion object {
        private val TAG = InApp1PurchaseFragment::class.java.simpleName
    }
}
