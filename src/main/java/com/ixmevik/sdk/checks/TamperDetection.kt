/*
 * Collects device-integrity signals for the running app and reports them as three booleans plus a
 * list of flag strings. check drives everything: buildRootProbe gathers file and package checks
 * into a RootProbe, and detectRoot judges root from it. check then asks about an attached
 * debugger, hooking tools, the build tags and the ADB setting. Each probe turns its own failures
 * into false, and if anything still escapes, check returns an all-false result with no flags.
 */
package com.ixmevik.sdk.checks

import android.content.Context
import android.os.Build
import android.os.Debug
import android.provider.Settings
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

object TamperDetection {

    /**
     * Outcome of check. flags holds one string per signal that fired, so it can contain
     * custom_rom_detected or adb_enabled even when all three booleans are false.
     */
    data class TamperResult(
        val isRooted: Boolean,
        val hasDebugger: Boolean,
        val hasFrida: Boolean,
        val flags: List<String>,
    )

    /**
     * Raw inputs to detectRoot, gathered by buildRootProbe, so detectRoot itself never touches the
     * filesystem or the package manager.
     */
    data class RootProbe(
        val buildTags: String?,
        val suPathExists: Boolean,
        val magiskPathExists: Boolean,
        val superuserApkExists: Boolean,
        val magiskPackageExists: Boolean,
        val supersuPackageExists: Boolean,
    )

    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su",
        "/system/sbin/su", "/vendor/bin/su"
    )

    private val MAGISK_PATHS = listOf(
        "/system/app/Superuser.apk",
        "/data/adb/magisk",
        "/sbin/.magisk"
    )

    /**
     * Returns true as soon as any probe is positive, and a null buildTags counts as not test-keys.
     * Example: tags "release-keys" with only supersuPackageExists true still gives true.
     */
    internal fun detectRoot(probe: RootProbe): Boolean {
        if (probe.buildTags?.contains("test-keys") == true) return true
        if (probe.suPathExists) return true
        if (probe.magiskPathExists) return true
        if (probe.superuserApkExists) return true
        if (probe.magiskPackageExists) return true
        if (probe.supersuPackageExists) return true
        return false
    }

    /**
     * Any tag string other than exactly release-keys, including null, counts as custom.
     */
    internal fun isCustomRom(tags: String?): Boolean = tags != "release-keys"

    private fun buildRootProbe(context: Context): RootProbe {
        val suExists = SU_PATHS.any { File(it).exists() }
        val magiskExists = MAGISK_PATHS.any { File(it).exists() }
        val superuserApkExists = File("/system/app/Superuser.apk").exists()

        // getPackageInfo throws when the package is absent, so a runCatching success means it is
        // installed. The outer catch covers failures in getting the package manager itself.
        val (magiskPkg, supersuPkg) = try {
            val pm = context.packageManager
            val magisk = runCatching { pm.getPackageInfo("com.topjohnwu.magisk", 0) }.isSuccess
            val supersu = runCatching { pm.getPackageInfo("eu.chainfire.supersu", 0) }.isSuccess
            magisk to supersu
        } catch (_: Throwable) {
            false to false
        }

        return RootProbe(
            buildTags = Build.TAGS,
            suPathExists = suExists,
            magiskPathExists = magiskExists,
            superuserApkExists = superuserApkExists,
            magiskPackageExists = magiskPkg,
            supersuPackageExists = supersuPkg,
        )
    }

    private fun detectXposedOrFridaMaps(): Boolean {
        return try {
            // useLines closes the file after the scan. The match is a case-sensitive substring
            // test on each mapping line.
            File("/proc/self/maps").useLines { lines ->
                lines.any { it.contains("frida") || it.contains("xposed") || it.contains("substrate") }
            }
        } catch (_: Throwable) { false }
    }

    private fun detectXposedClass(): Boolean {
        return try {
            Class.forName("de.robv.android.xposed.XposedBridge")
            true
        } catch (_: Throwable) { false }
    }

    // Probes the local port a frida server listens on by default.
    private fun isFridaPortOpen(): Boolean {
        return try {
            // The 100 ms connect timeout bounds the wait when nothing answers, and any refusal or
            // timeout yields false.
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", 27042), 100); true }
        } catch (_: Throwable) { false }
    }

    private fun isAdbEnabled(context: Context): Boolean {
        return try {
            // If the setting is missing, it defaults to 0 and is reported as disabled.
            Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        } catch (_: Throwable) { false }
    }

    fun check(context: Context): TamperResult {
        return try {
            val flags = mutableListOf<String>()

            val probe = buildRootProbe(context)
            val isRooted = detectRoot(probe)
            if (isRooted) flags.add("root_detected")

            val hasDebugger = try { Debug.isDebuggerConnected() } catch (_: Throwable) { false }
            if (hasDebugger) flags.add("debugger_attached")

            // The || short-circuits, so the maps scan and the socket probe run only when the
            // earlier checks return false.
            val hasFrida = detectXposedClass() || detectXposedOrFridaMaps() || isFridaPortOpen()
            if (hasFrida) flags.add("hook_framework_detected")

            // Reads Build.TAGS directly rather than probe.buildTags, though both come from the
            // same field.
            if (isCustomRom(Build.TAGS)) flags.add("custom_rom_detected")
            if (isAdbEnabled(context)) flags.add("adb_enabled")

            TamperResult(isRooted, hasDebugger, hasFrida, flags)
        } catch (_: Throwable) {
            TamperResult(false, false, false, emptyList())
        }
    }
}
