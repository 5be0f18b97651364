package expo.modules.kivikeys

/**
 * The CBOR (RFC 8949) items that WebAuthn's attestation needs, each given as its encoded bytes:
 * integers (major types 0 and 1), byte strings (2), text (3) and maps of encoded pairs (5).
 */
internal object Cbor {
  // The major type in the top 3 bits, then n in its shortest form; 500 as a length gives 59 01 f4.
  private fun head(major: Int, n: Int): ByteArray {
    val m = major shl 5
    return when {
      n < 24 -> byteArrayOf((m or n).toByte())
      n < 0x100 -> byteArrayOf((m or 24).toByte(), n.toByte())
      n < 0x10000 -> byteArrayOf((m or 25).toByte(), (n shr 8).toByte(), n.toByte())
      else -> byteArrayOf((m or 26).toByte(), (n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
    }
  }

  // A negative v is written as -1 - v, so -7 becomes 0x26.
  fun encodeInt(v: Int): ByteArray = if (v >= 0) head(0, v) else head(1, -1 - v)

  fun bytes(b: ByteArray): ByteArray = head(2, b.size) + b

  fun text(s: String): ByteArray = s.toByteArray(Charsets.UTF_8).let { head(3, it.size) + it }

  // Pairs keep the order given.
  fun map(entries: List<Pair<ByteArray, ByteArray>>): ByteArray =
    entries.fold(head(5, entries.size)) { out, (k, v) -> out + k + v }
}
