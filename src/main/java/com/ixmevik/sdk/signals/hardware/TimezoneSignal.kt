/*
 * Fingerprints the device's time zone by combining a canonical zone ID with the current UTC
 * offset. `collect` reads the default zone, maps legacy aliases through `canonicaliseTimezone` and
 * computes a sign-flipped offset with `jsStyleOffsetMinutes`. It then hashes "ID|offset" with
 * `Hash.hash64`; any exception yields an `ABSENT` result marked `THREW`.
 */
package com.ixmevik.sdk.signals.hardware

import com.ixmevik.sdk.core.Constants
import com.ixmevik.sdk.core.Hash
import com.ixmevik.sdk.core.SignalBinding
import com.ixmevik.sdk.core.SignalConfidence
import com.ixmevik.sdk.core.SignalResult
import com.ixmevik.sdk.core.SignalSentinel
import java.util.Calendar
import java.util.TimeZone

/**
 * Time zone signal. Uses `java.util.TimeZone.getDefault().id`, with legacy
 * aliases canonicalised, plus the current offset in minutes.
 */
internal object TimezoneSignal {
    const val NAME = "timezone"
    const val TIER = 1
    val BINDING: SignalBinding = SignalBinding.HARDWARE

    // Legacy IANA zone names mapped to their current canonical names.
    private val TIMEZONE_ALIASES: Map<String, String> = mapOf(
        "Asia/Calcutta" to "Asia/Kolkata",
        "Asia/Saigon" to "Asia/Ho_Chi_Minh",
        "Asia/Katmandu" to "Asia/Kathmandu",
        "Asia/Rangoon" to "Asia/Yangon",
        "Europe/Kiev" to "Europe/Kyiv",
        "America/Buenos_Aires" to "America/Argentina/Buenos_Aires",
        "Africa/Asmera" to "Africa/Asmara",
        "Atlantic/Faeroe" to "Atlantic/Faroe",
        "Pacific/Ponape" to "Pacific/Pohnpei",
        "Pacific/Truk" to "Pacific/Chuuk"
    )

    /**
     * The lookup is exact and case-sensitive, and IDs not in the map, including the empty string,
     * are returned unchanged; for example, "Asia/Calcutta" becomes "Asia/Kolkata" while
     * "Asia/Kolkata" passes through.
     */
    internal fun canonicaliseTimezone(raw: String): String {
        @Suppress("TooGenericExceptionCaught", "SwallowedException")
        return try {
            if (raw.isEmpty()) return raw
            TIMEZONE_ALIASES[raw] ?: raw
        } catch (_: Throwable) {
            raw
        }
    }

    // Offset in minutes with the sign flipped, as JavaScript's Date.getTimezoneOffset reports it.
    internal fun jsStyleOffsetMinutes(tz: TimeZone, nowMs: Long): Int {
        @Suppress("TooGenericExceptionCaught", "SwallowedException")
        return try {
            // `getOffset` includes any daylight saving in force at `nowMs`, and dividing by 60,000
            // truncates toward zero; for example, +5:30 is 19,800,000 ms, or 330 minutes, returned
            // as -330. A failure yields 0.
            val msec = tz.getOffset(nowMs)
            -(msec / 60_000)
        } catch (_: Throwable) {
            0
        }
    }

    suspend fun collect(): SignalResult {
        return try {
            val start = System.nanoTime() / 1_000_000.0
            val tz = TimeZone.getDefault() ?: TimeZone.getTimeZone("UTC")
            val tzId = tz.id ?: "UTC"
            val canon = canonicaliseTimezone(tzId)
            // Because the offset is taken at the current instant, the hash for one zone changes
            // when daylight saving starts or ends, e.g. "Europe/Kyiv|-120" in winter and
            // "Europe/Kyiv|-180" in summer.
            val nowMs = Calendar.getInstance().timeInMillis
            val offsetMin = jsStyleOffsetMinutes(tz, nowMs)
            val hashInput = "$canon|$offsetMin"
            val elapsed = (System.nanoTime() / 1_000_000.0) - start
            SignalResult(
                value = null,
                hash = Hash.hash64(hashInput),
                confidence = SignalConfidence.NORMAL,
                binding = BINDING,
                timeMs = elapsed,
                errorMessage = null,
                sentinel = null
            )
        } catch (t: Throwable) {
            SignalResult(
                value = null,
                hash = Constants.ABSENT_HASH,
                confidence = SignalConfidence.ABSENT,
                binding = BINDING,
                timeMs = 0.0,
                errorMessage = t.message?.take(200),
                sentinel = SignalSentinel.THREW
            )
        }
    }
}
