/*
 * Turns JSON responses into lists of news items, events, banners, leaderboard rows and servers,
 * and stores SDK settings in shared preferences. Each parser reads an array or object under the
 * "data" key and builds model objects one entry at a time. It catches any exception, logs it and
 * returns what it has built so far, so callers get a partial or empty list rather than an error.
 * The methods share no state and can be called in any order.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.util.Log

import com.valraren.gamesdk.models.BXH
import com.valraren.gamesdk.models.BXHBangHoi
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.models.DetailTinTuc
import com.valraren.gamesdk.models.Server
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no instance members; all parsing lives in the companion object and is called through the
 * class name.
 */
class SplayHelper {
    companion object {
        // Resolves to the companion object's class, so the tag is "Companion"
        private val TAG: String = SplayHelper.javaClass.simpleName
        /**
         * Every parser looks up its payload under this key in the top-level response object.
         */
        private val KEY_DATA = "data"
        private val mListTintuc: List<Tintuc>? = null

        /**
         * Keeps entries whose "isEvent" is false. It stops at the first entry with a missing or
         * mistyped field, so everything from that entry on is lost.
         */
        fun parseJsonObjectTinTuc(jsonObject: JSONObject): ArrayList<Tintuc> {
            Log.i(TAG, "parseJsonObjectTinTuc")
            val listTinTuc = ArrayList<Tintuc>()
            try {
                val jsonArrayData: JSONArray = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until jsonArrayData.length()) {
                    // The cap counts array positions, not kept items. With 15 entries of which 5
                    // are events, only 10 news items come back, and a news item at index 15 or
                    // later is never read.
                    if (i >= 15)
                        break
                    val item: JSONObject = jsonArrayData.getJSONObject(i)
                    // A missing or non-boolean "isEvent" throws here, which ends the loop for all
                    // later entries too.
                    val isEvent = item.getBoolean("isEvent")
                    if (!isEvent) {
                        val id = item.getInt("id")
                        val title = item.getString("title")
                        val publishDate = item.getString("publishDate")
                        val urlImage = item.getString("imageUrl")
                        val publishDateInt = item.getLong("publishDateInt")
                        val eventEndDate = item.getLong("eventEndTimeInt")
                        listTinTuc.add(
                            Tintuc(
                                id,
                                title,
                                publishDate,
                                urlImage,
                                publishDateInt,
                                eventEndDate
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // The list is not cleared, so entries added before the failure are still returned.
                Log.e(TAG, "parseJsonObjectTinTuc#JSONException: " + e.message)
            }

            Log.i(TAG, "listTinTuc = " + listTinTuc.size)
            return listTinTuc
        }

        /**
         * Mirrors parseJsonObjectTinTuc with the filter inverted, keeping only entries whose
         * "isEvent" is true. The same 15-position cap applies, so news entries in the first 15
         * positions reduce how many events can be returned.
         */
        fun parseJsonObjectSukien(jsonObject: JSONObject): ArrayList<Tintuc> {
            Log.i(TAG, "parseJsonObjectTinTuc")
            val listTinTuc = ArrayList<Tintuc>()
            try {
                val jsonArrayData: JSONArray = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until jsonArrayData.length()) {
                    if (i >= 15)
                        break
                    val item: JSONObject = jsonArrayData.getJSONObject(i)
                    val isEvent = item.getBoolean("isEvent")
                    if (isEvent) {
                        val id = item.getInt("id")
                        val title = item.getString("title")
                        val publishDate = item.getString("publishDate")
                        val urlImage = item.getString("imageUrl")
                        val publishDateInt = item.getLong("publishDateInt")
                        val eventEndDate = item.getLong("eventEndTimeInt")
                        listTinTuc.add(
                            Tintuc(
                                id,
                                title,
                                publishDate,
                                urlImage,
                                publishDateInt,
                                eventEndDate
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectSukien#JSONException: " + e.message)
            }

            Log.i(TAG, "listTinTuc = " + listTinTuc.size)
            return listTinTuc
        }

        /**
         * Reads one object under "data" rather than an array, so the result has either zero or one
         * element.
         */
        fun parseJsonObjectDetailTinTuc(jsonObject: JSONObject): ArrayList<DetailTinTuc> {
            Log.i(TAG, "parseJsonObjectDetailTinTuc")
            val listDetail = ArrayList<DetailTinTuc>()
            try {
                // All five fields must be present and well typed. The add comes last, so one
                // failed read leaves the list empty.
                val item: JSONObject = jsonObject.getJSONObject("data")
                Log.i("devlog", "item = " + item.length())
                val content = item.getString("detail")
                Log.i("devlog", "Content = " + content)
                val title = item.getString("title")
                Log.i("devlog", "Title = " + title)
                val publishDate = item.getLong("publishDateInt")
                Log.i("devlog", "PublishDate = " + publishDate)
                val isEvent = item.getBoolean("isEvent")
                Log.i("devlog", "isEvent = " + isEvent)
                val endDate = item.getLong("eventEndTimeInt")
                Log.i("devlog", "EventEndDate = " + endDate)
                listDetail.add(DetailTinTuc(title, content, publishDate, isEvent, endDate))


            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectDetailTinTuc#JSONException: " + e.message)
            }

            Log.i("devlog", "listDetail = " + listDetail.size)
            return listDetail
        }

        /**
         * Keeps banners whose "locus" is 1, 2 or 3 and skips all others. Every entry, kept or not,
         * must carry an integer "locus", or the loop stops at that entry.
         */
        fun parseJsonObjectListUrlThongBao(jsonObject: JSONObject): ArrayList<Banner> {
            Log.i(TAG, "parseJsonObjectListUrlThongBao")
            val listUrl = ArrayList<Banner>()
            try {
                val jsonArrayData: JSONArray = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until jsonArrayData.length()) {
                    val item: JSONObject = jsonArrayData.getJSONObject(i)
                    val position = item.getInt("locus")
                    if (position == 1 || position == 2 || position == 3){
                        val id = item.getInt("id")
                        val imageUrl = item.getString("imageUrl")
                        val linkUrl = item.getString("linkUrl")
                        // Start and end times are optional. A missing key leaves the value at 0,
                        // so a banner with neither key becomes Banner(id, imageUrl, linkUrl, 0,
                        // 0).
                        var startDateTime: Long = 0
                        if( item.has("startDateInt")){
                            startDateTime = item.getLong("startDateInt")
                        }
                        var endDateTime: Long = 0
                        if( item.has("endDateInt")){
                            endDateTime = item.getLong("endDateInt")
                        }
                        // Entries are appended in array order with no de-duplication. Two entries
                        // with the same id both appear.
                        listUrl.add(Banner(id, imageUrl, linkUrl, startDateTime, endDateTime))
                    }
                }


            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectListUrlThongBao#JSONException: " + e.message)
            }

            Log.i("devlog", "listUrl = " + listUrl.size)
            return listUrl
        }

        /**
         * Same as parseJsonObjectListUrlThongBao, but keeps only entries whose "locus" equals
         * showLocus exactly.
         */
        fun parseJsonObjectListUrlShowImage(showLocus: Int, jsonObject: JSONObject): ArrayList<Banner> {
            Log.i(TAG, "parseJsonObjectListUrlThongBao")
            val listUrl = ArrayList<Banner>()
            try {
                val jsonArrayData: JSONArray = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until jsonArrayData.length()) {
                    val item: JSONObject = jsonArrayData.getJSONObject(i)
                    val position = item.getInt("locus")
                    // Unlike the other banner parser, this one has no fixed set of positions.
                    // Passing 2 returns only banners whose locus is 2.
                    if (position == showLocus){
                        val id = item.getInt("id")
                        val imageUrl = item.getString("imageUrl")
                        val linkUrl = item.getString("linkUrl")
                        var startDateTime: Long = 0
                        if( item.has("startDateInt")){
                            startDateTime = item.getLong("startDateInt")
                        }
                        var endDateTime: Long = 0
                        if( item.has("endDateInt")){
                            endDateTime = item.getLong("endDateInt")
                        }
                        listUrl.add(Banner(id, imageUrl, linkUrl, startDateTime, endDateTime))
                    }
                }


            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectListUrlShowImage#JSONException: " + e.message)
            }

            Log.i("devlog", "listUrl = " + listUrl.size)
            return listUrl
        }

        /**
         * Reads at most the first 10 array entries and keeps them in array order. The "position"
         * value is copied from the JSON and is not used for sorting.
         */
        fun parseJsonObjectBXH(jsonObject: JSONObject): ArrayList<BXH> {
            Log.i(TAG, "parseJsonObjectBXH")
            val listBXH = ArrayList<BXH>()
            try {
                val jsonArrayData: JSONArray = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until jsonArrayData.length()){
                    // With 25 entries, indexes 0 to 9 are parsed and the rest are never read, even
                    // if they are well formed.
                    if( i >= 10 ) break
                    val item: JSONObject = jsonArrayData.getJSONObject(i)
                    val position = item.getInt("position")
                    val serverName = item.getString("serverName")
                    val roleName = item.getString("roleName")
                    val power = item.getLong("power")
                    val level = item.getInt("level")
                    val vip = item.getInt("vip")
                    listBXH.add(BXH(position, serverName, roleName, power, level, vip))

                }
            }catch (e: Exception){
                Log.e(TAG, "parseJsonObjectBXH#JSONException: " + e.message)
            }
            Log.i(TAG, "listTinTuc = " + listBXH.size)
            return listBXH
        }

        /**
         * Uses the same 10-entry cap as parseJsonObjectBXH, but each row reads "name" and "ceo" in
         * place of "roleName" and "vip".
         */
        fun parseJsonObjectBXHBangHoi(jsonObject: JSONObject): ArrayList<BXHBangHoi> {
            Log.i(TAG, "parseJsonObjectBXHBangHoi")
            val listBXH = ArrayList<BXHBangHoi>()
            try {
                val jsonArrayData: JSONArray = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until jsonArrayData.length()){
                    if( i >= 10 ) break
                    val item: JSONObject = jsonArrayData.getJSONObject(i)
                    val position = item.getInt("position")
                    val serverName = item.getString("serverName")
                    // The JSON key "name" becomes the union name, and "ceo" below becomes the
                    // union chief.
                    val unionName = item.getString("name")
                    val power = item.getLong("power")
                    val level = item.getInt("level")
                    val unionChief = item.getString("ceo")
                    listBXH.add( BXHBangHoi(position, serverName, unionName, power, level, unionChief))

                }
            }catch (e: Exception){
                Log.e(TAG, "parseJsonObjectBXHBangHoi#JSONException: " + e.message)
            }
            Log.i(TAG, "listTinTuc = " + listBXH.size)
            return listBXH
        }

        /**
         * Returns at least one element, because the fixed entry is added before parsing starts and
         * survives any failure.
         */
        fun parseJsonObjectBXHServer(jsonObject: JSONObject): ArrayList<Server> {
            Log.i(TAG, "parseJsonObjectBXHServer")
            val listServer = ArrayList<Server>()
            // Index 0 always holds this entry with id 0. Parsed servers start at index 1, so a
            // two-server response gives a list of size 3.
            listServer.add( Server(0, "Tất cả server"))
            try {
                val jsonArrayData: JSONArray = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until jsonArrayData.length()){
                    val item: JSONObject = jsonArrayData.getJSONObject(i)
                    val serverID = item.getInt("serverId")
                    val serverName = item.getString("serverName")
                    listServer.add( Server(serverID, serverName))
                }
            }catch (e: Exception){
                Log.e(TAG, "parseJsonObjectBXHServer#JSONException: " + e.message)
            }
            Log.i(TAG, "listServer = " + listServer.size)
            return listServer
        }

        /**
         * Returns the "sdkStatus" flag and copies the remaining config fields into shared
         * preferences as a side effect.
         */
        fun parseJsonGetConfig( context: Context , jsonObject: JSONObject): Boolean {
            Log.i(TAG,"parseJsonObjectBXHServer")
            // Defaults to true, so a response without "data" or without "sdkStatus" still reports
            // true.
            var status: Boolean  = true
            try {
                val data: JSONObject= jsonObject.getJSONObject(KEY_DATA)
                // The status is read before any write. If "sdkStatus" is false but "sdkReviewUrl"
                // is missing, the method returns false and nothing is stored.
                status = data.getBoolean("sdkStatus")
                val sdkReviewUrlConfig: String = data.getString("sdkReviewUrl")
                // Writes happen one by one in this order. A failure partway keeps the earlier
                // values and leaves the later keys holding whatever was stored before.
                SharedPrefHelper.writeString(context,"sdkReviewUrl",sdkReviewUrlConfig)
                Log.i(TAG,"sdkReviewUrl = "+ sdkReviewUrlConfig)
                val websiteUrlConfig: String = data.getString("websiteUrl")
                SharedPrefHelper.writeString(context,"websiteUrl",websiteUrlConfig)
                Log.i(TAG,"websiteUrl = "+websiteUrlConfig)
                val fanpageUrlConfig : String =data.getString("fanpageUrl")
                SharedPrefHelper.writeString(context,"fanpageUrl",fanpageUrlConfig)
                Log.i(TAG,"fanpageUrl = "+fanpageUrlConfig)
                val groupUrlConfig: String = data.getString("groupUrl")
                SharedPrefHelper.writeString(context,"groupUrl",groupUrlConfig)
                Log.i(TAG,"groupUrl = "+groupUrlConfig)
                val messagerUrlConfig: String = data.getString("messagerUrl")
                SharedPrefHelper.writeString(context,"messagerUrl",messagerUrlConfig)
                Log.i(TAG,"messagerUrl = "+messagerUrlConfig)
                val mobileConfig: String = data.getString("mobile")
                SharedPrefHelper.writeString(context,"mobile",mobileConfig)
                Log.i(TAG,"mobile = "+mobileConfig)

                // From here on the fields are booleans and are stored with writeBoolean. A string
                // value in the JSON would stop parsing at that key.
                val hasRankingConfig: Boolean = data.getBoolean("hasRanking")
                SharedPrefHelper.writeBoolean(context,"hasRanking",hasRankingConfig)

                val rankGroupConfig: Boolean = data.getBoolean("rankGroup")
                SharedPrefHelper.writeBoolean(context,"rankGroup",rankGroupConfig)

                val rankPowerConfig: Boolean = data.getBoolean("rankPower")
                SharedPrefHelper.writeBoolean(context,"rankPower",rankPowerConfig)
                val rankLevelConfig : Boolean= data.getBoolean("rankLevel")
                SharedPrefHelper.writeBoolean(context,"rankLevel",rankLevelConfig)

            }catch (e: Exception){
                Log.e(TAG,"parseJsonGetConfig#JSONException: "+e.message)
            }

            // On an exception this still returns the status read so far: the default true if the
            // failure came before "sdkStatus", otherwise the parsed value.
            return status
        }
    }
}
