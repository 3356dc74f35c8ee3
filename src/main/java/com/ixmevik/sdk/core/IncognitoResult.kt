/*
 * Holds an incognito score, its flags and a three-level likelihood.
 */
package com.ixmevik.sdk.core

data class IncognitoResult(
    val score: Double,
    val flags: List<String>,
    val incognitoLikelihood: IncognitoLikelihood,
) {
    enum class IncognitoLikelihood { LOW, MEDIUM, HIGH }
}
