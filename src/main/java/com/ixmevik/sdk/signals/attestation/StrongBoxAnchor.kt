/*
 * Creates an EC signing key in AndroidKeyStore under a fixed alias, carrying the caller's
 * attestation challenge, then reads back that key's certificate chain as the anchor payload.
 * generateAttestationKey must run before the keystore lookup because the chain is fetched by
 * ALIAS. Its Boolean result picks the "strongbox" or "tee" reason on success. Every exception
 * becomes a failure outcome with reason "error", so obtain never throws.
 */
package com.ixmevik.sdk.signals.attestation

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import com.ixmevik.sdk.core.AnchorOutcome
import java.security.KeyPairGenerator
import java.security.KeyStore

/**
 * StrongBox / Keystore attestation anchor.
 *
 * Generates a key in AndroidKeyStore (preferring StrongBox when available) and
 * retrieves its certificate chain, encoded as newline-separated Base64 DER
 * certificates.
 */
object StrongBoxAnchor {

    const val NAME = "strongbox"
    /**
     * Each call generates a new key under this same alias, so the chain read afterwards reflects
     * the latest call's challenge.
     */
    const val ALIAS = "benny_attestation_key_v1"

    fun obtain(challenge: ByteArray): AnchorOutcome = try {
        val isStrongBox = generateAttestationKey(challenge)
        // load(null) is required before the AndroidKeyStore can be queried.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A null chain returns from obtain early as a failure instead of reaching the success
        // outcome.
        val chain = ks.getCertificateChain(ALIAS)
            ?: return AnchorOutcome(
                available = false,
                status = "error",
                error = "No certificate chain returned for alias $ALIAS",
            )
        val derCerts = chain.map { it.encoded }
        AnchorOutcome(
            available = true,
            payload = encodeCertChain(derCerts),
            status = if (isStrongBox) "strongbox" else "tee",
        )
    } catch (e: Exception) {
        AnchorOutcome(
            available = false,
            status = "error",
            error = e.message?.take(200),
        )
    }

    private fun generateAttestationKey(challenge: ByteArray): Boolean {
        val kpg = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore",
        )
        // StrongBox is tried only on API 28 and above; older devices go straight to the TEE-only
        // spec.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                kpg.initialize(
                    KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    )
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAttestationChallenge(challenge)
                        .setIsStrongBoxBacked(true)
                        .build(),
                )
                kpg.generateKeyPair()
                // Returning true tells obtain the key is StrongBox-backed.
                return true
            } catch (_: StrongBoxUnavailableException) {
                // fall through to TEE-only
            }
        }
        // This is the same spec without StrongBox. It is reached below API 28 or after
        // StrongBoxUnavailableException. Any other exception propagates to obtain's catch.
        kpg.initialize(
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge)
                .build(),
        )
        kpg.generateKeyPair()
        return false
    }

    /**
     * NO_WRAP keeps each certificate's Base64 on one line, so the newline separates certificates
     * unambiguously. For example, two certificates give "A\nB", and an empty list gives "".
     */
    internal fun encodeCertChain(certs: List<ByteArray>): String =
        certs.joinToString("\n") { der -> Base64.encodeToString(der, Base64.NO_WRAP) }
}
