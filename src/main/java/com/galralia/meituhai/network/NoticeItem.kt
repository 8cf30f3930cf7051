/*
 * Holds one notice parsed from JSON, mapping its snake_case keys onto camelCase properties.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/**
 * Only noticeId has no default, so constructing it in Kotlin requires an id.
 */
data class NoticeItem(
    @SerializedName("notice_id") val noticeId: Long,
    @SerializedName("notice_title") val noticeTitle: String = "",
    @SerializedName("notice_content") val noticeContent: String = "",
    @SerializedName("notice_type") val noticeType: String = "",
    val status: String = ""
)
