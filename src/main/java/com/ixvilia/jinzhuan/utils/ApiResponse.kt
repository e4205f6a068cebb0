/*
 * Generic response envelope pairing a status code and message with an optional payload.
 */
package com.ixvilia.jinzhuan.utils

data class ApiResponse<T>(
    val code: Int,
    val msg: String,
    val data: T?
)
