package com.galralia.meituhai.network

/** 图片上传响应 */
data class UploadResponse(
    val code: Int,
    val msg: String? = null,
    val data: UploadData? = null
)
