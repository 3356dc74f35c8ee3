/*
 * Records one collection failure: its kind, an optional component name and a message.
 */
package com.ixmevik.sdk.core

data class FingerprintError(
    val type: ErrorType,
    val component: String? = null,
    val message: String,
) {
    enum class ErrorType {
        COLLECTOR_THREW,
        COLLECTOR_TIMEOUT,
        FATAL,
    }
}
