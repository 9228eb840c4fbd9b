package com.valraren.gamesdk.models

/**
 * A news or event entry of spa/content/news. Times are epoch seconds.
 */
class Tintuc(
    val mId: Int,
    val mName: String,
    val mPublishDate: String,
    val mUrlImage: String,
    val publishDateInt: Long,
    val mEventEndDateInt: Long
)
