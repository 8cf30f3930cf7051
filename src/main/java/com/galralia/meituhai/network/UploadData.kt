package com.galralia.meituhai.network

/** 上传后的图片地址 */
data class UploadData(
    val url: String = ""
)
