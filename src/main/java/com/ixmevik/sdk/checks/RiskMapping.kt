/*
 * Merges the flag lists of a TamperResult and an EmulatorResult and sorts each flag into an
 * automation group or a consistency group by fixed name sets. toBuckets derives a score and a
 * likelihood for each group. It returns both as a Pair, automation first.
 */
package com.ixmevik.sdk.checks

import com.ixmevik.sdk.core.AutomationResult
import com.ixmevik.sdk.core.ConsistencyResult

/**
 * Maps detailed TamperResult + EmulatorResult flags into automation and consistency buckets.
 */
object RiskMapping {

    /**
     * A flag in neither this set nor CONSISTENCY_SOURCES is dropped from both results.
     */
    private val AUTOMATION_SOURCES = setOf(
        "root_detected",
        "emulator_detected",
        "debugger_attached",
        "hook_framework_detected"
    )

    private val CONSISTENCY_SOURCES = setOf(
        "custom_rom_detected",
        "adb_enabled"
    )

    fun toBuckets(
        tamper: TamperDetection.TamperResult,
        emulator: EmulatorCheck.EmulatorResult
    ): Pair<AutomationResult, ConsistencyResult> {
        // Tamper flags come first, and duplicates are kept, so a flag present in both inputs
        // counts twice toward the scores.
        val allFlags = tamper.flags + emulator.flags
        val automationFlags = allFlags.filter { it in AUTOMATION_SOURCES }
        val consistencyFlags = allFlags.filter { it in CONSISTENCY_SOURCES }

        // Automation likelihood derived from severity of active threats
        val automationLikelihood = when {
            // The first matching branch wins: root, emulator or hook gives HIGH even when a
            // debugger is also attached, and a debugger alone gives MEDIUM.
            automationFlags.any { it == "root_detected" || it == "emulator_detected" || it == "hook_framework_detected" } ->
                AutomationResult.AutomationLikelihood.HIGH
            automationFlags.any { it == "debugger_attached" } ->
                AutomationResult.AutomationLikelihood.MEDIUM
            else -> AutomationResult.AutomationLikelihood.LOW
        }

        // Score: 1.0 if no automation flags, decreases with each flag (keeps within [0, 1])
        val automationScore = (1.0 - automationFlags.size / 4.0).coerceIn(0.0, 1.0)

        // One consistency flag is enough for MEDIUM; only MEDIUM or LOW come from this method.
        val consistencyLikelihood = if (consistencyFlags.isNotEmpty())
            ConsistencyResult.SpoofLikelihood.MEDIUM
        else
            ConsistencyResult.SpoofLikelihood.LOW

        // Each consistency flag costs 0.5: one flag gives 0.5, two give 0.0, and more stay clamped
        // at 0.0.
        val consistencyScore = (1.0 - consistencyFlags.size / 2.0).coerceIn(0.0, 1.0)

        return Pair(
            AutomationResult(
                score = automationScore,
                flags = automationFlags,
                automationLikelihood = automationLikelihood
            ),
            ConsistencyResult(
                score = consistencyScore,
                flags = consistencyFlags,
                spoofLikelihood = consistencyLikelihood
            )
        )
    }
}
