package cargo;

/**
 * Byte helpers for the renewal requests.
 */
final class Rust {

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private Rust() {
  }

  /**
   * Plain concatenation, no length prefixes; the server splits the parts by their known lengths.
   */
  static byte[] concatenateByteArrays(byte[]... parts) {
    int len = 0;
    for (byte[] part : parts) {
      len += part.length;
    }
    byte[] res = new byte[len];
    int pos = 0;
    for (byte[] part : parts) {
      System.arraycopy(part, 0, res, pos, part.length);
      pos += part.length;
    }
    return res;
  }

  /**
   * Lowercase, two characters per byte, high nibble first: {0x0A, 0xFF} gives "0aff". An empty
   * array gives an empty string.
   */
  static String bytesToHex(byte[] bytes) {
    char[] res = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // The mask drops the sign bits that >> copies from a negative byte, so 0xFF still maps to
      // 'f'.
      res[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
      res[i * 2 + 1] = HEX[bytes[i] & 0xF];
    }
    return new String(res);
  }

}
