/*
 * Carries an error category, the throwable's simple class name and an optional destination port.
 */
package com.ixvilia.jinzhuan.network

data class PacketEngineDiagnosticError(
    val kind: PacketEngineErrorKind,
    val cause: String,
    val destinationPort: Int? = null
)
