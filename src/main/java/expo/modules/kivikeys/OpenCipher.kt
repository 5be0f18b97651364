/*
 * Builds an AES-GCM decrypt cipher from the module's sealing key for alias. It takes the IV from
 * the first 12 bytes of the sealed data and expects a 128-bit tag.
 */
package expo.modules.kivikeys

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

internal class OpenCipher(
  private val module: KiviKeysModule,
  private val alias: String,
  private val sealedData: ByteArray,
) : () -> Cipher {
  override fun invoke(): Cipher =
    Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(
        Cipher.DECRYPT_MODE,
        module.sealingKey(alias),
        GCMParameterSpec(128 /* bit auth tag */, sealedData.copyOfRange(0, 12) /* copy IV */),
      )
    }
}
