/*
 * Holds one banner entry: a required id plus three string fields that default to empty.
 */
package com.galralia.meituhai.network

data class BannerItem(
    val id: String,
    val avatar: String = "",
    val poster: String = "",
    val type: String = ""
)
