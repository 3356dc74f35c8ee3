/*
 * The tamper and emulator checks as getFingerprint maps and merges them into its automation and
 * consistency results.
 */
package com.ixmevik.sdk

import android.provider.Settings
import com.ixmevik.sdk.core.AutomationResult.AutomationLikelihood
import com.ixmevik.sdk.core.ConsistencyResult.SpoofLikelihood
import com.ixmevik.sdk.core.FingerprintResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class RiskChecksTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs the fingerprint job synchronously, so each test reads the automation and consistency
     * results directly.
     */
    private fun fingerprint(): FingerprintResult = runBlocking { DoormanBenny.getFingerprint(context) }

    /**
     * Sets Build fields to release values, so that in the other tests only the field changed
     * afterwards can raise a flag.
     */
    private fun releaseDevice() {
        ShadowBuild.setFingerprint("google/husky/husky:14/UD1A.230803.041/10808477:user/release-keys")
        ShadowBuild.setTags("release-keys")
        ShadowBuild.setHardware("husky")
        ShadowBuild.setProduct("husky")
        ShadowBuild.setModel("Pixel 8 Pro")
    }

    @Test
    fun testKeysMeanRootAndACustomRom() {
        // test-keys alone is expected to raise root_detected on the automation side (score 0.75,
        // HIGH) and custom_rom_detected on the consistency side (score 0.5, MEDIUM).
        ShadowBuild.setTags("test-keys")
        val result = fingerprint()
        assertEquals(listOf("root_detected"), result.automation.flags)
        assertEquals(AutomationLikelihood.HIGH, result.automation.automationLikelihood)
        assertEquals(0.75, result.automation.score, 0.0)
        assertEquals(listOf("custom_rom_detected"), result.consistency.flags)
        assertEquals(0.5, result.consistency.score, 0.0)
        assertEquals(SpoofLikelihood.MEDIUM, result.consistency.spoofLikelihood)
    }

    @Test
    fun emulatorHardwareAndAdbAreFlagged() {
        releaseDevice()
        // An emulator hardware name and ADB switched on are expected to land on different results,
        // with one flag each: emulator_detected in automation and adb_enabled in consistency.
        ShadowBuild.setHardware("ranchu")
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val result = fingerprint()
        assertEquals(listOf("emulator_detected"), result.automation.flags)
        assertEquals(listOf("adb_enabled"), result.consistency.flags)
    }

    @Test
    fun aReleaseDeviceRaisesNoFlags() {
        releaseDevice()
        // With no flag raised, both scores are expected at 1.0 and both likelihoods LOW; compared
        // with the single-flag case, one flag lowers automation to 0.75 and consistency to 0.5.
        val result = fingerprint()
        assertTrue(result.automation.flags.isEmpty() && result.consistency.flags.isEmpty())
        assertEquals(AutomationLikelihood.LOW, result.automation.automationLikelihood)
        assertEquals(SpoofLikelihood.LOW, result.consistency.spoofLikelihood)
        assertEquals(1.0, result.automation.score, 0.0)
        assertEquals(1.0, result.consistency.score, 0.0)
    }
}
