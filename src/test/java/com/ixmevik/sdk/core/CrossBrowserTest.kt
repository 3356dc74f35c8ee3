/*
 * The cross-browser score over hand-made signal maps: which signals count stable, what each feeds
 * into the hardware hash, and how confidence rounds.
 */
package com.ixmevik.sdk.core

import org.junit.Assert.assertEquals
import org.junit.Test

class CrossBrowserTest {

    /**
     * Builds a HARDWARE-bound result from a hash and a confidence only; value, error and sentinel
     * keep their defaults.
     */
    private fun result(hash: String, confidence: SignalConfidence) =
        SignalResult(hash = hash, confidence = confidence, binding = SignalBinding.HARDWARE, timeMs = 0.0)

    @Test
    fun degradedFeedsItsHashAbsentAndMissingFeedTheSentinel() {
        // HARDWARE order: fonts, webgl_gpu_identity, platform, timezone, media_devices, architecture.
        val score = CrossBrowser.compute(
            mapOf(
                "fonts" to result("f1", SignalConfidence.NORMAL),
                "webgl_gpu_identity" to result("g1", SignalConfidence.DEGRADED),
                "platform" to result("p1", SignalConfidence.ABSENT),
                "timezone" to result("t1", SignalConfidence.NORMAL),
                "media_devices" to result("m1", SignalConfidence.NORMAL),
            )
        )
        // Worked through the order above: fonts gives f1 and the DEGRADED GPU still gives g1. The
        // ABSENT platform gives __absent__ in place of p1, then come timezone t1 and media m1, and
        // the missing architecture gives __absent__.
        assertEquals(Hash.hash64("f1|g1|__absent__|t1|m1|__absent__"), score.hardwareHash)
        assertEquals(listOf("fonts", "timezone", "media_devices"), score.stableSignals)
        assertEquals(listOf("webgl_gpu_identity", "platform", "architecture"), score.unstableSignals)
        // Only NORMAL counts as stable: 3 of the 6 hardware names gives 0.5, so the denominator is
        // the six names, not the five map entries.
        assertEquals(0.5, score.confidence, 0.0)
    }

    @Test
    fun confidenceIsTheStableShareRoundedToTwoPlaces() {
        val four = listOf("fonts", "platform", "timezone", "architecture")
            .associateWith { result("h", SignalConfidence.NORMAL) }
        // 4 stable out of 6 is 0.666..., which rounds to 0.67 at two places.
        assertEquals(0.67, CrossBrowser.compute(four).confidence, 0.0)
    }
}
