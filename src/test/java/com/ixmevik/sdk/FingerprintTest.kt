/*
 * Runs the fingerprint job through DoormanBenny on Robolectric's application context.
 */
package com.ixmevik.sdk

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FingerprintTest {

    @Test
    fun fingerprintReturnsTheSevenSignalsAndIsStable() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Two calls on the same context must give the same fingerprint, so nothing in it may vary
        // between runs.
        val first = DoormanBenny.getFingerprint(context)
        val second = DoormanBenny.getFingerprint(context)

        // Exactly these seven names and no others, and the errors list must be empty.
        assertEquals(
            setOf(
                "timezone", "architecture", "platform", "media_devices", "fonts",
                "sensor_calibration", "webgl_gpu_identity",
            ),
            first.signals.keys,
        )
        assertEquals(emptyList<Any>(), first.errors)
        assertEquals(first.fingerprint, second.fingerprint)
    }
}
