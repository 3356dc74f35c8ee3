/*
 * The SDK's start: plays the Android app's part under Robolectric. It gives the device a keystore
 * and a GPU (the stand-ins in stubs/), two cameras and a microphone, then calls getFingerprint,
 * getDeviceId and getAttestation the way an app would and prints what comes back. Run it with
 * the README's example command.
 */
package com.ixmevik.sdk.example

import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.ixmevik.sdk.DoormanBenny
import com.ixmevik.sdk.core.AttestationConfig
import com.ixmevik.sdk.stubs.AndroidKeyStoreStandIn
import com.ixmevik.sdk.stubs.ShadowGLES20
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGLES20::class])
// Play Integrity answers on the main looper; LEGACY runs it while the app waits on the main thread.
@LooperMode(LooperMode.Mode.LEGACY)
class DoormanExample {

    @Test
    fun run() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        ShadowGLES20.vendor = "ARM"
        ShadowGLES20.renderer = "Mali-G715"
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build())
        )

        val fingerprint = DoormanBenny.getFingerprint(app)
        println("fingerprint: ${fingerprint.fingerprint} hardware: ${fingerprint.hardwareFingerprint}")
        println("signals: ${fingerprint.signals.mapValues { (_, s) -> "${s.confidence} ${s.hash}" }}")
        println("automation: ${fingerprint.automation}")
        println("consistency: ${fingerprint.consistency}")
        println("persistent id: ${fingerprint.persistentId}")

        val deviceId = DoormanBenny.getDeviceId(app)
        println("device id: ${deviceId.id} confidence: ${deviceId.confidence}")

        val attestation = DoormanBenny.getAttestation(
            app,
            nonce = "ZXhhbXBsZS1ub25jZS0wMTIzNDU2Nzg5",
            challenge = "example-challenge".toByteArray(),
            config = AttestationConfig(enabled = true),
        )
        println("play integrity: ${attestation.playIntegrity}")
        println("strongbox: ${attestation.strongBox?.status}, ${attestation.strongBox?.payload?.lines()?.size} certificate(s)")
    }
}
