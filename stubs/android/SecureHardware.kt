// Stand-in for the phone's secure hardware (the AndroidKeyStore provider, a device): a provider
// named "AndroidKeyStore" that reads alias, size and curve from KeyGenParameterSpec, keeps the keys
// in memory and makes them with the sandbox's other providers, so the real Cipher, Signature and
// Mac use them. It asks no user: the prompt stands before each use, as on the phone.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object SecureHardware {
  private val keys = ConcurrentHashMap<String, Any>()  // alias -> SecretKey or KeyPair

  /** A fresh, empty keystore, last among the providers (Security is shared by every sandbox). */
  fun install() {
    keys.clear()
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "secure hardware stand-in") {
      init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", PairMaker::class.java.name)
        put("KeyGenerator.AES", AesMaker::class.java.name)
        put("KeyGenerator.HmacSHA256", HmacMaker::class.java.name)
      }
    })
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? =
      keys[alias].let { if (it is KeyPair) it.private else it as Key? }
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineAliases() = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    /**
     * The real AndroidKeyStore returns a certificate for a generated key pair, but this stub
     * returns null for every alias.
     */
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * The real AndroidKeyStore can import keys through setEntry with KeyProtection, but this stub
     * refuses every import.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = refuse()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = refuse()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = refuse()
    override fun engineStore(stream: OutputStream, password: CharArray?) = refuse()
    private fun refuse(): Nothing = throw UnsupportedOperationException("keys are made inside the keystore")
  }

  class PairMaker : KeyPairGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec
    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("give a KeyGenParameterSpec")
    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
    /**
     * The real AndroidKeyStore takes the EC curve from the spec's key size when no parameter spec
     * is given, but this stub ignores keySize and uses secp256r1.
     */
    override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC")
      .apply { initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }
      .generateKeyPair().also { keys[spec.keystoreAlias] = it }
  }

  open class SecretMaker(private val algorithm: String) : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("give a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("give a KeyGenParameterSpec")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
    override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance(algorithm)
      .apply { if (spec.keySize > 0) init(spec.keySize) }
      .generateKey().also { keys[spec.keystoreAlias] = it }
  }
  class AesMaker : SecretMaker("AES")
  class HmacMaker : SecretMaker("HmacSHA256")
}
