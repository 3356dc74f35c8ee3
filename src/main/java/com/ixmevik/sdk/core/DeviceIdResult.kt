/*
 * Carries the outcome of one identification run: the derived ID and confidence, signal sets and
 * checks, timing, errors, and the optional attestation and persistent ID.
 */
package com.ixmevik.sdk.core

data class DeviceIdResult(
    val id: String,
    val confidence: Double,
    val stableSignals: List<String>,
    val unstableSignals: List<String>,
    val consistency: ConsistencyResult,
    val incognito: IncognitoResult,
    val automation: AutomationResult,
    val collectionTimeMs: Double,
    val version: String,
    val signals: Map<String, SignalResult>,
    val errors: List<FingerprintError> = emptyList(),
    val attestation: AttestationResult? = null,
    val persistentId: PersistentIdResult? = null,
)
