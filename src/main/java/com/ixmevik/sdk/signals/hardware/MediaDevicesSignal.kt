/*
 * Derives a hash from the device's camera and audio-input set. cameraIds and audioProbe each query
 * a system service from the supplied Context, and each falls back to empty results on failure.
 * collect prefixes and sorts the ids, and buildHashInput prepends the microphone and camera
 * counts. The pipe-joined string is then hashed. A null Context short-circuits to an ABSENT result
 * before any probing.
 */
package com.ixmevik.sdk.signals.hardware

import android.content.Context
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.ixmevik.sdk.core.Constants
import com.ixmevik.sdk.core.Hash
import com.ixmevik.sdk.core.SignalBinding
import com.ixmevik.sdk.core.SignalConfidence
import com.ixmevik.sdk.core.SignalResult
import com.ixmevik.sdk.core.SignalSentinel

/**
 * Media-devices signal — Android.
 *
 * Enumerates the camera and microphone device set via [CameraManager] and [AudioManager]:
 * audio-input count, video-input count, and the sorted device-ID list (a `cam:`/`mic:`-prefixed
 * concatenation), joined as `"<audioCount>|<videoCount>|<id1>|<id2>|…"` and hashed with
 * [Hash.hash64]. Without a Context the result is ABSENT/UNSUPPORTED; on any failure it is
 * ABSENT/THREW.
 */
object MediaDevicesSignal {
    const val NAME = "media_devices"
    val BINDING: SignalBinding = SignalBinding.HARDWARE
    const val TIER = 1

    /**
     * Canonical hash-input builder: `<audioInputCount>|<videoInputCount>|<id1>|<id2>|…` — decimal
     * counts pipe-joined with the already-sorted device-ID list.
     */
    internal fun buildHashInput(
        audioInputCount: Int,
        videoInputCount: Int,
        sortedDeviceIds: List<String>,
    ): String = (listOf(audioInputCount.toString(), videoInputCount.toString()) + sortedDeviceIds)
        .joinToString("|")

    /** Enumerate camera ids; empty on any probing failure. */
    private fun cameraIds(context: Context): List<String> = try {
        // A missing service, or one that is not a CameraManager, returns an empty list early, the
        // same result a thrown exception produces.
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            ?: return emptyList()
        manager.cameraIdList.toList()
    } catch (_: Throwable) {
        emptyList()
    }

    /** Sorted audio-input ids and the audio-output count. */
    private data class AudioProbe(val inputs: List<String>, val outputCount: Int)

    /** Enumerate audio inputs/outputs; empty and zero on any probing failure. */
    private fun audioProbe(context: Context): AudioProbe = try {
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return AudioProbe(emptyList(), 0)
        /**
         * Null device arrays are treated as empty, so a count can be zero without throwing.
         */
        val ins =
            audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                ?: emptyArray<AudioDeviceInfo>()
        val outs =
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                ?: emptyArray<AudioDeviceInfo>()
        /**
         * Ids are converted to strings before sorting, so they order as text: "10" sorts before
         * "9".
         */
        val inputIds = ins.map { it.id.toString() }.sorted()
        AudioProbe(inputs = inputIds, outputCount = outs.size)
    } catch (_: Throwable) {
        AudioProbe(emptyList(), 0)
    }

    /**
     * context defaults to null, and a null context returns the UNSUPPORTED result before any
     * timing or probing.
     */
    suspend fun collect(context: Context? = null): SignalResult {
        // Without a Context the signal reports UNSUPPORTED.
        context ?: return SignalResult(
            value = null,
            hash = Constants.ABSENT_HASH,
            confidence = SignalConfidence.ABSENT,
            binding = BINDING,
            timeMs = 0.0,
            errorMessage = null,
            sentinel = SignalSentinel.UNSUPPORTED,
        )
        val t0 = System.nanoTime()
        return try {
            // Both probes catch their own failures, so a broken camera or audio service yields
            // zero devices rather than the THREW result below.
            val cameras = cameraIds(context)
            val audio = audioProbe(context)
            // Sorted device-ID list: camera ids prefixed cam:, mic ids prefixed mic:, sorted.
            val ids = (cameras.map { "cam:$it" } + audio.inputs.map { "mic:$it" }).sorted()
            // With cameras "0" and "1" and microphone id 7, the ids sort to cam:0, cam:1, mic:7
            // and the input is "1|2|cam:0|cam:1|mic:7"; with no devices it is "0|0".
            val hashInput = buildHashInput(
                audioInputCount = audio.inputs.size,
                videoInputCount = cameras.size,
                sortedDeviceIds = ids,
            )
            val hash = Hash.hash64(hashInput)
            SignalResult(
                value = null,
                hash = hash,
                confidence = SignalConfidence.NORMAL,
                binding = BINDING,
                timeMs = (System.nanoTime() - t0) / 1_000_000.0,
                errorMessage = null,
                sentinel = null,
            )
        } catch (exception: Throwable) {
            // Only failures outside the probes reach here, such as in sorting or hashing; the
            // message is cut to 200 characters.
            SignalResult(
                value = null,
                hash = Constants.ABSENT_HASH,
                confidence = SignalConfidence.ABSENT,
                binding = BINDING,
                timeMs = 0.0,
                errorMessage = exception.message?.take(200),
                sentinel = SignalSentinel.THREW,
            )
        }
    }
}
