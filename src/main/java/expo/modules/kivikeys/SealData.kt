package expo.modules.kivikeys

import javax.crypto.Cipher

/** Prepends the IV to the ciphertext. */
internal class SealData(private val data: ByteArray) : (Cipher) -> ByteArray {
  /**
   * The IV is read before doFinal runs; the opening side splits this output at byte 12.
   */
  override fun invoke(c: Cipher): ByteArray = c.iv + c.doFinal(data)
}
