/*
 * Holds an automation score, its flags, and a LOW, MEDIUM or HIGH automation likelihood.
 */
package com.ixmevik.sdk.core

data class AutomationResult(
    val score: Double,
    val flags: List<String>,
    val automationLikelihood: AutomationLikelihood,
) {
    enum class AutomationLikelihood { LOW, MEDIUM, HIGH }
}
