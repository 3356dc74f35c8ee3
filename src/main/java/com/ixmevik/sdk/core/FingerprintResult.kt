/*
 * Immutable bundle built by Fusion.fuse that holds the composite and hardware fingerprints, the
 * timing, per-signal results and four analyses, with errors defaulting to empty and attestation
 * and persistentId nullable.
 */
package com.ixmevik.sdk.core

data class FingerprintResult(
    val fingerprint: String,
    val hardwareFingerprint: String,
    val version: String,
    val collectionTimeMs: Double,
    val signals: Map<String, SignalResult>,
    val consistency: ConsistencyResult,
    val crossBrowser: CrossBrowserScore,
    val incognito: IncognitoResult,
    val automation: AutomationResult,
    val errors: List<FingerprintError> = emptyList(),
    val attestation: AttestationResult? = null,
    val persistentId: PersistentIdResult? = null
)
