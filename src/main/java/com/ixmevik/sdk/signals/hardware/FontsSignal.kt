/*
 * Derives a hash from which named font families the device can render distinctly. collect measures
 * a test string once under the monospace typeface as a baseline. It then creates a typeface for
 * each name in TEST_FONTS, and isPresent compares that typeface's width and line height against
 * the baseline; a name that falls back to the default face reads as absent. The resulting
 * true/false list, in TEST_FONTS order, is turned into a pipe-joined string by presenceString
 * and hashed.
 */
package com.ixmevik.sdk.signals.hardware

import android.graphics.Paint
import android.graphics.Typeface
import com.ixmevik.sdk.core.Constants
import com.ixmevik.sdk.core.Hash
import com.ixmevik.sdk.core.SignalBinding
import com.ixmevik.sdk.core.SignalConfidence
import com.ixmevik.sdk.core.SignalResult
import com.ixmevik.sdk.core.SignalSentinel

/**
 * Fonts signal — Android.
 *
 * Each test font is probed by **sizing** the 72px test string against a monospace baseline; a
 * font counts as present, unless it is the default fallback, when its measured width or height
 * diverges from the baseline. The
 * presence list is joined as `0|1|0|…` and hashed with [Hash.hash64]; presence is 0 on any
 * probing error. On a hard failure the result is ABSENT with the UNSUPPORTED sentinel.
 *
 * Predicate + join, in detail:
 *   baseline  = measureText(TEST_STRING) @ 72px, monospace;  baseline H = fontMetrics bottom − top
 *   candidate = same measure under the probed typeface;      present iff (W ≠ baseline W) || (H ≠ baseline H)
 *   a family that resolves to Typeface.DEFAULT is absent without measuring
 *   fontString = presence.joinToString("|") { if (it) "1" else "0" }
 */
object FontsSignal {
    const val NAME = "fonts"
    val BINDING: SignalBinding = SignalBinding.HARDWARE
    const val TIER = 1

    /**
     * Every measurement depends on this string and FONT_SIZE_PX, so changing either changes the
     * hash on every device.
     */
    const val TEST_STRING = "mmmmmmmmmmlli"
    const val FONT_SIZE_PX = 72f

    /**
     * List order fixes each flag's position in the joined string, so adding, removing or
     * reordering names changes the hash even on the same device; the 88 names give 88 flags and 87
     * pipes.
     */
    internal val TEST_FONTS = listOf(
        "Arial", "Arial Black", "Calibri", "Cambria", "Cambria Math", "Comic Sans MS",
        "Consolas", "Courier New", "Georgia", "Impact", "Lucida Console", "Lucida Sans Unicode",
        "Microsoft Sans Serif", "Palatino Linotype", "Segoe Print", "Segoe Script", "Segoe UI",
        "Segoe UI Symbol", "Tahoma", "Times New Roman", "Trebuchet MS", "Verdana", "Webdings",
        "Wingdings",
        "American Typewriter", "Andale Mono", "Apple Chancery", "Apple Color Emoji",
        "Apple SD Gothic Neo", "Avenir", "Avenir Next", "Baskerville", "Big Caslon",
        "Bodoni 72", "Bradley Hand", "Brush Script MT", "Chalkboard", "Chalkboard SE",
        "Chalkduster", "Cochin", "Copperplate", "Courier", "Didot", "Futura", "Geneva",
        "Gill Sans", "Helvetica", "Helvetica Neue", "Herculanum", "Hoefler Text",
        "Lucida Grande", "Luminari", "Marker Felt", "Menlo", "Monaco", "Noteworthy",
        "Optima", "Papyrus", "Phosphate", "Rockwell", "San Francisco", "Savoye LET",
        "SignPainter", "Skia", "Snell Roundhand", "STIXGeneral", "Zapfino",
        "Cantarell", "DejaVu Sans", "DejaVu Sans Mono", "DejaVu Serif", "Droid Sans",
        "Droid Sans Mono", "Droid Serif", "FreeMono", "FreeSans", "FreeSerif",
        "Liberation Mono", "Liberation Sans", "Liberation Serif", "Noto Sans", "Noto Serif",
        "Ubuntu", "Ubuntu Mono", "Roboto", "Roboto Condensed", "Roboto Mono", "Roboto Slab",
    )

    /**
     * Each flag becomes 1 or 0, joined by pipes, so [true, false, true] becomes "1|0|1"; an empty
     * list gives an empty string.
     */
    internal fun presenceString(presence: List<Boolean>): String =
        presence.joinToString("|") { if (it) "1" else "0" }

    /** True if the test string measured under [typeface] diverges from [baselineW]/[baselineH]. */
    private fun isPresent(typeface: Typeface, baselineW: Float, baselineH: Float): Boolean {
        return try {
            // A fresh Paint per probe keeps the size and typeface set here from touching the
            // baseline paint or other probes.
            val paint = Paint().apply { textSize = FONT_SIZE_PX; this.typeface = typeface }
            val w = paint.measureText(TEST_STRING)
            val fm = paint.fontMetrics
            // Height spans fontMetrics top to bottom, the same formula the baseline uses, so a
            // typeface with identical metrics compares equal.
            val h = fm.bottom - fm.top
            // The comparison is exact on floats: any difference in width or height, however small,
            // marks the font present, while a typeface that measures exactly like the monospace
            // baseline reads as absent.
            w != baselineW || h != baselineH
        } catch (_: Throwable) {
            // A probe that throws counts as absent instead of failing the whole signal.
            false
        }
    }

    suspend fun collect(): SignalResult {
        val t0 = System.nanoTime()
        return try {
            // Baseline: the monospace typeface the divergence is measured against.
            val baselinePaint =
                Paint().apply { textSize = FONT_SIZE_PX; typeface = Typeface.MONOSPACE }
            // The baseline is measured once and shared by every probe in the loop below.
            val baselineW = baselinePaint.measureText(TEST_STRING)
            val baselineFm = baselinePaint.fontMetrics
            val baselineH = baselineFm.bottom - baselineFm.top

            val presence = TEST_FONTS.map { family ->
                val tf = try {
                    // A create call that throws leaves the slot false, so the list always keeps
                    // exactly one entry per test font.
                    Typeface.create(family, Typeface.NORMAL)
                } catch (_: Throwable) {
                    null
                }
                // An unknown family resolves to the default face, which is no sign of the font.
                if (tf != null && tf != Typeface.DEFAULT) isPresent(tf, baselineW, baselineH)
                else false
            }
            val fontString = presenceString(presence)
            val hash = Hash.hash64(fontString)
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
            // Only failures outside the per-font handlers, such as in baseline measurement or
            // hashing, reach here; this path sets UNSUPPORTED, where the other signals here set
            // THREW.
            SignalResult(
                value = null,
                hash = Constants.ABSENT_HASH,
                confidence = SignalConfidence.ABSENT,
                binding = BINDING,
                timeMs = 0.0,
                errorMessage = exception.message?.take(200),
                sentinel = SignalSentinel.UNSUPPORTED,
            )
        }
    }
}
