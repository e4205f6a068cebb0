/*
 * Pairs an error code with its count; SessionEndRecord carries a list of these.
 */
package com.ixvilia.jinzhuan.storage.logging

data class ErrorCountRecord(
    val code: WeakNetworkLogErrorCode,
    val count: Long,
)
