/*
 * Settings for a run: tiers, timeout, debug flag, excluded names and optional bindings.
 */
package com.ixmevik.sdk.core

data class FingerprintOptions(
    val tiers: List<Int> = listOf(1),
    val timeoutMs: Long = 5000,
    val debug: Boolean = false,
    val exclude: Set<String> = emptySet(),
    val bindings: Set<SignalBinding>? = null,
)
