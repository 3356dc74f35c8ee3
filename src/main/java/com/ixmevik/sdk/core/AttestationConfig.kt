/*
 * Attestation settings, off by default, with an optional cloud project number.
 */
package com.ixmevik.sdk.core

data class AttestationConfig(
    val enabled: Boolean = false,
    val cloudProjectNumber: Long? = null,
)
