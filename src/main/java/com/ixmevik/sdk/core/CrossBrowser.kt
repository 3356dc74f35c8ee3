/*
 * Gives Java callers a static entry point, since @JvmStatic lets them call CrossBrowser.compute
 * directly, while all scoring stays in Fusion.
 */
package com.ixmevik.sdk.core

import kotlin.jvm.JvmStatic

object CrossBrowser {
    @JvmStatic
    fun compute(signals: Map<String, SignalResult>): CrossBrowserScore =
        Fusion.computeCrossBrowserScore(signals)
}
