package cargo.model;

public final class RenewalPossibilityReq {

  /** Base64 DER of the certificate to renew. */
  public String certificate;

  /**
   * The value is stored as given, so the caller does the Base64 encoding.
   */
  public RenewalPossibilityReq(String certificate) {
    this.certificate = certificate;
  }

}
