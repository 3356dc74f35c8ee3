/*
 * Produces a fixed platform hash. collect hashes the constant token and wraps it in a NORMAL
 * SignalResult, or returns an ABSENT result with the THREW sentinel if hashing throws.
 */
package com.ixmevik.sdk.signals.hardware

import com.ixmevik.sdk.core.Constants
import com.ixmevik.sdk.core.Hash
import com.ixmevik.sdk.core.SignalBinding
import com.ixmevik.sdk.core.SignalConfidence
import com.ixmevik.sdk.core.SignalResult
import com.ixmevik.sdk.core.SignalSentinel

/**
 * Platform signal — Android.
 *
 * Hashes the literal, lowercase token `"android"` with [Hash.hash64]. On any failure the result
 * is ABSENT with the THREW sentinel.
 */
object PlatformSignal {
    const val NAME = "platform"
    val BINDING: SignalBinding = SignalBinding.HARDWARE
    const val TIER = 1

    // The Android platform token.
    const val PLATFORM_TOKEN = "android"

    suspend fun collect(): SignalResult {
        // The duration covers only the hash call, converted from nanoseconds to fractional
        // milliseconds.
        val t0 = System.nanoTime()
        return try {
            // The input never varies, so every Android device yields the same hash; it changes
            // only if PLATFORM_TOKEN or Hash.hash64 changes.
            val hash = Hash.hash64(PLATFORM_TOKEN)
            SignalResult(
                value = null,
                hash = hash,
                confidence = SignalConfidence.NORMAL,
                binding = BINDING,
                timeMs = (System.nanoTime() - t0) / 1_000_000.0,
                errorMessage = null,
                sentinel = null,
            )
        } catch (exception: Throwable) {
            // Reached only if hashing throws; the result keeps the fixed absent hash, zero
            // duration and at most 200 message characters.
            SignalResult(
                value = null,
                hash = Constants.ABSENT_HASH,
                confidence = SignalConfidence.ABSENT,
                binding = BINDING,
                timeMs = 0.0,
                errorMessage = exception.message?.take(200),
                sentinel = SignalSentinel.THREW,
            )
        }
    }
}
