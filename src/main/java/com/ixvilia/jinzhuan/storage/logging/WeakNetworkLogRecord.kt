/*
 * Declares the closed base type for records written to the weak-network log.
 */
package com.ixvilia.jinzhuan.storage.logging

sealed class WeakNetworkLogRecord
