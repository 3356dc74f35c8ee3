/*
 * Lists the two binding categories, HARDWARE and ENGINE, used by SignalResult.
 */
package com.ixmevik.sdk.core

enum class SignalBinding {
    HARDWARE,
    ENGINE,
}
