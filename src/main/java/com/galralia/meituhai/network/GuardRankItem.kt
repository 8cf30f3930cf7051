/*
 * One guard rank row, with user_id and diamond_num read from snake_case JSON keys.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class GuardRankItem(
    val rank: Int = 0,
    @SerializedName("user_id") val userId: String = "",
    val name: String = "",
    val avatar: String = "",
    @SerializedName("diamond_num") val diamondNum: Int = 0,
    val level: Int = 0
)
