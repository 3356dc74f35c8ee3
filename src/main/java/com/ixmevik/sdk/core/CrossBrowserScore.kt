/*
 * Cross-browser result: a hardware hash, its confidence, and which signals proved stable or
 * unstable.
 */
package com.ixmevik.sdk.core

data class CrossBrowserScore(
    val hardwareHash: String,
    val confidence: Double,
    val stableSignals: List<String>,
    val unstableSignals: List<String>,
)
