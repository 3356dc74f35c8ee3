/*
 * Records whether an attestation anchor was available, with its status and optional payload or
 * error.
 */
package com.ixmevik.sdk.core

data class AnchorOutcome(
    val available: Boolean,
    val payload: String? = null,
    val status: String,
    val error: String? = null,
)
