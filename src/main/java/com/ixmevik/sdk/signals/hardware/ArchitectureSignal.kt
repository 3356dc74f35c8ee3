/*
 * Derives a hash from the byte layout of a NaN float. computeSignByte encodes the value and
 * extracts one byte as an unsigned integer. collect turns that integer into its decimal string,
 * hashes it, and wraps either the hash or any exception in a SignalResult.
 */
package com.ixmevik.sdk.signals.hardware

import com.ixmevik.sdk.core.Constants
import com.ixmevik.sdk.core.Hash
import com.ixmevik.sdk.core.SignalBinding
import com.ixmevik.sdk.core.SignalConfidence
import com.ixmevik.sdk.core.SignalResult
import com.ixmevik.sdk.core.SignalSentinel
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Architecture signal — Android.
 *
 * Writes `Float.NaN` into a little-endian 4-byte [ByteBuffer], reads byte index 3 as an unsigned
 * value and hashes the **string** form of that decimal integer with [Hash.hash64]. On any
 * failure the result is ABSENT with the THREW sentinel.
 */
object ArchitectureSignal {
    const val NAME = "architecture"
    val BINDING: SignalBinding = SignalBinding.HARDWARE
    const val TIER = 1

    // The sign-byte decimal integer (0–255) before stringification.
    internal fun computeSignByte(): Int {
        // Little-endian order stores the float's lowest-order byte first, so index 3 holds its
        // highest-order byte, the one that carries the IEEE 754 sign bit.
        val buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putFloat(Float.NaN)
        // Byte index 3 (0-based), treated as unsigned.
        return buffer.get(3).toInt() and 0xFF
    }

    suspend fun collect(): SignalResult {
        // timeMs is elapsed nanoseconds divided by 1_000_000.0, which gives fractional
        // milliseconds; for example, 2_500_000 ns reports 2.5.
        val t0 = System.nanoTime()
        return try {
            // The int lies in 0 to 255 because the raw byte is masked with 0xFF; without the mask
            // a byte such as 0x80 would give -128 and the string "-128" would be hashed instead of
            // "128".
            val signByte = computeSignByte()
            // Hash the STRING form of the decimal integer.
            val hash = Hash.hash64(signByte.toString())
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
            // Every Throwable ends here, errors included: the fixed absent hash, zero duration and
            // at most 200 characters of the message, or null when the message is null.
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
