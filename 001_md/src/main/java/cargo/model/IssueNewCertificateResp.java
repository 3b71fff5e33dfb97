package cargo.model;

/**
 * The answer to IssueNewCertificateReq. It carries that request's key_id and client_nonce fields
 * as well.
 */
public final class IssueNewCertificateResp {

  public String key_id;
  public String client_nonce;
  /** Base64 DER of the issued certificate. */
  public String new_certificate;
  /** Base64 DER of the certificate that issued it. */
  public String issuer_certificate;

}
