/*
 * How the caller's options and the device id job shape the Orchestrator's run.
 */
package com.ixmevik.sdk

import android.hardware.Sensor
import android.hardware.SensorManager
import com.ixmevik.sdk.core.CrossBrowser
import com.ixmevik.sdk.core.FingerprintOptions
import com.ixmevik.sdk.core.SignalBinding
import com.ixmevik.sdk.core.SignalSentinel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The seven signal names the Orchestrator runs when nothing is excluded.
     */
    private val all = setOf(
        "timezone", "architecture", "platform", "media_devices", "fonts", "sensor_calibration",
        "webgl_gpu_identity",
    )

    @Test
    fun deviceIdAddsHardwareAndIsTheHardwareHashOfItsSignals() = runBlocking {
        // Even when the caller asks only for ENGINE bindings, getDeviceId is expected to return
        // all seven signals, because the device id job adds HARDWARE.
        val result = DoormanBenny.getDeviceId(context, FingerprintOptions(bindings = setOf(SignalBinding.ENGINE)))
        assertEquals(all, result.signals.keys)
        // Recomputing the cross-browser score from the returned signals must reproduce the id and
        // the confidence exactly, with zero tolerance.
        val score = CrossBrowser.compute(result.signals)
        assertEquals(score.hardwareHash, result.id)
        assertEquals(score.confidence, result.confidence, 0.0)
    }

    @Test
    fun excludeDropsASignalAndBindingsWithoutHardwareDropAll() = runBlocking {
        val excluded = DoormanBenny.getFingerprint(context, FingerprintOptions(exclude = setOf("fonts")))
        assertEquals(all - "fonts", excluded.signals.keys)
        // With ENGINE alone no signal is expected to run at all, so none of the seven counts as
        // ENGINE here.
        val engineOnly = DoormanBenny.getFingerprint(context, FingerprintOptions(bindings = setOf(SignalBinding.ENGINE)))
        assertTrue(engineOnly.signals.isEmpty())
    }

    @Test
    fun aSignalThatOutlivesTheTimeoutIsMarkedTimeout() = runBlocking {
        // Three motion sensors are registered but no events are ever sent, so sensor_calibration
        // keeps waiting past the 100 ms timeout and is expected to be marked TIMEOUT rather than
        // failing the run.
        val sensorManager = context.getSystemService(SensorManager::class.java)
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD)) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type))
        }
        val result = DoormanBenny.getFingerprint(context, FingerprintOptions(timeoutMs = 100))
        assertEquals(SignalSentinel.TIMEOUT, result.signals.getValue("sensor_calibration").sentinel)
    }
}
