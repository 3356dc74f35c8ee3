/*
 * Reports the screen signal as always unavailable. `collect` builds a fixed result with no real
 * hash, so every caller gets the same absent outcome on every device.
 */
package com.ixmevik.sdk.signals.hardware

import com.ixmevik.sdk.core.Constants
import com.ixmevik.sdk.core.SignalBinding
import com.ixmevik.sdk.core.SignalConfidence
import com.ixmevik.sdk.core.SignalResult
import com.ixmevik.sdk.core.SignalSentinel

/**
 * Screen signal. Not supported on Android: [collect] always reports an
 * `ABSENT` result with `SignalSentinel.UNSUPPORTED` and no hash.
 */
internal object ScreenSignal {
    const val NAME = "screen"
    const val TIER = 1
    val BINDING: SignalBinding = SignalBinding.HARDWARE

    /**
     * Does no work and cannot fail, so the duration is always 0.0 and the hash is the "__absent__"
     * marker rather than a `hash64` output.
     */
    suspend fun collect(): SignalResult {
        return SignalResult(
            value = null,
            hash = Constants.ABSENT_HASH,
            confidence = SignalConfidence.ABSENT,
            binding = BINDING,
            timeMs = 0.0,
            errorMessage = null,
            sentinel = SignalSentinel.UNSUPPORTED
        )
    }
}
