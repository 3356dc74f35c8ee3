/*
 * Turns a map of named SignalResult values into one ConsistencyResult; an empty map gets the same
 * score 1.0, no flags and LOW spoof likelihood as any other.
 */
package com.ixmevik.sdk.checks

import com.ixmevik.sdk.core.ConsistencyResult
import com.ixmevik.sdk.core.SignalResult

object Consistency {

    fun check(signals: Map<String, SignalResult>): ConsistencyResult {
        // Signals are not inspected yet; always reports a fully consistent result
        return ConsistencyResult(
            score = 1.0,
            flags = emptyList(),
            spoofLikelihood = ConsistencyResult.SpoofLikelihood.LOW
        )
    }
}
