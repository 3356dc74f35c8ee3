/*
 * The GPU identity signal through the Orchestrator, with the GPU stand-in set and unset.
 */
package com.ixmevik.sdk.signals

import com.ixmevik.sdk.DoormanBenny
import com.ixmevik.sdk.core.Hash
import com.ixmevik.sdk.core.SignalConfidence
import com.ixmevik.sdk.core.SignalSentinel
import com.ixmevik.sdk.core.FingerprintOptions
import com.ixmevik.sdk.stubs.ShadowGLES20
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGLES20::class])
class GpuIdentityTest {

    /**
     * ShadowGLES20's strings are static, so they are cleared after each test to keep later tests
     * from seeing a GPU.
     */
    @After
    fun unsetGpu() {
        ShadowGLES20.vendor = null
        ShadowGLES20.renderer = null
    }

    @Test
    fun gpuIdentityIsStableWithAGpuAndAbsentWithout() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val debug = FingerprintOptions(debug = true)

        ShadowGLES20.vendor = "Qualcomm"
        ShadowGLES20.renderer = "Adreno (TM) 740"
        val withGpu = DoormanBenny.getFingerprint(context, debug)
        val gpu = withGpu.signals.getValue("webgl_gpu_identity")
        assertEquals(SignalConfidence.NORMAL, gpu.confidence)
        // collect hashes "vendor|renderer", so the expected hash is built from the same two
        // strings joined the same way.
        assertEquals(Hash.hash64("Qualcomm|Adreno (TM) 740"), gpu.hash)
        // A NORMAL GPU signal is expected among the cross-browser score's stable signals.
        assertTrue("webgl_gpu_identity" in withGpu.crossBrowser.stableSignals)

        // With the strings cleared, the signal is expected as ABSENT with UNSUPPORTED. That is the
        // sentinel collect uses when no display, context or string is available, and the score
        // should list the signal as unstable.
        unsetGpu()
        val withoutGpu = DoormanBenny.getFingerprint(context, debug)
        val none = withoutGpu.signals.getValue("webgl_gpu_identity")
        assertEquals(SignalConfidence.ABSENT, none.confidence)
        assertEquals(SignalSentinel.UNSUPPORTED, none.sentinel)
        assertTrue("webgl_gpu_identity" in withoutGpu.crossBrowser.unstableSignals)
    }
}
