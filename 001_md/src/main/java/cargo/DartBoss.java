/*
 * Drives certificate renewal for smart-card tokens as three background steps, each started on a
 * new thread and reporting through a DartCallback. The scan reads certificates from every PKCS#11
 * module and keeps those from the expected issuer that expire within 30 days and have no current
 * replacement. It then asks the server which of them may renew and publishes the confirmed set in
 * a map shared under synchro. The renewal check and key generation look a certificate up by its
 * map key, so they need a finished scan first. Generation makes a new key pair on the token, has
 * the server issue a certificate and writes it back.
 */
package cargo;

import cargo.model.CheckDeclarationSubjectReq;
import cargo.model.CheckDeclarationSubjectResp;
import cargo.model.IssueNewCertificateReq;
import cargo.model.IssueNewCertificateResp;
import cargo.model.RenewalPossibilityReq;
import cargo.model.RenewalPossibilityResp;

import iaik.pkcs.pkcs11.Module;

import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import md.cts.pkcs11.cards.CardReaderManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DartBoss {

  private static final Logger logger = LoggerFactory.getLogger(DartBoss.class);
  /**
   * Guards only the reads and swaps of the dartCertificateList reference; this class does not
   * change a map after publishing it.
   */
  private static final Object synchro = new Object();
  /**
   * Null until a scan finds at least one server-confirmed certificate, and reset to null at the
   * start of each scan; keys are those produced by DartModule.scanCertificates.
   */
  private static Map<Long, DartCertificate> dartCertificateList = null;

  private DartBoss() {
  }

  public static Map<Long, DartCertificate> getDartCertificateList() {
    Map<Long, DartCertificate> res;
    synchronized (synchro) {
      res = dartCertificateList;
    }
    return res;
  }

  /**
   * Null both when no scan has published a list and when the id is absent.
   */
  public static DartCertificate getDartCertificate(Long id) {
    synchronized (synchro) {
      if (dartCertificateList != null) {
        return dartCertificateList.get(id);
      }
    }
    return null;
  }

  private static List<Module> getDriver() {
    final List<Module> drvList = CardReaderManager.get().getAllModules();
    logger.info("getDriver() {}", drvList.size());
    return drvList;
  }

  /**
   * Returns at once; the callback fires on the new thread and only with OK, because a scan that
   * finds nothing, or gets no server reply, ends without calling it.
   */
  public static void startCheckCertificate(DartCallback callback) {
    final Thread th = new Thread(() -> loadListOfCertificateForAllModule(callback));
    th.start();
  }

  private static void loadListOfCertificateForAllModule(DartCallback callback) {
    //--- get all cert from all drivers
    logger.info("load the list of Certificates for renewal checking");
    // Security.addProvider ignores a provider already installed under the same name, so repeated
    // scans register it only once.
    Security.addProvider(new BouncyCastleProvider());
    synchronized (synchro) {
      // Clearing first means lookups made during a scan, or after one that ends early, find no
      // list and fail with LOCAL_ERROR.
      dartCertificateList = null;
    }
    Map<Long, DartCertificate> certList = new HashMap<>();
    for (Module drv : getDriver()) {
      Map<Long, DartCertificate> list = loadListOfCertificate(drv);
      if (list != null) {
        // Maps from separate modules are merged with putAll, so a key repeated across modules
        // keeps the certificate from the later module.
        certList.putAll(list);
      }
    }
    if (certList.isEmpty()) {
      return;
    }
    //--- check nearing expiration and issuer
    logger.info("renewal all={}", certList.size());
    List<Long> keys = new ArrayList<>();
    for (Map.Entry<Long, DartCertificate> entry : certList.entrySet()) {
      DartCertificate dart = entry.getValue();
      // A certificate stays only if its issuer matches, it expires within 30 days, and no other
      // scanned certificate is a current one for the same subject and issuer CNs. For example, if
      // an old and a fresh certificate of one holder are both found, both are dropped: the old one
      // because checkAlReady finds the fresh one, and the fresh one because it is not near expiry.
      if (dart.hasSpecificIssuer() && dart.isNearingExpiration()) {
        // filter it ONLY if Correct Issuer & Nearing Expiration & Renewal is already done
        if (checkAlReady(dart, certList)) {
          keys.add(entry.getKey());
        }
      } else {
        keys.add(entry.getKey());
      }
    }
    // Removal waits until after the loop because removing from a HashMap while iterating its entry
    // set throws ConcurrentModificationException, and checkAlReady must still see every scanned
    // certificate.
    for (Long k : keys) {
      certList.remove(k);
    }
    if (certList.isEmpty()) {
      return;
    }
    //--- ask the server for the cert list
    logger.info("renewal for check={}", certList.size());
    CheckDeclarationSubjectReq reqJson = new CheckDeclarationSubjectReq(certList);
    // No request is sent when the checklist built from the map is empty.
    if (reqJson.checklist.isEmpty()) {
      return;
    }
    CheckDeclarationSubjectResp respJson = DartApi.doHttpCall("CheckDeclarationSubjectPerson",
        reqJson, CheckDeclarationSubjectReq.class, CheckDeclarationSubjectResp.class);
    if (respJson == null) {
      return;
    }
    //--- build the list of active organization
    Map<Long, DartCertificate> certList2 = new HashMap<>();
    // Only organisations the server confirms are kept, matched back to local certificates by the
    // id the server returns.
    for (CheckDeclarationSubjectResp.Org org : respJson.checklist) {
      if (org.confirm) {
        certList2.put(org.id, certList.get(org.id));
      }
    }
    if (certList2.isEmpty()) {
      return;
    }
    logger.info("renewal to go={}", certList2.size());
    synchronized (synchro) {
      dartCertificateList = certList2;
    }
    // OK is reported only after the new map is published, so the callback can look certificates up
    // at once.
    callback.run(DartCallback.Code.OK);
  }

  /**
   * True when any scanned certificate with a different serial is currently valid and shares the
   * subject CN and issuer CN of dart.
   */
  private static boolean checkAlReady(DartCertificate dart, Map<Long, DartCertificate> certList) {
    for (DartCertificate entry : certList.values()) {
      if (dart.isAlReady(entry.getCert())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each module gets its own PIN-less DartModule, closed by try-with-resources; any exception is
   * logged and yields null, so one failing module does not stop the others.
   */
  private static Map<Long, DartCertificate> loadListOfCertificate(Module drv) {
    try (DartModule dart = new DartModule(null)) {
      dart.bridge(drv);
      dart.scanTokens();
      return dart.scanCertificates();
    } catch (Exception ex) {
      logger.error("", ex);
    }
    return null;
  }

  public static void startRenewalPossibility(long dartKey, DartCallback callback) {
    final Thread th = new Thread(() -> checkRenewalPossibility(dartKey, callback));
    th.start();
  }

  private static void checkRenewalPossibility(long dartKey, DartCallback callback) {
    logger.info("checkRenewalPossibility()");
    // The list is taken once under synchro, so a concurrent rescan cannot clear it between this
    // check and the get.
    Map<Long, DartCertificate> list = getDartCertificateList();
    if (list == null) {
      logger.error("empty list");
      callback.run(DartCallback.Code.LOCAL_ERROR);
      return;
    }
    DartCertificate dartCert = list.get(dartKey);
    if (dartCert == null) {
      logger.error("not found");
      callback.run(DartCallback.Code.LOCAL_ERROR);
      return;
    }
    // Null here means the certificate could not be encoded.
    String pem = dartCert.getCert_b64();
    if (pem == null) {
      logger.error("empty pem");
      callback.run(DartCallback.Code.LOCAL_ERROR);
      return;
    }
    RenewalPossibilityReq reqJson = new RenewalPossibilityReq(pem);
    RenewalPossibilityResp respJson = DartApi
        .doHttpCall("CheckRenewalPossibility", reqJson, RenewalPossibilityReq.class,
            RenewalPossibilityResp.class);
    if (respJson == null) {
      // HTTP error
      callback.run(DartCallback.Code.REMOTE_ERROR);
      return;
    }
    // Both success and confirm must be true; any other reply, like a failed HTTP call, becomes
    // REMOTE_ERROR.
    if (respJson.success && respJson.confirm) {
      callback.run(DartCallback.Code.OK);
      return;
    }
    callback.run(DartCallback.Code.REMOTE_ERROR);
  }

  public static void startGenerate(long dartKey, char[] pin, DartCallback callback) {
    final Thread th = new Thread(() -> generate(dartKey, pin, callback));
    th.start();
  }

  private static void generate(long dartKey, char[] pin, DartCallback callback) {
    logger.info("generate()");
    Map<Long, DartCertificate> list = getDartCertificateList();
    if (list == null) {
      logger.error("generate() empty list");
      callback.run(DartCallback.Code.LOCAL_ERROR);
      return;
    }
    DartCertificate dartCert = list.get(dartKey);
    if (dartCert == null) {
      logger.error("generate() not found");
      callback.run(DartCallback.Code.LOCAL_ERROR);
      return;
    }
    // The module comes from the certificate's own token slot, so the key work runs on the card
    // that holds the certificate being renewed.
    Module drv = dartCert.getToken().getSlot().getModule();
    if (drv == null) {
      callback.run(DartCallback.Code.LOCAL_ERROR);
      return;
    }
    String pem = dartCert.getCert_b64();
    if (pem == null) {
      logger.error("generate() empty pem");
      callback.run(DartCallback.Code.LOCAL_ERROR);
      return;
    }
    // A 32-byte random nonce goes to the server, which must echo it back, tying the response to
    // this request.
    final SecureRandom random = new SecureRandom();
    final byte[] random_nonce = new byte[32];
    random.nextBytes(random_nonce);
    logger.info("random_nonce: {}", Base64.getEncoder().encodeToString(random_nonce));
    try (DartModule dart = new DartModule(pin)) {
      dart.bridge(drv);
      dart.delete(dartCert.getToken());
      DartKey newKey = dart.generate(dartCert.getToken());
      if (newKey == null) {
        callback.run(DartCallback.Code.LOCAL_ERROR);
        return;
      }
      // data1 is the nonce, new key id, old certificate DER and new public key encoding in that
      // order, signed with the new key.
      final byte[] data1 = Rust.concatenateByteArrays(random_nonce, newKey.getId(), dartCert.getCertBytes(), newKey.getKeyBytes());
      DartSignature signature1 = dart.sign(dartCert.getToken(), newKey.getId(), data1);
      if (signature1 == null) {
        callback.run(DartCallback.Code.LOCAL_ERROR);
        return;
      }
      final byte[] data2 = Rust.concatenateByteArrays(data1, signature1.getSignature());
      // data2 appends signature1 to data1 and is signed under the old certificate's id, linking
      // the new key to the current certificate holder.
      DartSignature signature2 = dart.sign(dartCert.getToken(), dartCert.getId(), data2);
      if (signature2 == null) {
        callback.run(DartCallback.Code.LOCAL_ERROR);
        return;
      }
      // Each signature is checked against the public key matching the key that made it: the new
      // key for signature1, the old certificate's key for signature2.
      boolean v1 = DartPki.verify(newKey.getKey(), signature1.getSignature(), data1);
      boolean v2 = DartPki.verify((RSAPublicKey) dartCert.getCert().getPublicKey(), signature2.getSignature(), data2);
      logger.info("verify {} {}", v1, v2);
      IssueNewCertificateReq reqJson = new IssueNewCertificateReq(
          Base64.getEncoder().encodeToString(random_nonce),
          newKey.getId_b64(),
          dartCert.getCert_b64(),
          newKey.getPubKey_b64(),
          Base64.getEncoder().encodeToString(signature1.getSignature()),
          Base64.getEncoder().encodeToString(signature2.getSignature()),
          dart.getTokenInformation(dartCert.getToken())
      );
      logger.info("generate() hard work done");
      IssueNewCertificateResp respJson = DartApi.doHttpCall("IssueNewCertificate",
          reqJson, IssueNewCertificateReq.class, IssueNewCertificateResp.class);
      if (respJson == null) {
        // HTTP error
        callback.run(DartCallback.Code.REMOTE_ERROR);
        return;
      }
      // The server must echo the same key id and client nonce; a mismatch rejects the reply before
      // its certificate is used.
      if (!reqJson.key_id.equals(respJson.key_id) || !reqJson.client_nonce.equals(respJson.client_nonce)) {
        // bad response server
        callback.run(DartCallback.Code.REMOTE_ERROR);
        return;
      }
      // The new certificate is validated against the returned issuer certificate before it is
      // written to the token.
      boolean valid = DartPki.checkNew(respJson.new_certificate, respJson.issuer_certificate);
      if (!valid) {
        callback.run(DartCallback.Code.REMOTE_ERROR);
        return;
      }
      byte[] newDer = Base64.getDecoder().decode(respJson.new_certificate);
      // The decoded DER is stored on the token under the new key's id, pairing the certificate
      // with its key.
      boolean putOk = dart.putCertificate(dartCert.getToken(), newDer, newKey.getId());
      if (!putOk) {
        callback.run(DartCallback.Code.LOCAL_ERROR);
        return;
      }
      logger.info("put certificate done");
      callback.run(DartCallback.Code.OK);
    } catch (Exception ex) {
      logger.error("", ex);
      callback.run(DartCallback.Code.LOCAL_ERROR);
    }
  }

}
