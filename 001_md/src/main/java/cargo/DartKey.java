/*
 * Holds an RSA public key read from a PKCS#11 token under its object id and hands it out as a Java
 * key, DER bytes or Base64 text. decode must succeed first, since each key getter dereferences
 * pubKey.
 */
package cargo;

import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

public final class DartKey {

  private final byte[] id;
  private RSAPublicKey pubKey;

  public DartKey(byte[] id) {
    this.id = id;
  }

  /**
   * The token's modulus and exponent bytes are rebuilt into an RSAPublicKey; a null from that
   * conversion makes decode return false.
   */
  public boolean decode(iaik.pkcs.pkcs11.objects.RSAPublicKey key) {
    byte[] pkcsModulus = key.getModulus().getByteArrayValue();
    byte[] pkcsExponent = key.getPublicExponent().getByteArrayValue();
    pubKey = DartPki.keyFromBytes(pkcsModulus, pkcsExponent);
    return pubKey != null;
  }

  public RSAPublicKey getKey() {
    return pubKey;
  }

  public byte[] getId() {
    return id;
  }

  public String getId_b64() {
    return Base64.getEncoder().encodeToString(id);
  }

  public byte[] getKeyBytes() {
    return pubKey.getEncoded();
  }

  public String getPubKey_b64() {
    final byte[] der = pubKey.getEncoded();
    if (der == null) {
      return null;
    }
    return Base64.getEncoder().encodeToString(der);
  }

}
