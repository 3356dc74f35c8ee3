/*
 * Records one signal's outcome. value, errorMessage and sentinel default to null, and the other
 * fields are required.
 */
package com.ixmevik.sdk.core

data class SignalResult(
    val value: Any? = null,
    val hash: String,
    val confidence: SignalConfidence,
    val binding: SignalBinding,
    val timeMs: Double,
    val errorMessage: String? = null,
    val sentinel: SignalSentinel? = null,
)
