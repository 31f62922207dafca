// Stands in for the Android Keystore ("AndroidKeyStore" provider), which Robolectric lacks and
// data/KeystoreBox needs: a KeyStore that holds keys in memory and an AES KeyGenerator that takes a
// KeyGenParameterSpec and stores the key it makes under the spec's alias. Install with install().
package stubs.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore") {
    private val saved: MutableMap<String, SecretKey> = ConcurrentHashMap()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "stubs.host.Store", null, null) {
            override fun newInstance(p: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", "stubs.host.AesGen", null, null) {
            override fun newInstance(p: Any?): Any = AesGen()
        })
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = saved[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the moment of the call, unlike Android Keystore, which gives the time the entry
         * was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in saved) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            saved[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("only secret keys")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { saved.remove(alias) }
        override fun engineAliases() = Collections.enumeration(saved.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in saved
        override fun engineSize() = saved.size
        override fun engineIsKeyEntry(alias: String) = alias in saved
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    private inner class AesGen : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        private val random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Read by name, not by class: each Robolectric sandbox loads its own KeyGenParameterSpec.
            if (params?.javaClass?.name != "android.security.keystore.KeyGenParameterSpec") {
                throw java.security.InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
            }
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            // An unset size gives 256 bits here, whereas Android Keystore makes 128-bit AES keys
            // when the spec sets none.
            size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("not initialised")
            // The key is a plain SecretKeySpec: its getEncoded gives its bytes, and it carries
            // none of the spec's purposes, modes or padding. Android Keystore keys give null from
            // getEncoded and enforce those limits.
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            saved[name] = key
            return key
        }
    }

    companion object {
        /** Adds the provider once per JVM; later calls keep the first one and its keys. */
        @JvmStatic
        fun install() = synchronized(this) {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
