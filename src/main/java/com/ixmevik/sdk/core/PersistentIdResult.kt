/*
 * Carries an identifier, its source string and whether it survives reinstall.
 */
package com.ixmevik.sdk.core

data class PersistentIdResult(
    val id: String,
    val source: String,
    val reinstallStable: Boolean,
)
