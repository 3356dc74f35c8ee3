/*
 * The attestation job: the StrongBox anchor on the keystore stand-in, and getAttestation with Play
 * Integrity's real library, which fails at once here for want of a Play Store.
 */
package com.ixmevik.sdk

import android.os.Looper
import android.util.Base64
import com.ixmevik.sdk.core.AttestationConfig
import com.ixmevik.sdk.core.AttestationResult
import com.ixmevik.sdk.signals.attestation.StrongBoxAnchor
import com.ixmevik.sdk.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.bouncycastle.asn1.ASN1OctetString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class AttestationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val challenge = "challenge-0123456789".toByteArray()
    private val nonce = "bm9uY2Utbm9uY2Utbm9uY2Utbm9uY2U"

    /**
     * Runs before each test: install removes the provider, empties its key entries and resets
     * hasStrongBox to false, so the flag set in one test does not carry into the next.
     */
    @Before
    fun registerKeystore() = AndroidKeyStoreStandIn.install()

    /**
     * The payload is read line by line with the leaf certificate on the first line, decoded as
     * Base64 DER without line wrapping.
     */
    private fun firstCertificate(payload: String): X509Certificate {
        val der = Base64.decode(payload.lines().first(), Base64.NO_WRAP)
        return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
    }

    /**
     * getExtensionValue returns the extension value wrapped in an OCTET STRING, and
     * AndroidKeyStoreStandIn stores the challenge as an OCTET STRING inside it, so unwrapping
     * twice gives the raw challenge bytes.
     */
    private fun challengeOf(certificate: X509Certificate): ByteArray {
        val extension = certificate.getExtensionValue(AndroidKeyStoreStandIn.ATTESTATION_OID)
        return ASN1OctetString.getInstance(ASN1OctetString.getInstance(extension).octets).octets
    }

    @Test
    fun strongBoxChainCarriesTheChallengeAndTheGeneratedKey() {
        // AndroidKeyStoreStandIn starts without StrongBox, so the anchor is expected to report the
        // TEE path.
        val outcome = StrongBoxAnchor.obtain(challenge)
        assertTrue(outcome.available)
        assertEquals("tee", outcome.status)

        val certificate = firstCertificate(outcome.payload!!)
        assertArrayEquals(challenge, challengeOf(certificate))

        // Signing with the stored private key and verifying with the certificate's public key ties
        // the certificate to the key generated under ALIAS.
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getKey(StrongBoxAnchor.ALIAS, null) as PrivateKey
        val signed = Signature.getInstance("SHA256withECDSA").run { initSign(key); update(challenge); sign() }
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(certificate.publicKey); update(challenge) }
        assertTrue(verifier.verify(signed))

        // Once the keystore claims a StrongBox, a new obtain call is expected to report strongbox
        // instead of tee.
        AndroidKeyStoreStandIn.hasStrongBox = true
        assertEquals("strongbox", StrongBoxAnchor.obtain(challenge).status)
    }

    @Test
    fun disabledAttestationTriesNeitherAnchor() = runBlocking {
        // With no config argument, both anchors are expected to report disabled without trying
        // anything.
        val result = DoormanBenny.getAttestation(context, nonce, challenge)
        assertEquals("disabled", result.playIntegrity?.status)
        assertEquals("disabled", result.strongBox?.status)
    }

    @Test
    fun enabledAttestationReportsPlayIntegrityFailureAndTheChain() {
        // Play Integrity posts its listener to the main looper: call off the main thread and idle it.
        val call = CompletableFuture.supplyAsync {
            // Runs on a pool thread, so the test thread stays free to drain the main looper.
            runBlocking(Dispatchers.IO) {
                DoormanBenny.getAttestation(context, nonce, challenge, AttestationConfig(enabled = true))
            }
        }
        // Idles the main looper until the call completes, which lets the posted listener run; the
        // sleep keeps the loop from spinning.
        while (!call.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val result: AttestationResult = call.get()
        assertEquals("error", result.playIntegrity?.status)
        assertTrue(result.playIntegrity?.error.orEmpty().contains("Play Store"))
        assertEquals("tee", result.strongBox?.status)
        assertArrayEquals(challenge, challengeOf(firstCertificate(result.strongBox?.payload!!)))
    }

    @Test
    fun aCallerBlockingTheMainThreadGetsATimeout() = runBlocking {
        // Called on the test thread, which is the main looper's thread here, so the posted
        // listener cannot run while this waits; after 200 ms the result is expected to be timeout
        // with no payload.
        val result = DoormanBenny.getAttestation(
            context, nonce, challenge, AttestationConfig(enabled = true), timeoutMs = 200,
        )
        assertEquals("timeout", result.playIntegrity?.status)
        assertNull(result.playIntegrity?.payload)
    }
}
