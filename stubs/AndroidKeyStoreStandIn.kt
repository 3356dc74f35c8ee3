/*
 * Stand-in for the device's Android keystore, not a real keystore: a java.security.Provider named
 * "AndroidKeyStore" that keeps its keys in memory. It serves what DeviceIdentityStore (through
 * security-crypto's MasterKey and tink under EncryptedSharedPreferences) and StrongBoxAnchor call:
 * a KeyStore, an AES KeyGenerator and an EC KeyPairGenerator, both initialised with a
 * KeyGenParameterSpec. EC keys get a self-signed certificate that carries the spec's attestation
 * challenge under the key attestation OID. It acts as a device without StrongBox unless
 * hasStrongBox is set. A test or the example calls install() first.
 */
package com.ixmevik.sdk.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for the device keystore") {

    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** The key attestation extension's OID, under which the challenge is carried. */
        const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"

        /** Whether the device has a StrongBox; without one a StrongBox spec is refused. */
        @Volatile
        var hasStrongBox = false

        private class Entry(val key: Key, val chain: Array<Certificate>?, val created: Date = Date())

        private val entries = ConcurrentHashMap<String, Entry>()

        /**
         * Registers a fresh, empty keystore on a device without StrongBox. It goes last, so that
         * the generators below get the JVM's own AES and EC implementations by default.
         */
        @JvmStatic
        fun install() {
            Security.removeProvider(NAME)
            entries.clear()
            hasStrongBox = false
            Security.addProvider(AndroidKeyStoreStandIn())
        }

        private fun specOf(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
            params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")

        private fun selfSigned(pair: KeyPair, challenge: ByteArray?): Certificate {
            val name = X500Name("CN=Android Keystore Key")
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, Date(now), Date(now + 365L * 24 * 3600 * 1000), name, pair.public,
            )
            if (challenge != null) {
                // The device's attestation extension holds a KeyDescription sequence with the
                // challenge as one of its fields, under a chain of several certificates up to a
                // root. Here the extension is only the challenge as an OCTET STRING on one
                // self-signed certificate.
                builder.addExtension(ASN1ObjectIdentifier(ATTESTATION_OID), false, DEROctetString(challenge))
            }
            val signer = JcaContentSignerBuilder("SHA256withECDSA").build(pair.private)
            return JcaX509CertificateConverter().getCertificate(builder.build(signer))
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.chain?.firstOrNull() == cert }?.key

        /**
         * The platform AndroidKeyStore accepts imported keys and trusted certificate entries; this
         * stub refuses every import and every certificate entry.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by the generators")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by the generators")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("keys are made by the generators")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the keystore lives in memory")
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = specOf(params)
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        /**
         * The device keystore keeps key material inside and refuses a StrongBox AES spec where
         * there is none. This stub returns ordinary JVM keys whose material is readable, and it
         * ignores the StrongBox request for AES.
         */
        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialised")
            val generator = KeyGenerator.getInstance("AES")
            generator.init(if (spec.keySize > 0) spec.keySize else 256)
            val key = generator.generateKey()
            entries[spec.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = specOf(params)
        }
        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("a KeyGenParameterSpec is required")

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialised")
            if (spec.isStrongBoxBacked && !hasStrongBox) throw StrongBoxUnavailableException("no StrongBox on this device")
            val generator = KeyPairGenerator.getInstance("EC")
            // The curve is fixed to secp256r1 whatever key size or curve the spec asks for,
            // whereas the platform keystore follows the spec.
            generator.initialize(ECGenParameterSpec("secp256r1"))
            val pair = generator.generateKeyPair()
            entries[spec.keystoreAlias] = Entry(pair.private, arrayOf(selfSigned(pair, spec.attestationChallenge)))
            return pair
        }
    }
}
