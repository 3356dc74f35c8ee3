/*
 * Fixes the sequences of signal names: ALL in a set order, a HARDWARE subset and a mobile-only
 * extra. ANDROID_COMPOSITE is built from the lists above it when the object is initialized, so ALL
 * and MOBILE_ONLY must stay declared before it.
 */
package com.ixmevik.sdk.core

/** Ordered lists of signal names. */
object SignalOrder {
    val ALL: List<String> = listOf(
        "audio", "canvas", "webgl_gpu_identity", "webgl_params", "screen",
        "platform", "timezone", "fonts", "math", "css_probe",
        "media_devices", "webgl_gpu_trace", "webgpu", "speech_voices",
        "storage_quota", "architecture", "apple_pay",
        "audio_base_latency", "screen_frame", "js_heap_size_limit",
        "font_preferences", "webgl_pixel_readback", "user_agent_data",
        "error_stack_engine", "permissions", "webrtc_sdp"
    )

    /**
     * Every name here also appears in ALL, but in a different order.
     */
    val HARDWARE: List<String> = listOf("fonts", "webgl_gpu_identity", "platform", "timezone", "media_devices", "architecture")

    val MOBILE_ONLY: List<String> = listOf("sensor_calibration")

    /**
     * Concatenation keeps ALL's order and appends sensor_calibration, for 27 names in total.
     */
    val ANDROID_COMPOSITE: List<String> = ALL + MOBILE_ONLY
}
