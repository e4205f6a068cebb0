/*
 * A string callback that passes each message to the store as an I/O failure report.
 */
package com.ixvilia.jinzhuan.storage.logging

internal class WeakNetworkLogStoreWriter(
    private val store: WeakNetworkLogStore
) : (String) -> Unit {
    override fun invoke(message: String) {
        store.reportIoFailure(message)
    }
}
