/*
 * Pairs optional Play Integrity and StrongBox outcomes; each stays null unless supplied.
 */
package com.ixmevik.sdk.core

data class AttestationResult(
    val playIntegrity: AnchorOutcome? = null,
    val strongBox: AnchorOutcome? = null,
)
