package cargo.model;

/**
 * All binary values are Base64: the nonce, the new key's id, the current certificate DER, the new
 * public key (SubjectPublicKeyInfo DER) and the two signatures made by DartBoss.
 */
public final class IssueNewCertificateReq {

  public String client_nonce;
  public String key_id;
  public String certificate;
  public String public_key;
  public String signature1;
  public String signature2;
  public TokenInformation token;

  /**
   * Stores the values exactly as given. Nothing is encoded or checked here, so callers pass the
   * Base64 strings and the token description ready to send.
   */
  public IssueNewCertificateReq(String client_nonce, String key_id, String certificate, String public_key,
      String signature1, String signature2, TokenInformation token) {
    this.client_nonce = client_nonce;
    this.key_id = key_id;
    this.certificate = certificate;
    this.public_key = public_key;
    this.signature1 = signature1;
    this.signature2 = signature2;
    this.token = token;
  }

}
