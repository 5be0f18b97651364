/*
 * Decrypts sealed data with a prepared cipher, skipping the leading 12-byte IV.
 */
package expo.modules.kivikeys

import javax.crypto.Cipher

internal class OpenData(private val sealedData: ByteArray) : (Cipher) -> ByteArray {
  override fun invoke(c: Cipher): ByteArray =
    c.doFinal(sealedData.copyOfRange(12, sealedData.size))
}
