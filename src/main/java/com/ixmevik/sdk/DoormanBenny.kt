/*
 * Collects device signals, scores their risk and returns typed results without throwing errors to
 * the host. getDeviceId and getFingerprint share one path: they run the Orchestrator, time it in
 * milliseconds, run the tamper, emulator and consistency checks on the Default dispatcher, resolve
 * a persistent install id on IO, and hand all of it to Fusion. Any failure instead leads to a
 * Fusion call with an empty signal map and one FATAL error. getAttestation is independent and
 * gathers the Play Integrity and StrongBox anchors one after another, turning each failure into an
 * AnchorOutcome status. No state is kept between calls.
 */
package com.ixmevik.sdk

import android.content.Context
import com.ixmevik.sdk.checks.Consistency
import com.ixmevik.sdk.checks.EmulatorCheck
import com.ixmevik.sdk.checks.RiskMapping
import com.ixmevik.sdk.checks.TamperDetection
import com.ixmevik.sdk.core.AnchorOutcome
import com.ixmevik.sdk.core.AttestationConfig
import com.ixmevik.sdk.core.AttestationResult
import com.ixmevik.sdk.core.AutomationResult
import com.ixmevik.sdk.core.ConsistencyResult
import com.ixmevik.sdk.core.DeviceIdResult
import com.ixmevik.sdk.core.DeviceIdentityStore
import com.ixmevik.sdk.core.FingerprintError
import com.ixmevik.sdk.core.FingerprintOptions
import com.ixmevik.sdk.core.FingerprintResult
import com.ixmevik.sdk.core.Fusion
import com.ixmevik.sdk.core.Orchestrator
import com.ixmevik.sdk.core.PersistentIdResult
import com.ixmevik.sdk.core.SignalBinding
import com.ixmevik.sdk.core.SignalResult
import com.ixmevik.sdk.signals.attestation.PlayIntegrityAnchor
import com.ixmevik.sdk.signals.attestation.StrongBoxAnchor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Doorman SDK public entrypoint.
 * - Risk checks run on the Default dispatcher; persistent id and StrongBox on IO.
 * - Attestation defaults to an 8000ms timeout for Play Integrity.
 * - PlayIntegrity requires a host-provided [nonce]; StrongBox uses a challenge instead.
 */
object DoormanBenny {

    /**
     * Runs the signal adapters with the hardware binding added, fuses results,
     * and returns a DeviceIdResult.
     * Never throws but to pass on cancellation; degraded output on errors.
     */
    @JvmStatic
    suspend fun getDeviceId(
        context: Context,
        options: FingerprintOptions = FingerprintOptions()
    ): DeviceIdResult {
        return try {
            // Dividing nanoTime by 1_000_000.0 gives fractional milliseconds from a monotonic
            // clock, so 2_500_000 ns elapsed yields 2.5.
            val start = System.nanoTime() / 1_000_000.0
            // HARDWARE is always added to the caller's bindings. A null set becomes just
            // {HARDWARE}, and a set that already holds it is unchanged because set union drops
            // duplicates.
            val narrowed = options.copy(
                bindings = (options.bindings ?: emptySet()) + setOf(SignalBinding.HARDWARE)
            )
            val results = Orchestrator.run(context, narrowed)
            // The measured duration covers only the Orchestrator run, not the risk checks or the
            // persistent id lookup that follow.
            val duration = (System.nanoTime() / 1_000_000.0) - start

            val (automation, consistency) = runRiskChecks(context, results)
            // The id lookup starts only after the risk checks finish, so their times add up rather
            // than overlap.
            val persistent = resolvePersistentId(context)
            Fusion.fuseDeviceId(
                results,
                duration,
                consistency = consistency,
                automation = automation,
                persistentId = persistent
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // The fallback passes no consistency, automation or persistent values, so
            // Fusion.fuseDeviceId's own defaults apply. The message is cut to 200 characters, and
            // a null message becomes "unknown error".
            Fusion.fuseDeviceId(
                emptyMap(),
                0.0,
                errors = listOf(
                    FingerprintError(
                        type = FingerprintError.ErrorType.FATAL,
                        message = t.message?.take(200) ?: "unknown error"
                    )
                )
            )
        }
    }

    /**
     * Runs all enabled signal adapters, fuses results, and returns a typed FingerprintResult.
     * Never throws but to pass on cancellation; degraded output on errors.
     */
    @JvmStatic
    suspend fun getFingerprint(
        context: Context,
        options: FingerprintOptions = FingerprintOptions()
    ): FingerprintResult {
        return try {
            val start = System.nanoTime() / 1_000_000.0

            val results = Orchestrator.run(context, options)

            val duration = (System.nanoTime() / 1_000_000.0) - start

            val (automation, consistency) = runRiskChecks(context, results)
            val persistent = resolvePersistentId(context)

            // Unlike getDeviceId, options are passed unchanged, so only the caller's bindings run,
            // and the debug flag reaches Fusion.
            Fusion.fuse(
                results,
                duration,
                options.debug,
                consistency = consistency,
                automation = automation,
                persistentId = persistent
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Emergency catch-all to ensure the host never crashes.
            Fusion.fuse(
                emptyMap(),
                0.0,
                errors = listOf(
                    FingerprintError(
                        type = FingerprintError.ErrorType.FATAL,
                        message = t.message?.take(200) ?: "unknown error"
                    )
                )
            )
        }
    }

    /**
     * Optional Integrity anchors gathered independently of fingerprint:
     * - Play Integrity (requires [nonce])
     * - Key Attestation with StrongBox (uses [challenge])
     *
     * Never throws but to pass on cancellation. StrongBox uses IO dispatcher; Play Integrity obeys
     * [timeoutMs].
     */
    @JvmStatic
    suspend fun getAttestation(
        context: Context,
        nonce: String,
        challenge: ByteArray,
        config: AttestationConfig = AttestationConfig(),
        timeoutMs: Long = 8000L
    ): AttestationResult {
        // When attestation is disabled, neither anchor is attempted and both report "disabled", so
        // nonce and challenge go unused.
        if (!config.enabled) {
            return AttestationResult(
                playIntegrity = AnchorOutcome(available = false, status = "disabled"),
                strongBox = AnchorOutcome(available = false, status = "disabled")
            )
        }

        val playIntegrity = try {
            // withTimeoutOrNull returns null when timeoutMs elapses, and the elvis operator turns
            // that into a "timeout" outcome. The limit covers Play Integrity only, since the
            // StrongBox step below has none.
            withTimeoutOrNull(timeoutMs) {
                PlayIntegrityAnchor.obtain(context, nonce, config.cloudProjectNumber)
            } ?: AnchorOutcome(available = false, status = "timeout")
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            AnchorOutcome(available = false, status = "error", error = t.message?.take(200))
        }

        // This step starts only after Play Integrity has returned or timed out, so the total wait
        // is the sum of both.
        val strongBox = try {
            withContext(Dispatchers.IO) {
                StrongBoxAnchor.obtain(challenge)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            AnchorOutcome(available = false, status = "error", error = t.message?.take(200))
        }

        return AttestationResult(playIntegrity = playIntegrity, strongBox = strongBox)
    }

    /**
     * Runs the emulator/root heuristic checks and the consistency check on the
     * aggregated signals on the Default dispatcher. Returns neutral results on error.
     */
    private suspend fun runRiskChecks(
        context: Context,
        results: Map<String, SignalResult>
    ): Pair<AutomationResult, ConsistencyResult> {
        return try {
            withContext(Dispatchers.Default) {
                // Each check has its own catch, so one failing check falls back to a "nothing
                // detected" result while the others still run.
                val tamper = try {
                    TamperDetection.check(context)
                } catch (t: Throwable) {
                    TamperDetection.TamperResult(
                        isRooted = false, hasDebugger = false, hasFrida = false, flags = emptyList()
                    )
                }
                val emu = try {
                    EmulatorCheck.check(context)
                } catch (t: Throwable) {
                    EmulatorCheck.EmulatorResult(false, 0.0, emptyList())
                }
                // toBuckets has no catch of its own. If it throws, the outer catch discards both
                // checks and returns the neutral pair.
                val (automationFromTamper, consistencyFromTamper) = RiskMapping.toBuckets(tamper, emu)
                // If the signal check fails, the tamper-derived result stands in for it, so the
                // merge below reproduces that result unchanged.
                val consistencyFromSignals = try {
                    Consistency.check(results)
                } catch (t: Throwable) {
                    consistencyFromTamper
                }
                // distinct keeps the first occurrence of each flag, so tamper flags come first and
                // a flag reported by both sources appears once.
                val mergedFlags = (consistencyFromTamper.flags + consistencyFromSignals.flags).distinct()
                // The merged score takes the weaker of the two scores, for example tamper 0.9 and
                // signals 0.6 give 0.6.
                val mergedScore = minOf(consistencyFromTamper.score, consistencyFromSignals.score)
                // Spoof likelihood follows whichever source supplied the lower score: in the 0.6 <
                // 0.9 case it comes from the signals. On a tie, the tamper-derived value is kept.
                val spoof = if (mergedScore < consistencyFromTamper.score) {
                    consistencyFromSignals.spoofLikelihood
                } else {
                    consistencyFromTamper.spoofLikelihood
                }
                val mergedConsistency = ConsistencyResult(mergedScore, mergedFlags, spoof)
                automationFromTamper to mergedConsistency
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // The neutral result is a score of 1.0, no flags and LOW likelihood for both
            // automation and spoofing.
            AutomationResult(1.0, emptyList(), AutomationResult.AutomationLikelihood.LOW) to
                ConsistencyResult(1.0, emptyList(), ConsistencyResult.SpoofLikelihood.LOW)
        }
    }

    /** Persistent install id resolution is informational; returns null on failure. */
    private suspend fun resolvePersistentId(context: Context): PersistentIdResult? {
        return try {
            // Any failure here becomes null, which Fusion receives as the persistent value.
            withContext(Dispatchers.IO) { DeviceIdentityStore.resolve(context) }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            null
        }
    }
}
