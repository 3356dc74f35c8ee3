/*
 * Fixed strings shared across the SDK: version label, hash delimiter and absent-value marker.
 */
package com.ixmevik.sdk.core

object Constants {
    const val SDK_VERSION = "0.1.0-SNAPSHOT"
    const val HASH_DELIMITER = "|"
    const val ABSENT_HASH = "__absent__"
}
