/*
 * The persistent install id, resolved with the keystore stand-in registered, directly and as the
 * fingerprint and device id jobs carry it.
 */
package com.ixmevik.sdk.core

import android.provider.Settings
import com.ixmevik.sdk.DoormanBenny
import com.ixmevik.sdk.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersistentIdTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * resolve keeps its id through the keystore, so the provider is registered fresh, with no
     * stored keys, before each test.
     */
    @Before
    fun registerKeystore() = AndroidKeyStoreStandIn.install()

    private fun setAndroidId(value: String) {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, value)
    }

    @Test
    fun withoutAndroidIdAGeneratedIdIsStoredAndKept() {
        // With no ANDROID_ID set, a generated id is expected. The second resolve must return an
        // equal result, so the first one was stored and read back.
        val first = DeviceIdentityStore.resolve(context)
        val second = DeviceIdentityStore.resolve(context)
        assertEquals("generated", first.source)
        assertFalse(first.reinstallStable)
        assertEquals(first, second)
    }

    @Test
    fun aUsableAndroidIdIsTheSource() {
        setAndroidId("3f1c2a9b7d6e5f40")
        val result = DeviceIdentityStore.resolve(context)
        assertEquals("android_id", result.source)
        assertTrue(result.reinstallStable)
        // The id is the hash of the prefix, the source name and the raw value joined with |, and
        // it is expected to survive reinstalls.
        assertEquals(Hash.hash64("benny_device_v1|android_id|3f1c2a9b7d6e5f40"), result.id)
    }

    @Test
    fun theBuggyAndroidIdIsNotUsed() {
        // This particular value is rejected, and resolve falls back to a generated id just as when
        // none is set.
        setAndroidId("9774d56d682e549c")
        assertEquals("generated", DeviceIdentityStore.resolve(context).source)
    }

    @Test
    fun fingerprintAndDeviceIdCarryTheSamePersistentId() = runBlocking {
        // Both jobs, and a repeated fingerprint call, are expected to carry the same persistent
        // id.
        val fingerprint = DoormanBenny.getFingerprint(context)
        val deviceId = DoormanBenny.getDeviceId(context)
        assertNotNull(fingerprint.persistentId)
        assertEquals(fingerprint.persistentId, deviceId.persistentId)
        assertEquals(fingerprint.persistentId, DoormanBenny.getFingerprint(context).persistentId)
    }
}
