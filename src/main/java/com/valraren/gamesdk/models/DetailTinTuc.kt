package com.valraren.gamesdk.models

/**
 * The body of one news or event entry from spa/content/newsdetail. Times are epoch seconds.
 */
class DetailTinTuc(
    val title: String,
    val content: String,
    val publishDateInt: Long,
    val isEvent: Boolean,
    val mEventEndDateInt: Long
)
