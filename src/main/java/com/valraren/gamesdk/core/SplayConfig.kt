/*
 * Turns server JSON into the SDK's configuration, held in one shared SplayConfig instance that
 * both companion functions mutate and return. parseConfiguration reads optional top-level keys,
 * first unwrapping a "data" object if there is one. It fills in login methods, the game currency
 * and a nested tree of payment methods, options and amounts, and writes the terms and privacy URLs
 * straight to SplayPrefHelper. parseInAppProduct parses in-app products and attaches that list to
 * every payment method already present, so it only has an effect after parseConfiguration has set
 * paymentMethods. Because the instance is reused, keys missing from a later response leave earlier
 * values in place.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.InAppPurchaseItem
import com.valraren.gamesdk.models.SplayGameCurrency
import com.valraren.gamesdk.models.SplayPaymentAmount
import com.valraren.gamesdk.models.SplayPaymentMethod
import com.valraren.gamesdk.models.SplayPaymentOption

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every caller of the parse functions gets back the same companion instance, so a change made
 * through one returned reference is seen by all holders.
 */
class SplayConfig {

    var serviceId: Long = 0
    var clientIp: String = ""
    var loginMethods: ArrayList<String>? = null
    var gameCurrency: SplayGameCurrency? = null
    var paymentMethods: List<SplayPaymentMethod>? = null
    var isShowLog: Boolean = false

    companion object {
        private val TAG = SplayConfig::class.java.simpleName
        /**
         * Single instance returned by both parse functions; each call updates it in place instead
         * of building a new config.
         */
        private val config: SplayConfig = SplayConfig()

        fun parseConfiguration(json: JSONObject, context: Context): SplayConfig {
            var configJson = json
            try {
                // If "data" exists but is not an object, getJSONObject throws and the catch below
                // returns the config with no field updated.
                if (configJson.has("data")) {
                    configJson = configJson.getJSONObject("data")
                }

                if (configJson.has("showLog")) {
                    config.isShowLog = configJson.getBoolean("showLog")
                }
                if (configJson.has("serviceId")) {
                    config.serviceId = configJson.getLong("serviceId")
                }
                if (configJson.has("ip_client")) {
                    config.clientIp = configJson.getString("ip_client")
                }
                // parse login methods
                if (configJson.has("loginMethods")) {
                    val jsonLoginMethods: JSONArray = configJson.getJSONArray("loginMethods")
                    var loginMethods = ArrayList<String>()
                    val numLoginMethods = jsonLoginMethods.length()
                    // The length check is needed because a do-while runs its body at least once;
                    // without it, an empty array would make getString(0) throw.
                    if (numLoginMethods > 0) {
                        var i = 0
                        do {
                            loginMethods.add(jsonLoginMethods.getString(i++))
                        } while (i < numLoginMethods)
                    }
                    // The list is assigned only after the whole array has been read, so a bad
                    // element leaves the previous login methods in place; an empty array yields an
                    // empty list.
                    config.loginMethods = loginMethods
                }

                if (configJson.has("gameCurrency")) {
                    val splayGameCurrency =
                        SplayGameCurrency()
                    val jsonGameCurrency = configJson.getJSONObject("gameCurrency")
                    // optString gives an empty string for a missing key, so a gameCurrency object
                    // with only one of its fields still produces a currency.
                    splayGameCurrency.data = jsonGameCurrency.optString("data")
                    splayGameCurrency.type = jsonGameCurrency.optString("type")
                    config.gameCurrency = splayGameCurrency
                }
                if (configJson.has("term_info")) {
                    val jsonTermInfo = configJson.getJSONObject("term_info")
                    val privacyUrlVi = jsonTermInfo.optString("privacy_url_vi")
                    val privacyUrlEn = jsonTermInfo.optString("privacy_url_en")
                    val tosUrlVi = jsonTermInfo.optString("tos_url_vi")
                    val tosUrlEn = jsonTermInfo.optString("tos_url_en")
                    // These URLs are kept only in preferences and are never set on the config
                    // object.
                    val prefHelper = SplayPrefHelper.getInstance(context)!!
                    prefHelper.setPrivacy_url_vi(privacyUrlVi)
                    prefHelper.setPrivacy_url_en(privacyUrlEn)
                    prefHelper.setTos_url_vi(tosUrlVi)
                    prefHelper.setTos_url_en(tosUrlEn)
                }

                if (configJson.has("paymentMethods")) {
                    val jsonPaymentMethods = configJson.getJSONArray("paymentMethods")
                    val lstPaymentMethods = ArrayList<SplayPaymentMethod>()
                    val numPaymentMethods = jsonPaymentMethods.length()
                    if (numPaymentMethods > 0) {
                        var i = 0
                        do {
                            // i++ reads the current index and then advances, so the loop test
                            // compares against the number of elements already read.
                            val jsonPaymentMethod = jsonPaymentMethods.getJSONObject(i++)
                            val paymentMethod = SplayPaymentMethod()
                            paymentMethod.name = jsonPaymentMethod.optString("method")
                            if (jsonPaymentMethod.has("notice")) {
                                paymentMethod.notice = jsonPaymentMethod.getString("notice")
                            }

                            // parse payment option
                            var lstPaymentOptions: ArrayList<SplayPaymentOption>?
                            if (jsonPaymentMethod.has("options")) {
                                // A method without "options" leaves paymentOptions unset, while an
                                // empty "options" array gives an empty list.
                                val jsonPaymentOptions = jsonPaymentMethod.getJSONArray("options")
                                lstPaymentOptions = ArrayList()
                                val numPaymentOptions = jsonPaymentOptions.length()
                                if (numPaymentOptions > 0) {
                                    var j = 0
                                    do {
                                        var paymentOption: SplayPaymentOption
                                        val jsonPaymentOption: JSONObject
                                        paymentOption = SplayPaymentOption()
                                        jsonPaymentOption = jsonPaymentOptions.getJSONObject(j++)
                                        // An option without an "amounts" array gets an empty list.
                                        val jsonPaymentAmounts = jsonPaymentOption.optJSONArray("amounts")
                                        val lstPaymentAmounts = ArrayList<SplayPaymentAmount>()
                                        // optJSONArray returns null when "amounts" is missing or
                                        // is not an array, which becomes a count of zero and skips
                                        // the loop.
                                        val numPaymentAmounts = jsonPaymentAmounts?.length() ?: 0

                                        if (numPaymentAmounts > 0) {
                                            var k = 0
                                            do {
                                                val jsonPaymentAmount = jsonPaymentAmounts.getJSONObject(k++)
                                                val paymentAmount = SplayPaymentAmount()
                                                // optDouble returns NaN for a missing or non-numeric
                                                // value, so such an amount is stored as NaN instead
                                                // of stopping the parse.
                                                paymentAmount.amount = jsonPaymentAmount.optDouble("amount")
                                                paymentAmount.gameCurrencyAmount = jsonPaymentAmount.optDouble("gameCurrency")
                                                if (jsonPaymentAmount.has("promotion")) {
                                                    // getDouble throws JSONException if "promotion" is
                                                    // present but not numeric, which stops the rest of
                                                    // the parse.
                                                    paymentAmount.promotion = jsonPaymentAmount.getDouble("promotion")
                                                }
                                                lstPaymentAmounts.add(paymentAmount)
                                            } while (k < numPaymentAmounts)
                                        }
                                        paymentOption.amounts = lstPaymentAmounts
                                        val currency = ""
                                        if (TextUtils.isEmpty(currency)) {
                                            // The option's currency is taken from its own
                                            // "currency" field and is an empty string when that
                                            // field is missing.
                                            paymentOption.currency = jsonPaymentOption.optString("currency")
                                        } else {
                                            paymentOption.currency = currency
                                        }
                                        lstPaymentOptions.add(paymentOption)
                                    } while (j < numPaymentOptions)
                                }
                                paymentMethod.paymentOptions = lstPaymentOptions
                            }
                            lstPaymentMethods.add(paymentMethod)
                        } while (i < numPaymentMethods)
                    }
                    // As with login methods, the old payment methods are replaced only after every
                    // method has been parsed without error.
                    config.paymentMethods = lstPaymentMethods
                }
            } catch (e: JSONException) {
                // A failure partway through leaves the fields set before it updated and every
                // later field at its previous value.
                Log.e(TAG, "#parseConfiguration " + e.message)
            }

            return config
        }

        fun parseInAppProduct(json: JSONObject): SplayConfig {
            val lstIAP = ArrayList<InAppPurchaseItem>()
            try {
                // Here "data" must be an array of products; any other type throws and is caught
                // below, leaving the product list empty.
                if (json.has("data")) {
                    // in app product
                    val iaps = json.getJSONArray("data")
                    var i = 0
                    val numIAPItems = iaps.length()
                    if (numIAPItems > 0) {
                        do {
                            val iap = iaps.getJSONObject(i++)
                            val inAppProductItem = InAppPurchaseItem()
                            inAppProductItem.productId = iap.optString("productid")
                            inAppProductItem.price = iap.optString("price")
                            inAppProductItem.gameCurrencyAmount = iap.optDouble("gameCurrency")
                            if (iap.has("promotion")) {
                                inAppProductItem.promotion = iap.getDouble("promotion")
                            }
                            lstIAP.add(inAppProductItem)
                        } while (i < numIAPItems)
                    }
                }
            } catch (e: Exception) {
                // Exception is caught broadly, so products parsed before a bad element are kept
                // and still attached below.
                Log.e(TAG, "#parseInAppProduct " + e.message)
            }

            // Without payment methods from an earlier parseConfiguration call, the parsed products
            // are discarded and the config is returned as it is.
            var lstPaymentMethods: List<SplayPaymentMethod>? = config.paymentMethods ?: return config
            if (lstPaymentMethods!!.isEmpty()) {
                return config
            }

            for (paymentMethod in lstPaymentMethods) {
                // Every method receives the same list object, so a change made through one
                // method's gpItems is visible through all of them.
                paymentMethod.gpItems = lstIAP
            }
            // This reassigns the same list that was just read, so paymentMethods changes only by
            // the gpItems set above.
            config.paymentMethods = lstPaymentMethods

            return config
        }
    }
}
