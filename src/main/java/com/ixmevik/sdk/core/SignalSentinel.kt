/*
 * Lists the special outcomes that a SignalResult can mark in its sentinel field.
 */
package com.ixmevik.sdk.core

enum class SignalSentinel { UNSUPPORTED, THREW, TIMEOUT, RANDOMIZED }
