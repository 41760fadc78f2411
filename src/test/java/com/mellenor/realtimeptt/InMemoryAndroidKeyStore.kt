/*
 * Stands in for Android's keystore provider in JVM tests, where registering it maps the
 * "AndroidKeyStore" key store type and AES key generation to the nested Generator and Store.
 * Generator takes an alias from a KeyGenParameterSpec and files each new key under it in the
 * companion map. Store reads, lists and deletes entries in that same map, so a key generated under
 * an alias can later be fetched by KeyStore.getKey with that alias. Only secret-key entries exist:
 * certificate queries answer null or false, and every write other than key generation throws.
 */
package com.mellenor.realtimeptt

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The "AndroidKeyStore" provider, which Robolectric lacks: the AES keys the app generates under an alias are
 * kept in memory and handed back by that alias. Add it with `Security.addProvider`, remove it after the test.
 */
internal class InMemoryAndroidKeyStore : Provider("AndroidKeyStore", 1.0, "AES keys in memory") {
    init {
        // The JCA looks up engines by these "type.algorithm" names and creates the named classes
        // by reflection, which needs public no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * Set by engineInit; engineGenerateKey files its key under whatever alias the last init
         * gave.
         */
        private var alias = ""

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any other spec type fails this cast. Only the alias is read, and the spec's key size
            // and purposes are ignored.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        /**
         * Init without a spec is refused, because there would be no alias to store the key under.
         */
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        /**
         * Always a fresh random 256-bit key; generating again under the same alias replaces the
         * earlier key.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { keys[alias] = it }
    }

    class Store : KeyStoreSpi() {
        /**
         * Loading reads nothing, because the contents are the shared map.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    companion object {
        /**
         * Shared by every Generator and Store instance and kept across tests in the same JVM; only
         * engineDeleteEntry removes keys.
         */
        private val keys = ConcurrentHashMap<String, SecretKey>()
    }
}
