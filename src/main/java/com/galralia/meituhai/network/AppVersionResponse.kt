/*
 * Models an app version check reply. Each SerializedName binds a property to its JSON key, such as
 * UpdateStatus to updateStatus. Every field except code has a zero or empty constructor default.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
    @SerializedName("code")
    val code: Int,

    @SerializedName("UpdateStatus")
    val updateStatus: Int = 0,

    @SerializedName("VersionCode")
    val versionCode: Int = 0,

    @SerializedName("DownloadUrl")
    val downloadUrl: String = "",

    @SerializedName("VersionName")
    val versionName: String = "",

    @SerializedName("ApkSize")
    val apkSize: Long = 0L,

    @SerializedName("ApkMd5")
    val apkMd5: String = "",

    @SerializedName("ModifyContent")
    val modifyContent: String = ""
)
