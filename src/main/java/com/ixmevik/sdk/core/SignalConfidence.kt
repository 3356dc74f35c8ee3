/*
 * Lists the confidence states that a SignalResult can carry.
 */
package com.ixmevik.sdk.core

enum class SignalConfidence { NORMAL, DEGRADED, ABSENT, STABILIZED }
