/*
 * Decides whether the device looks like an emulator by reading android.os.Build properties into a
 * probe and matching them against known text. check fills the probe from the running device and
 * hands it to classifyEmulator. classifyEmulator tests the fields in a fixed order and stops at
 * the first match.
 */
package com.ixmevik.sdk.checks

import android.content.Context
import android.os.Build

/**
 * Emulator detection from build fingerprint, hardware, product, model, and optional GPU renderer.
 */
object EmulatorCheck {

    /**
     * Holds the raw Build values as plain strings, so classification never reads Build itself;
     * glRenderer may be null, and the renderer test is then skipped.
     */
    data class EmulatorProbe(
        val fingerprint: String,
        val hardware: String,
        val product: String,
        val model: String,
        val manufacturer: String,
        val brand: String,
        val device: String,
        val glRenderer: String?,
    )

    data class EmulatorResult(
        val isEmulator: Boolean,
        val confidence: Double,
        val flags: List<String>
    )

    /**
     * Build fields can be null, so orEmpty turns each into an empty string. check passes no
     * renderer, so only the Build-based tests apply here.
     */
    fun check(context: Context): EmulatorResult {
        return try {
            val probe = EmulatorProbe(
                fingerprint = Build.FINGERPRINT.orEmpty(),
                hardware = Build.HARDWARE.orEmpty(),
                product = Build.PRODUCT.orEmpty(),
                model = Build.MODEL.orEmpty(),
                manufacturer = Build.MANUFACTURER.orEmpty(),
                brand = Build.BRAND.orEmpty(),
                device = Build.DEVICE.orEmpty(),
                glRenderer = null,
            )
            classifyEmulator(probe)
        } catch (_: Throwable) {
            // Any Throwable while reading Build or classifying gives a non-emulator result with
            // zero confidence and no flags instead of propagating.
            EmulatorResult(false, 0.0, emptyList())
        }
    }

    /**
     * Each later test runs only while fired is empty, so fired holds at most one
     * "emulator_detected" entry. For example, a fingerprint containing "generic" fires at the
     * first test, and the hardware, product, model and renderer tests are skipped.
     */
    internal fun classifyEmulator(probe: EmulatorProbe): EmulatorResult {
        val fired = mutableListOf<String>()

        val fingerprint = probe.fingerprint.lowercase()
        // These are substring matches on the lowercased fingerprint, so the words may appear
        // anywhere in it.
        if (fingerprint.contains("generic") ||
            fingerprint.contains("unknown") ||
            fingerprint.contains("emulator") ||
            fingerprint.contains("sdk")
        ) {
            fired.add("emulator_detected")
        }

        if (fired.isEmpty()) {
            val hardware = probe.hardware.lowercase()
            // Hardware must equal one of these names exactly after lowercasing; a longer value
            // that only contains one of them does not match.
            when (hardware) {
                "goldfish", "vbox86", "ranchu" -> fired.add("emulator_detected")
            }
        }

        if (fired.isEmpty()) {
            val product = probe.product.lowercase()
            if (product.contains("sdk") ||
                product.contains("emulator") ||
                product.contains("sdk_gphone")
            ) {
                fired.add("emulator_detected")
            }
        }

        if (fired.isEmpty()) {
            val model = probe.model.lowercase()
            // A model "Android SDK built for x86" lowercases to text that contains "android sdk
            // built for" and fires.
            if (model.contains("emulator") || model.contains("android sdk built for")) {
                fired.add("emulator_detected")
            }
        }

        if (fired.isEmpty()) {
            // The ?. operator keeps a null renderer null, and the null check then skips this test
            // entirely.
            val renderer = probe.glRenderer?.lowercase()
            if (renderer != null && (
                    renderer.contains("swiftshader") ||
                        renderer.contains("angle")
                    )
            ) {
                fired.add("emulator_detected")
            }
        }

        // Confidence is all or nothing: 1.0 when any test fired, otherwise 0.0, and fired becomes
        // the flags list.
        val isEmulator = fired.isNotEmpty()
        return EmulatorResult(
            isEmulator = isEmulator,
            confidence = if (isEmulator) 1.0 else 0.0,
            flags = fired
        )
    }
}
