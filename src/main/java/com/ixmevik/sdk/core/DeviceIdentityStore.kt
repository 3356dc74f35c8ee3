/*
 * Gives the device a persistent ID kept in encrypted shared preferences. resolve returns the
 * cached ID and source when both are stored. Otherwise it reads ANDROID_ID, chooseSeed picks that
 * or a random UUID, deriveId hashes the seed with a fixed prefix and the source, and the result is
 * saved. Any failure, such as in key or preference setup, gives a fresh generated ID that is never
 * stored, so it differs on each such call.
 */
package com.ixmevik.sdk.core

import android.content.Context
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

private const val PREFS_FILE_NAME = "benny_device_identity"
private const val KEY_ID = "id"
private const val KEY_SOURCE = "source"
private const val SOURCE_ANDROID_ID = "android_id"
private const val SOURCE_GENERATED = "generated"
private const val BUGGY_ANDROID_ID = "9774d56d682e549c"
private const val DERIVE_PREFIX = "benny_device_v1"

object DeviceIdentityStore {

    fun resolve(context: Context): PersistentIdResult {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            val prefs = EncryptedSharedPreferences.create(
                context,
                PREFS_FILE_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )

            val cachedId = prefs.getString(KEY_ID, null)
            val cachedSource = prefs.getString(KEY_SOURCE, null)

            // Both values must be non-blank. If either is missing, the ID is derived again and
            // both keys are overwritten.
            if (!cachedId.isNullOrBlank() && !cachedSource.isNullOrBlank()) {
                return PersistentIdResult(
                    cachedId,
                    cachedSource,
                    cachedSource == SOURCE_ANDROID_ID,
                )
            }

            // A failed lookup becomes null, which chooseSeed treats as missing and replaces with a
            // random UUID.
            val rawAndroidId = try {
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID,
                )
            } catch (_: Exception) {
                null
            }

            val (seed, source) = chooseSeed(rawAndroidId)
            val id = deriveId(seed, source)

            // apply writes asynchronously, so the ID is returned before it reaches disk.
            prefs.edit()
                .putString(KEY_ID, id)
                .putString(KEY_SOURCE, source)
                .apply()

            PersistentIdResult(
                id,
                source,
                source == SOURCE_ANDROID_ID,
            )
        } catch (_: Exception) {
            val fallbackId = deriveId(UUID.randomUUID().toString(), SOURCE_GENERATED)
            PersistentIdResult(
                fallbackId,
                SOURCE_GENERATED,
                false,
            )
        }
    }

    internal fun chooseSeed(androidId: String?): Pair<String, String> {
        // Null, blank or BUGGY_ANDROID_ID all fall back to a generated seed. For example, null
        // gives (random UUID, "generated").
        return if (androidId.isNullOrBlank() || androidId == BUGGY_ANDROID_ID) {
            UUID.randomUUID().toString() to SOURCE_GENERATED
        } else {
            androidId to SOURCE_ANDROID_ID
        }
    }

    internal fun deriveId(seed: String, source: String): String {
        // The source is hashed in, so one seed gives different IDs under the two sources.
        val material = "$DERIVE_PREFIX|$source|$seed"
        return Hash.hash64(material)
    }
}
