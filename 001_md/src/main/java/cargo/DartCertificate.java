/*
 * Wraps one certificate read from a PKCS#11 token, with its object id and owning token, and
 * answers the renewal questions DartBoss asks about it. decode must succeed before the other
 * methods run, because they dereference the parsed X509Certificate. The issuer, subject and
 * organisation checks parse distinguished names with DNParser and compare single attributes.
 */
package cargo;

import melvebex.DNParser;

import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DartCertificate {

  private static final Logger logger = LoggerFactory.getLogger(DartCertificate.class);
  private final Token token;
  private byte[] id;
  private X509Certificate cert;

  public DartCertificate(Token token) {
    this.token = token;
  }

  /**
   * Returns false and leaves cert unset when the id is null; otherwise success depends on the DER
   * parsing into a certificate.
   */
  public boolean decode(X509PublicKeyCertificate pkcsCert) {
    this.id = pkcsCert.getId().getByteArrayValue();
    byte[] der = pkcsCert.getValue().getByteArrayValue();
    if (id == null) {
      return false;
    }
    cert = DartPki.certFromDer(der);
    return cert != null;
  }

  public Token getToken() {
    return token;
  }

  public byte[] getId() {
    return id;
  }

  public X509Certificate getCert() {
    return cert;
  }

  /**
   * Null on an encoding failure.
   */
  public byte[] getCertBytes() {
    try {
      return cert.getEncoded();
    } catch (CertificateEncodingException ex) {
    }
    return null;
  }

  public String getCert_b64() {
    final byte[] der;
    try {
      der = cert.getEncoded();
    } catch (CertificateEncodingException ex) {
      return null;
    }
    if (der == null) {
      return null;
    }
    return Base64.getEncoder().encodeToString(der);
  }

  /**
   * The issuer country must be exactly MD and the CN one fixed name; a DN lacking either attribute
   * fails.
   */
  public boolean hasSpecificIssuer() {
    String name = cert.getIssuerX500Principal().getName();
    DNParser dn = new DNParser(name);
    String country = dn.get("C");
    String cn = dn.get("CN");
    return "MD".equals(country) && "MoldSign QCA 3A".equals(cn);
  }

  /**
   * True only inside the last 30 days of validity. For example, with notAfter on day 365, any
   * moment after day 335 and before day 365 qualifies, while an expired or not-yet-valid
   * certificate never does.
   */
  public boolean isNearingExpiration() {
    Instant now = Instant.now();
    Instant notBefore = cert.getNotBefore().toInstant();
    Instant notAfter = cert.getNotAfter().toInstant();
    Duration deadline = Duration.ofDays(30);
    return now.isAfter(notBefore) && now.isAfter(notAfter.minus(deadline)) // 30 days before
        && now.isBefore(notAfter);
  }

  public String getOrganization() {
    String name = cert.getSubjectX500Principal().getName();
    DNParser dn = new DNParser(name);
    return dn.get("O");
  }

  /**
   * Returns false for an equal serial, so a certificate never counts as its own replacement.
   * Otherwise oth must be valid now and share both the subject CN and the issuer CN; a missing CN
   * on this certificate fails.
   */
  public boolean isAlReady(X509Certificate oth) {
    if (cert.getSerialNumber().equals(oth.getSerialNumber())) {
      return false;
    }
    // same owner ?
    Instant now = Instant.now();
    Instant notBefore = oth.getNotBefore().toInstant();
    Instant notAfter = oth.getNotAfter().toInstant();
    if (now.isAfter(notBefore) && now.isBefore(notAfter)) {
      String name1 = cert.getSubjectX500Principal().getName();
      DNParser dn1 = new DNParser(name1);
      String name2 = oth.getSubjectX500Principal().getName();
      DNParser dn2 = new DNParser(name2);
      String name3 = cert.getIssuerX500Principal().getName();
      DNParser dn3 = new DNParser(name3);
      String name4 = oth.getIssuerX500Principal().getName();
      DNParser dn4 = new DNParser(name4);
      String subjectCn = dn1.get("CN");
      String issuerCn = dn3.get("CN");
      return subjectCn != null && subjectCn.equals(dn2.get("CN"))
          && issuerCn != null && issuerCn.equals(dn4.get("CN"));
    }
    return false;
  }

}
