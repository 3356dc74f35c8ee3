/*
 * Holds a consistency score, its flags, and a LOW, MEDIUM or HIGH spoof likelihood.
 */
package com.ixmevik.sdk.core

data class ConsistencyResult(
    val score: Double,
    val flags: List<String>,
    val spoofLikelihood: SpoofLikelihood,
) {
    enum class SpoofLikelihood { LOW, MEDIUM, HIGH }
}
