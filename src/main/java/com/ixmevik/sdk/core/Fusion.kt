/*
 * Combines per-signal results into the final result objects. computeCrossBrowserScore walks the
 * hardware signal list to build a hardware hash and a stable-signal ratio. fuse hashes the
 * composite list into the main fingerprint and attaches that score, while fuseDeviceId builds a
 * DeviceIdResult from the score alone. Missing analyses are filled from the private default
 * builders, and each public method catches any Throwable and returns a fallback built from those
 * defaults instead of throwing.
 */
package com.ixmevik.sdk.core

object Fusion {

    /**
     * Fallback score with zero confidence and every hardware signal unstable. Its hash covers the
     * sentinel once, while an all-absent run of computeCrossBrowserScore joins the sentinel once
     * per hardware signal, so the two hashes differ whenever that list has more than one entry.
     */
    private fun defaultCrossBrowser() = CrossBrowserScore(
        hardwareHash = Hash.hash64(Constants.ABSENT_HASH),
        confidence = 0.0,
        stableSignals = emptyList(),
        unstableSignals = SignalOrder.HARDWARE.toList()
    )

    /**
     * Neutral default (score 1.0, LOW likelihood) used when the caller supplies no consistency
     * analysis; the incognito and automation defaults follow the same shape.
     */
    private fun defaultConsistency() = ConsistencyResult(
        1.0, emptyList(), ConsistencyResult.SpoofLikelihood.LOW
    )

    private fun defaultIncognito() = IncognitoResult(
        1.0, emptyList(), IncognitoResult.IncognitoLikelihood.LOW
    )

    private fun defaultAutomation() = AutomationResult(
        1.0, emptyList(), AutomationResult.AutomationLikelihood.LOW
    )

    /**
     * Compute the cross-browser confidence score.
     */
    fun computeCrossBrowserScore(signals: Map<String, SignalResult>): CrossBrowserScore {
        return try {
            val stable = mutableListOf<String>()
            val unstable = mutableListOf<String>()
            val subHashes = mutableListOf<String?>()

            // The order of SignalOrder.HARDWARE fixes each sub-hash's position, so reordering or
            // inserting entries changes every hardware hash.
            for (sig in SignalOrder.HARDWARE) {
                try {
                    val result = signals[sig]
                    // Missing, ABSENT and STABILIZED signals contribute only the sentinel, so
                    // their real hash never affects the hardware hash; DEGRADED signals count as
                    // unstable but still feed in their hash.
                    if (result == null || result.confidence == SignalConfidence.ABSENT ||
                        result.confidence == SignalConfidence.STABILIZED
                    ) {
                        unstable.add(sig)
                        subHashes.add(Constants.ABSENT_HASH)
                    } else if (result.confidence == SignalConfidence.DEGRADED) {
                        unstable.add(sig)
                        subHashes.add(result.hash)
                    } else {
                        // Stable signal -- use hash directly
                        stable.add(sig)
                        subHashes.add(result.hash)
                    }
                } catch (_: Throwable) {
                    // A failure on one signal records it as absent and the loop moves on to the
                    // next.
                    unstable.add(sig); subHashes.add(Constants.ABSENT_HASH)
                }
            }

            val hwHash = Hash.hash64(subHashes.joinToString(Constants.HASH_DELIMITER))
            val total = SignalOrder.HARDWARE.size
            // Confidence is the stable share rounded to two places: for example, 4 stable of 6
            // gives 0.6667, and rint(66.67) = 67, so the result is 0.67. rint rounds halves to
            // even, so 12.5 becomes 12. An empty list yields 0.0 instead of dividing by zero.
            val conf = if (total > 0) {
                val raw = stable.size.toDouble() / total.toDouble()
                Math.rint(raw * 100) / 100
            } else 0.0

            CrossBrowserScore(hardwareHash = hwHash, confidence = conf, stableSignals = stable, unstableSignals = unstable)
        } catch (_: Throwable) {
            defaultCrossBrowser()
        }
    }

    /**
     * Fuse all signal results into a final FingerprintResult.
     */
    fun fuse(
        signals: Map<String, SignalResult>,
        collectionTimeMs: Double = 0.0,
        debug: Boolean = false,
        consistency: ConsistencyResult? = null,
        crossBrowser: CrossBrowserScore? = null,
        incognito: IncognitoResult? = null,
        automation: AutomationResult? = null,
        attestation: AttestationResult? = null,
        persistentId: PersistentIdResult? = null,
        errors: List<FingerprintError> = emptyList()
    ): FingerprintResult {
        return try {
            // The main fingerprint takes every present signal's hash whatever its confidence,
            // unlike the hardware hash. Missing entries become the sentinel, so each listed signal
            // keeps its own slot.
            val subHashes = SignalOrder.ANDROID_COMPOSITE.map { sig ->
                try { signals[sig]?.hash ?: Constants.ABSENT_HASH }
                catch (_: Throwable) { Constants.ABSENT_HASH }
            }
            val finalFp = Hash.hash64(subHashes.joinToString(Constants.HASH_DELIMITER))

            // Outside debug mode the value of every signal is cleared
            val outSignals = if (debug) signals else signals.mapValues { (_, r) -> r.copy(value = null) }

            // A supplied score is used unchanged, so hardwareFingerprint then comes from it rather
            // than from these signals.
            val score = crossBrowser ?: computeCrossBrowserScore(signals)

            FingerprintResult(
                fingerprint = finalFp,
                hardwareFingerprint = score.hardwareHash,
                version = Constants.SDK_VERSION,
                collectionTimeMs = collectionTimeMs,
                signals = outSignals,
                consistency = consistency ?: defaultConsistency(),
                crossBrowser = score,
                incognito = incognito ?: defaultIncognito(),
                automation = automation ?: defaultAutomation(),
                errors = errors,
                attestation = attestation,
                persistentId = persistentId
            )
        } catch (_: Throwable) {
            // The fallback keeps the caller's timing and errors but drops signals, attestation and
            // persistentId.
            FingerprintResult(
                fingerprint = Hash.hash64(Constants.ABSENT_HASH),
                hardwareFingerprint = Hash.hash64(Constants.ABSENT_HASH),
                version = Constants.SDK_VERSION,
                collectionTimeMs = collectionTimeMs,
                signals = emptyMap(),
                consistency = defaultConsistency(),
                crossBrowser = defaultCrossBrowser(),
                incognito = defaultIncognito(),
                automation = defaultAutomation(),
                errors = errors
            )
        }
    }

    /**
     * Fuse signals into a DeviceId result.
     */
    fun fuseDeviceId(
        signals: Map<String, SignalResult>,
        collectionTimeMs: Double = 0.0,
        consistency: ConsistencyResult? = null,
        incognito: IncognitoResult? = null,
        automation: AutomationResult? = null,
        attestation: AttestationResult? = null,
        persistentId: PersistentIdResult? = null,
        errors: List<FingerprintError> = emptyList()
    ): DeviceIdResult {
        return try {
            // Unlike fuse, this always recomputes the score and passes signals through without
            // the debug clearing.
            val score = computeCrossBrowserScore(signals)
            DeviceIdResult(
                id = score.hardwareHash,
                confidence = score.confidence,
                stableSignals = score.stableSignals,
                unstableSignals = score.unstableSignals,
                consistency = consistency ?: defaultConsistency(),
                incognito = incognito ?: defaultIncognito(),
                automation = automation ?: defaultAutomation(),
                collectionTimeMs = collectionTimeMs,
                version = Constants.SDK_VERSION,
                signals = signals,
                errors = errors,
                attestation = attestation,
                persistentId = persistentId
            )
        } catch (_: Throwable) {
            // The fallback mirrors defaultCrossBrowser, with zero confidence and all hardware
            // signals unstable.
            DeviceIdResult(
                id = Hash.hash64(Constants.ABSENT_HASH),
                confidence = 0.0,
                stableSignals = emptyList(),
                unstableSignals = SignalOrder.HARDWARE.toList(),
                consistency = defaultConsistency(),
                incognito = defaultIncognito(),
                automation = defaultAutomation(),
                collectionTimeMs = collectionTimeMs,
                version = Constants.SDK_VERSION,
                signals = emptyMap(),
                errors = errors
            )
        }
    }
}
