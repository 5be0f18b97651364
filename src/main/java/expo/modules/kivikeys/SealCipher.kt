package expo.modules.kivikeys

import javax.crypto.Cipher

/**
 * AES-GCM cipher in encrypt mode with the sealing key kept under `alias`; the cipher generates the IV.
 */
internal class SealCipher(private val module: KiviKeysModule, private val alias: String) : () -> Cipher {
  override fun invoke(): Cipher =
    Cipher.getInstance("AES/GCM/NoPadding").apply {
      // No IV is passed, so each init makes a fresh IV, which SealData then prepends.
      init(Cipher.ENCRYPT_MODE, module.sealingKey(alias))
    }
}
