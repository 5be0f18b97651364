/*
 * Acts as a platform passkey authenticator. create makes a random credential id, a P-256 signing
 * key and an HMAC key in the Android keystore under aliases derived from that id, and stores the
 * passkey's metadata as a JSON array in shared preferences. registration builds the registration
 * JSON from the returned public key. assertion raises and saves the sign count, then signs the
 * authenticator data plus the client data hash. prf and assertion find keys by the same alias
 * scheme, so create must have run for a passkey first.
 */
package expo.modules.kivikeys

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * Platform passkey authenticator backed by the Android keystore:
 *  • ECDSA P-256 signing keys, gated by a biometric / device-credential prompt,
 *    preferring StrongBox.
 *  • HMAC-SHA256 keys evaluating the PRF extension over the WebAuthn PRF salt.
 */
object Authenticator {
  const val RP_ID = "relyingparty.example"
  /**
   * Seconds that one successful user authentication keeps both keys usable.
   */
  private const val AUTH_SECONDS = 15
  // AAGUID reported in the attested credential data of a registration.
  private val AAGUID = byteArrayOf(0x4d, 0x94.toByte(), 0x5a, 0xed.toByte(), 0xdb.toByte(), 0xee.toByte(), 0x49, 0xc9.toByte(),
    0x8f.toByte(), 0xf8.toByte(), 0x7d, 0x52, 0x81.toByte(), 0x03, 0x1d, 0xde.toByte())

  /**
   * Metadata kept per credential; the keystore aliases are built from id, so id must stay the
   * b64url form that create produces.
   */
  data class Passkey(
    val id: String,          // b64url credential id
    val rpId: String,
    val userHandle: String,
    val userName: String,
    val displayName: String,
    var signCount: Long,
  )

  /**
   * Unpadded, unwrapped URL-safe Base64; its output serves both as keystore alias suffix and as
   * JSON value.
   */
  private fun b64u(b: ByteArray): String =
    Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
  /**
   * Inverse of b64u; registration uses it to recover the raw credential id bytes.
   */
  fun fromB64u(s: String): ByteArray = Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
  /**
   * Hashes the parts as if concatenated, so sha256(a, b) equals the digest of a followed by b.
   */
  private fun sha256(vararg parts: ByteArray): ByteArray {
    val m = MessageDigest.getInstance("SHA-256")
    for (p in parts) m.update(p)
    return m.digest()
  }

  private fun prefs(context: Context) =
    context.getSharedPreferences("kivi-passkeys", Context.MODE_PRIVATE)
  /**
   * Reads every stored passkey from the single "all" entry; a missing entry yields an empty list,
   * and an object lacking a field makes getString or getLong throw.
   */
  fun list(context: Context): List<Passkey> {
    val arr = JSONArray(prefs(context).getString("all", "[]"))
    return (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
      Passkey(o.getString("id"), o.getString("rpId"), o.getString("userHandle"),
        o.getString("userName"), o.getString("displayName"), o.getLong("signCount"))
    }
  }
  /**
   * Overwrites the whole stored array with the given list, so callers must pass the full set, not
   * just the changed passkey.
   */
  private fun save(context: Context, passkeys: List<Passkey>) {
    val arr = JSONArray()
    for (p in passkeys) arr.put(JSONObject()
      .put("id", p.id).put("rpId", p.rpId).put("userHandle", p.userHandle)
      .put("userName", p.userName).put("displayName", p.displayName)
      .put("signCount", p.signCount))
    prefs(context).edit().putString("all", arr.toString()).apply()
  }

  /**
   * Loaded once on first use and shared by prf and assertion for key lookup.
   */
  private val keyStore: KeyStore by lazy { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }
  /**
   * Both keys demand a strong biometric or device credential within the last AUTH_SECONDS, and
   * stay valid when new biometrics are enrolled.
   */
  private fun authSpec(builder: KeyGenParameterSpec.Builder, strongBox: Boolean): KeyGenParameterSpec {
    builder
      .setUserAuthenticationRequired(true)
      .setUserAuthenticationParameters(AUTH_SECONDS, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
      .setInvalidatedByBiometricEnrollment(false)
    if (strongBox) builder.setIsStrongBoxBacked(true)
    return builder.build()
  }
  /**
   * Tries make with StrongBox first and, on any exception, calls it again without StrongBox, so a
   * device lacking StrongBox still gets a key.
   */
  private fun <T> preferStrongBox(make: (Boolean) -> T): T = try { make(true) } catch (_: Exception) { make(false) }

  /** Create: sign + prf keys under the Android keystore (user-authentication-gated). Saves the passkey and
   *  returns it with its P-256 public key. */
  fun create(context: Context, rpId: String, userHandle: String, userName: String, displayName: String):
      Pair<Passkey, ECPublicKey> {
    // 32 random bytes become the credential id; its b64url form, 43 characters, names both
    // keystore aliases.
    val idBytes = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
    val alias = "passkey.${b64u(idBytes)}"
    val publicKey = preferStrongBox { strongBox ->
      val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
      kpg.initialize(authSpec(KeyGenParameterSpec.Builder("$alias.sign", KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256), strongBox))
      kpg.generateKeyPair().public as ECPublicKey
    }
    // The HMAC key is generated with the sign purpose, which the Mac computation in prf relies on.
    preferStrongBox { strongBox ->
      val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
      kg.init(authSpec(KeyGenParameterSpec.Builder("$alias.prf", KeyProperties.PURPOSE_SIGN), strongBox))
      kg.generateKey()
    }
    val passkey = Passkey(b64u(idBytes), rpId, userHandle, userName, displayName, 0)
    // Appends the new passkey to the stored list and saves it before returning.
    save(context, list(context) + passkey)
    return passkey to publicKey
  }

  /** PRF (hmac-secret) for [input], evaluated with the passkey's keystore HMAC key. */
  fun prf(passkey: Passkey, input: ByteArray): ByteArray {
    // The effective HMAC input is sha256("WebAuthn PRF" || 0x00 || input) — the WebAuthn PRF salt.
    val salt = sha256("WebAuthn PRF".toByteArray(Charsets.UTF_8), byteArrayOf(0), input)
    // Mac.init throws if the user has not authenticated within AUTH_SECONDS.
    val key = keyStore.getKey("passkey.${passkey.id}.prf", null) as SecretKey
    return Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(salt)
  }

  private fun authData(rpId: String, signCount: Long, attested: ByteArray?): ByteArray {
    // Example: a registration gives 0x40 | 0x01 | 0x04 = 0x45, an assertion 0x05.
    val flags = ((if (attested != null) 0x40 else 0) or 0x01 or 0x04).toByte() // AT | UP | UV
    // Layout: 32-byte rpId hash, one flag byte, four-byte big-endian sign count, then the attested
    // data when present.
    return ByteArrayOutputStream().apply {
      write(sha256(rpId.toByteArray(Charsets.UTF_8)))
      write(flags.toInt())
      // Only the low 32 bits of signCount are written; for example 258 becomes 00 00 01 02.
      write(byteArrayOf(((signCount ushr 24) and 0xFF).toByte(), ((signCount ushr 16) and 0xFF).toByte(),
        ((signCount ushr 8) and 0xFF).toByte(), (signCount and 0xFF).toByte()))
      if (attested != null) write(attested)
    }.toByteArray()
  }
  /**
   * Forces a coordinate to 32 bytes: BigInteger.toByteArray may add a leading sign byte, giving 33
   * bytes that are trimmed, or drop leading zeros, giving fewer bytes that are left-padded.
   */
  private fun coordBytes(n: BigInteger): ByteArray {
    val raw = n.toByteArray()
    return when {
      raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
      raw.size < 32 -> ByteArray(32 - raw.size) + raw
      else -> raw
    }
  }
  private fun coseKey(pub: ECPublicKey): ByteArray =
    Cbor.map(listOf(
      Cbor.encodeInt(1) to Cbor.encodeInt(2),                 // kty EC2
      Cbor.encodeInt(3) to Cbor.encodeInt(-7),                // alg ES256
      Cbor.encodeInt(-1) to Cbor.encodeInt(1),                // crv P-256
      Cbor.encodeInt(-2) to Cbor.bytes(coordBytes(pub.w.affineX)),
      Cbor.encodeInt(-3) to Cbor.bytes(coordBytes(pub.w.affineY)),
    ))

  /**
   * The PublicKeyCredential JSON of a registration: a "none" attestation over authenticator
   * data that carries the AAGUID, the credential id and the COSE public key; `signCount`
   * starts at 0; `transports` internal+hybrid; `publicKeyAlgorithm` -7 (ES256).
   */
  fun registration(passkey: Passkey, pub: ECPublicKey, clientDataJSON: ByteArray?, prfFirst: ByteArray?): String {
    // Attested credential data is the AAGUID, the id length as two big-endian bytes (32 gives 00
    // 20), the id, then the COSE key.
    val credentialId = fromB64u(passkey.id)
    val attestedData = AAGUID + byteArrayOf((credentialId.size ushr 8).toByte(), (credentialId.size and 0xFF).toByte()) +
      credentialId + coseKey(pub)
    // Registration always reports a sign count of 0 and sets the attested-data flag.
    val authenticatorData = authData(passkey.rpId, 0, attestedData)
    // Format "none" with an empty attStmt means no attestation signature is produced.
    val attestationObject = Cbor.map(listOf(
      (Cbor.text("fmt") to Cbor.text("none")),
      (Cbor.text("attStmt") to Cbor.map(emptyList())),
      (Cbor.text("authData") to Cbor.bytes(authenticatorData)),
    ))
    // prf.enabled is always reported; results.first appears only when the caller passes prfFirst.
    val prf = JSONObject().put("enabled", true).also {
      if (prfFirst != null) it.put("results", JSONObject().put("first", b64u(prfFirst)))
    }
    return JSONObject()
      .put("id", passkey.id).put("rawId", passkey.id).put("type", "public-key").put("authenticatorAttachment", "platform")
      .put("response", JSONObject()
        .put("clientDataJSON", if (clientDataJSON == null) "" else b64u(clientDataJSON))
        .put("attestationObject", b64u(attestationObject)).put("authenticatorData", b64u(authenticatorData))
        .put("transports", JSONArray().put("internal").put("hybrid")).put("publicKeyAlgorithm", -7)
        .put("publicKey", b64u(pub.encoded)))
      .put("clientExtensionResults", JSONObject().put("prf", prf))
      .toString()
  }

  /** The assertion JSON, signed by the passkey's keystore key after bumping and saving its sign count. */
  fun assertion(context: Context, passkey: Passkey, clientDataHash: ByteArray, clientDataJSON: ByteArray?, prfFirst: ByteArray?): String {
    // The count is raised and saved before signing, so a failed signature still leaves the stored
    // count incremented.
    passkey.signCount += 1
    // Replaces the stored entry with the same id; if none matches, the list is saved unchanged.
    val all = list(context).map { if (it.id == passkey.id) passkey else it }
    save(context, all)
    val authenticatorData = authData(passkey.rpId, passkey.signCount, null)
    // initSign throws unless the user authenticated within AUTH_SECONDS.
    val key = keyStore.getKey("passkey.${passkey.id}.sign", null) as PrivateKey
    // The signed message is authenticatorData followed by clientDataHash, which should be the
    // SHA-256 of the clientDataJSON sent alongside.
    val signature = Signature.getInstance("SHA256withECDSA").apply {
      initSign(key); update(authenticatorData); update(clientDataHash)
    }.sign()
    return JSONObject()
      .put("id", passkey.id).put("rawId", passkey.id).put("type", "public-key").put("authenticatorAttachment", "platform")
      .put("response", JSONObject()
        .put("clientDataJSON", if (clientDataJSON == null) "" else b64u(clientDataJSON))
        .put("authenticatorData", b64u(authenticatorData))
        .put("signature", b64u(signature)).put("userHandle", passkey.userHandle))
      .put("clientExtensionResults", JSONObject().also {
        // Unlike registration, prf is left out entirely when prfFirst is null.
        if (prfFirst != null) it.put("prf", JSONObject().put("results", JSONObject().put("first", b64u(prfFirst))))
      })
      .toString()
  }

  /**
   * Produces compact client data JSON with crossOrigin false; passing it to hash gives the
   * clientDataHash that assertion expects.
   */
  fun clientData(type: String, challenge: String, origin: String): ByteArray =
    JSONObject().put("type", type).put("challenge", challenge).put("origin", origin).put("crossOrigin", false)
      .toString().toByteArray(Charsets.UTF_8)

  /**
   * Single-part SHA-256 exposed to callers of this object.
   */
  fun hash(bytes: ByteArray): ByteArray = sha256(bytes)
}
