/*
 * Selects signal collectors from a fixed registry according to the caller's options, runs each one
 * concurrently under a shared per-signal time limit, and gathers their outcomes into a map keyed
 * by signal name. Each entry holds either the collector's own SignalResult, a THREW placeholder
 * when it throws, or a TIMEOUT placeholder when it runs past the limit. Both placeholders come
 * from the private builders at the bottom and report ABSENT confidence with zero time.
 */
package com.ixmevik.sdk.core

import android.content.Context
import com.ixmevik.sdk.signals.hardware.ArchitectureSignal
import com.ixmevik.sdk.signals.hardware.FontsSignal
import com.ixmevik.sdk.signals.hardware.MediaDevicesSignal
import com.ixmevik.sdk.signals.hardware.PlatformSignal
import com.ixmevik.sdk.signals.hardware.SensorCalibrationSignal
import com.ixmevik.sdk.signals.hardware.TimezoneSignal
import com.ixmevik.sdk.signals.hardware.VulkanGpuIdentitySignal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.JvmStatic

/**
 * Runs the registered signals concurrently: every selected signal is
 * started via `async`, and each one is bounded by `withTimeoutOrNull`
 * at the per-signal timeout from [FingerprintOptions].
 *
 * The result is an in-memory map of signal name to [SignalResult].
 */
internal object Orchestrator {

    /**
     * Run every enabled signal concurrently. Returns a map of signal name to
     * [SignalResult], in registry order. Throws only to pass on cancellation; per-signal errors are
     * reflected as a `SignalResult` with `sentinel = THREW` and a truncated
     * `errorMessage`, and signals that exceed the timeout yield
     * `sentinel = TIMEOUT`.
     */
    @JvmStatic
    suspend fun run(
        context: Context,
        options: FingerprintOptions = FingerprintOptions()
    ): Map<String, SignalResult> {
        return try {
            val timeoutMs = options.timeoutMs
            val includedBindings = options.bindings
            val excludedNames = options.exclude

            // A null bindings set means no binding filter, and exclusion is by name. For example,
            // bindings of HARDWARE only with exclude containing "fonts" keeps the other six
            // entries, since all of them are hardware.
            val enabled = REGISTRY.filter { entry ->
                if (includedBindings != null && entry.binding !in includedBindings) return@filter false
                if (excludedNames.contains(entry.name)) return@filter false
                true
            }

            // coroutineScope waits for every child before returning, so no collector outlives this
            // call.
            coroutineScope {
                val jobs = enabled.map { entry ->
                    entry.name to async {
                        // The timeout applies to each collector separately, so total wall time is
                        // roughly the slowest collector capped at timeoutMs, not the sum of all of
                        // them.
                        withTimeoutOrNull(timeoutMs) {
                            try {
                                entry.collect(context)
                            } catch (t: Throwable) {
                                // Turning the error into a result here keeps one failing collector
                                // from cancelling its siblings in the scope.
                                threwResult(entry.binding, t.message)
                            }
                        } ?: timeoutResult(entry.binding)
                    }
                }
                // Awaiting in list order, together with associate, keeps registry order in the
                // map. A repeated name would keep only the last result.
                jobs.associate { (name, deferred) -> name to deferred.await() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Fail-soft: any other failure yields an empty result map; cancellation passes on.
            emptyMap()
        }
    }

    /**
     * Internal entry pairing a signal name, its [SignalBinding], and a
     * suspend collector.
     */
    private data class Entry(
        val name: String,
        val binding: SignalBinding,
        val collect: suspend (Context) -> SignalResult
    )

    /**
     * Every entry has HARDWARE binding, so a bindings filter without HARDWARE yields an empty map.
     * All collectors receive the context, but only media_devices and sensor_calibration pass it
     * on.
     */
    private val REGISTRY: List<Entry> = listOf(
        // Hardware-binding signals.
        Entry("timezone", SignalBinding.HARDWARE) { ctx ->
            TimezoneSignal.collect()
        },
        Entry("architecture", SignalBinding.HARDWARE) { ctx -> ArchitectureSignal.collect() },
        Entry("platform", SignalBinding.HARDWARE) { ctx -> PlatformSignal.collect() },
        Entry("media_devices", SignalBinding.HARDWARE) { ctx -> MediaDevicesSignal.collect(ctx) },
        Entry("fonts", SignalBinding.HARDWARE) { ctx -> FontsSignal.collect() },
        Entry("sensor_calibration", SignalBinding.HARDWARE) { ctx ->
            SensorCalibrationSignal.collect(ctx)
        },
        // GPU identity is reported under the "webgl_gpu_identity" name.
        Entry("webgl_gpu_identity", SignalBinding.HARDWARE) { ctx ->
            VulkanGpuIdentitySignal.collect()
        },
    )

    /**
     * The message is cut to its first 200 characters, and a null message stays null.
     */
    private fun threwResult(binding: SignalBinding, message: String?): SignalResult =
        SignalResult(
            value = null,
            hash = Constants.ABSENT_HASH,
            confidence = SignalConfidence.ABSENT,
            binding = binding,
            timeMs = 0.0,
            errorMessage = message?.take(200),
            sentinel = SignalSentinel.THREW
        )

    /**
     * Differs from the thrown placeholder only in its sentinel and in carrying no message.
     */
    private fun timeoutResult(binding: SignalBinding): SignalResult =
        SignalResult(
            value = null,
            hash = Constants.ABSENT_HASH,
            confidence = SignalConfidence.ABSENT,
            binding = binding,
            timeMs = 0.0,
            errorMessage = null,
            sentinel = SignalSentinel.TIMEOUT
        )
}
