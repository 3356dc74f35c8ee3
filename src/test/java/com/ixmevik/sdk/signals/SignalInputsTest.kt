/*
 * Signals on input the test sets, read back from getFingerprint: sensor calibration, media devices,
 * time zone and fonts.
 */
package com.ixmevik.sdk.signals

import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.ixmevik.sdk.DoormanBenny
import com.ixmevik.sdk.core.Hash
import com.ixmevik.sdk.core.SignalConfidence
import com.ixmevik.sdk.core.SignalResult
import com.ixmevik.sdk.core.SignalSentinel
import com.ixmevik.sdk.signals.hardware.FontsSignal
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SignalInputsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs a whole fingerprint and picks one signal by name; getValue throws if the name is
     * missing.
     */
    private fun signal(name: String): SignalResult =
        runBlocking { DoormanBenny.getFingerprint(context).signals.getValue(name) }

    /** Sends four rounds of readings (accelerometer, gyroscope, magnetometer) while sampling runs. */
    private fun sensorCalibration(readings: (round: Int) -> List<FloatArray>): SignalResult = runBlocking {
        // Registers the three sensors in the same order as the readings lambda returns its arrays,
        // because zip pairs them by position.
        val sensorManager = context.getSystemService(SensorManager::class.java)
        val sensors = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD)
            .map { type -> ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) } }
        // async runs on the same runBlocking thread, so the job starts only once this coroutine
        // suspends in delay below.
        val run = async { DoormanBenny.getFingerprint(context).signals.getValue("sensor_calibration") }
        // Waits until the signal has registered its listeners, because events sent earlier would
        // reach nobody; it gives up after five seconds.
        withTimeout(5_000) { while (shadowOf(sensorManager).listeners.isEmpty()) delay(5) }
        // Sends four rounds with one event per sensor in each, then waits for the job to finish
        // sampling.
        repeat(4) { round ->
            sensors.zip(readings(round)).forEach { (sensor, values) ->
                shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build()
                )
            }
        }
        run.await()
    }

    @Test
    fun steadySensorsHashTheirMeansAndAMovingAxisIsRandomized() {
        val steady = sensorCalibration {
            listOf(floatArrayOf(0f, 0f, 9.81f), floatArrayOf(0.01f, 0.02f, 0.03f), floatArrayOf(12.5f, -3.25f, -42.5f))
        }
        assertEquals(SignalConfidence.NORMAL, steady.confidence)
        // The readings are identical in every round, so each mean equals the reading (az is 9.81,
        // for example). They are hashed as axis:value pairs in accelerometer, gyroscope,
        // magnetometer order.
        assertEquals(Hash.hash64("ax:0.0|ay:0.0|az:9.81|gx:0.01|gy:0.02|gz:0.03|mx:12.5|my:-3.25|mz:-42.5"), steady.hash)

        // ax alternates 0, 1, 0, 1 across the rounds (round % 2f), which is expected to mark the
        // signal DEGRADED with RANDOMIZED.
        val moving = sensorCalibration { round ->
            listOf(floatArrayOf(round % 2f, 0f, 9.81f), floatArrayOf(0f, 0f, 0f), floatArrayOf(12.5f, -3.25f, -42.5f))
        }
        assertEquals(SignalConfidence.DEGRADED, moving.confidence)
        assertEquals(SignalSentinel.RANDOMIZED, moving.sentinel)
    }

    @Test
    fun mediaDevicesHashCountsAndSortedIds() {
        val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
        // Cameras are added as 1 then 0, so the expected cam:0|cam:1 shows the ids are sorted; the
        // leading 1 and 2 are the one input device and the two cameras.
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics())
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(context.getSystemService(AudioManager::class.java)).setInputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build())
        )
        assertEquals(Hash.hash64("1|2|cam:0|cam:1|mic:0"), signal("media_devices").hash)
    }

    @Test
    fun timezoneUsesTheCanonicalNameAndJsStyleOffset() {
        val saved = TimeZone.getDefault()
        try {
            // Asia/Calcutta is an alias and the expected name is Asia/Kolkata. UTC+5:30 gives
            // -330, with the sign and minutes of JavaScript's getTimezoneOffset.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Calcutta"))
            assertEquals(Hash.hash64("Asia/Kolkata|-330"), signal("timezone").hash)
        } finally {
            // Restores the JVM default zone so the other tests are not affected.
            TimeZone.setDefault(saved)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun fontFamiliesThatFallBackToTheDefaultFaceReadAsAbsent() {
        val allAbsent = FontsSignal.presenceString(FontsSignal.TEST_FONTS.map { false })
        assertEquals(Hash.hash64(allAbsent), signal("fonts").hash)
    }
}
