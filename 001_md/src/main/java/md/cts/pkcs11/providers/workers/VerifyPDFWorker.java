/*
 * Verifies every signature of a PDF. Each PKCS#7 signature is checked for integrity and its
 * signing certificate is validated at the signing date; an embedded time-stamp is checked for its
 * imprint and for its signer certificate at the time-stamp date. The last signature must then
 * cover the whole document, or later revisions may only add long-term validation data, which is
 * checked by comparing the current document object by object with the last signed revision. Any
 * failure throws OperationFailedException, while success returns a positive response. BouncyCastle
 * is registered for the checks and removed by name in the finally block.
 */
package md.cts.pkcs11.providers.workers;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.X509Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerifyPDFWorker extends AbstractWork<VerifyPdfResponseModel> {

	private static final Logger logger = LoggerFactory.getLogger(VerifyPDFWorker.class);

	private final VerifyPdfInputModel input;
	/**
	 * Used only to learn whether the PKCS#11 session pool must be cleared; the verification itself
	 * runs on BouncyCastle.
	 */
	private final SecurityOperationProvider secProvider = SecurityOperationsProviderManager.getDefault();

	public VerifyPDFWorker(final VerifyPdfInputModel input) {
		this.input = input;
	}

	@Override
	public VerifyPdfResponseModel call() throws OperationFailedException, InvalidPinException {
		// A null or blank path is rejected without opening anything.
		if (input.getSignedFile() != null && !input.getSignedFile().trim().isEmpty()) {

			final Provider p = secProvider.getProvider();
			PdfReader reader = null;
			try {
				try {
					reader = new PdfReader(input.getSignedFile());
				} catch (IOException ex) {
					logger.error("", ex);
					throw new OperationFailedException(ex);
				}
				AcroFields af = reader.getAcroFields();
				ArrayList<String> signatureNames = af.getSignatureNames();
				if (signatureNames == null || signatureNames.isEmpty()) {
					throw new OperationFailedException("exception.signatures.verification.not_signed", new Exception("The signature file doesn't contain any sognature"));
				} else {
					for (String signatureName : signatureNames) {

						// Security.addProvider does nothing when a provider of that name is
						// already installed, so repeating it per signature registers BouncyCastle
						// at most once.
						Security.addProvider(new BouncyCastleProvider());
						PdfPKCS7 pk = af.verifySignature(signatureName, "BC");

						if (!pk.verify()) {
							throw new OperationFailedException("exception.signatures.verification.invalid_signature", new Exception("Signature is invalid, probably the document has been changed"));
						}

						// The signing certificate is validated at the date claimed in the
						// signature, not at the current time.
						Calendar cal = pk.getSignDate();
						GlobalCertificateProvider.get().validateCertificate(new CertificateModel(pk.getSigningCertificate()), cal.getTime(), 1);

						final TimeStampToken timeStampToken = pk.getTimeStampToken();
						// Only a time-stamp inside a regular signature is checked here; for a
						// document time-stamp, where isTsp is true, this block is skipped. cal
						// switches to the time-stamp date for the certificate checks below.
						if (!pk.isTsp() && timeStampToken != null) {
							cal = pk.getTimeStampDate();
							if (!pk.verifyTimestampImprint()) {
								throw new OperationFailedException("exception.signatures.timestamp_not_valid", new Exception("The timestamp is not valid"));
							}
							if (timeStampToken.getCertificates() instanceof X509Store) {
								final X509Store store = (X509Store) timeStampToken.getCertificates();
								// Only certificates matching the time-stamp token's signer id are
								// validated, each at the time-stamp date.
								for (Object m : store.getMatches(timeStampToken.getSID())) {
									if (m instanceof X509Certificate) {
										GlobalCertificateProvider.get().validateCertificate(new CertificateModel((X509Certificate) m), cal.getTime(), 3);
									}
								}
							}
						}

					}

					// Updates after the last signature are not covered by any signature; only the
					// validation data that long-term signing appends may be there.
					final String lastName = signatureNames.get(signatureNames.size() - 1);
					// extractRevision yields the bytes of the revision signed by the last
					// signature in the list; the second reader built from them is closed by
					// addsValidationDataOnly.
					if (!af.signatureCoversWholeDocument(lastName) && !addsValidationDataOnly(reader, new PdfReader(af.extractRevision(lastName)))) {
						throw new OperationFailedException("exception.signatures.verification.invalid_signature", new Exception("The document has been changed after the last signature"));
					}
				}

			} catch (OperationFailedException ex) {
				throw ex;
			} catch (Throwable ex) {
				logger.warn("Operation failed", ex);
				throw new OperationFailedException("exception.general.unknown_problem", ex);
			} finally {
				// The reader is closed on every path, failures included.
				if (reader != null) {
					reader.close();
				}

				try {
					// Removal is by name, so it also drops a BouncyCastle registration made
					// elsewhere in the process.
					Security.removeProvider("BC");
				} catch (SecurityException ex) {
					logger.warn("VerifyPDFWorker", ex);
				}

				try {
					if (p instanceof IAIKPkcs11) {
						((IAIKPkcs11) p).getTokenManager().clearSessionPool(true);
					}
				} catch (Throwable ex) {
					logger.warn("VerifyPDFWorker", ex);
				}

			}

			// Reached only when every signature and the final coverage check passed.
			return new VerifyPdfResponseModel(true);
		} else {
			throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
		}
	}

	/**
	 * True when the document differs from the signed revision only by what long-term validation
	 * appends: the DSS and its extension in the catalog, the info dictionary and the XMP metadata.
	 * The objects of an earlier DSS may be replaced.
	 */
	private static boolean addsValidationDataOnly(final PdfReader reader, final PdfReader signedRevision) throws IOException {
		try {
			// The catalogs are merged into fresh dictionaries, so removing DSS and Extensions
			// changes only these copies and not the readers' own catalogs.
			final PdfDictionary catalog = new PdfDictionary();
			catalog.merge(reader.getCatalog());
			final PdfDictionary signedCatalog = new PdfDictionary();
			signedCatalog.merge(signedRevision.getCatalog());
			for (PdfName key : new PdfName[] { PdfName.DSS, PdfName.EXTENSIONS }) {
				catalog.remove(key);
				signedCatalog.remove(key);
			}
			// Indirect entries serialize as references, so this compares which objects the
			// remaining catalog entries point to, not what those objects contain.
			if (!Arrays.equals(toBytes(catalog), toBytes(signedCatalog))) {
				return false;
			}
			// These object numbers may legally be rewritten by validation data: the signed
			// revision's info, the current catalog's metadata and the current root.
			final PdfIndirectReference info = signedRevision.getTrailer().getAsIndirectObject(PdfName.INFO);
			final PdfIndirectReference metadata = reader.getCatalog().getAsIndirectObject(PdfName.METADATA);
			final int root = reader.getTrailer().getAsIndirectObject(PdfName.ROOT).getNumber();
			final Set<Integer> signedDss = new HashSet<>();
			// Every object reachable from the signed revision's DSS is collected, so an earlier
			// DSS may be replaced.
			collectReferences(signedRevision.getCatalog().get(PdfName.DSS), signedDss);
			// Only object numbers that exist in the signed revision are compared, from 1 since
			// object 0 heads the free list. Example: with a signed xref size of 40, objects 1 to
			// 39 are checked and objects 40 and up, appended later, are not.
			for (int i = 1; i < signedRevision.getXrefSize(); i++) {
				final boolean rewritten = i == root || (info != null && i == info.getNumber()) || (metadata != null && i == metadata.getNumber()) || signedDss.contains(i);
				// toBytes turns a missing object into an empty array, so an object absent from
				// both sides counts as equal, while one present on only one side differs.
				if (!rewritten && !Arrays.equals(toBytes(reader.getPdfObject(i)), toBytes(signedRevision.getPdfObject(i)))) {
					return false;
				}
			}
			return true;
		} finally {
			// Only the signed-revision reader is closed here; the caller keeps ownership of the
			// current reader.
			signedRevision.close();
		}
	}

	/**
	 * Records the number of each indirect reference reachable from object and descends into
	 * dictionaries and arrays. The add check stops at a number already seen, so reference cycles
	 * such as parent links end.
	 */
	private static void collectReferences(final PdfObject object, final Set<Integer> numbers) {
		if (object instanceof PdfIndirectReference) {
			if (numbers.add(((PdfIndirectReference) object).getNumber())) {
				collectReferences(PdfReader.getPdfObject(object), numbers);
			}
		} else if (object instanceof PdfDictionary) {
			for (PdfName key : ((PdfDictionary) object).getKeys()) {
				collectReferences(((PdfDictionary) object).get(key), numbers);
			}
		} else if (object instanceof PdfArray) {
			for (PdfObject item : (PdfArray) object) {
				collectReferences(item, numbers);
			}
		}
	}

	/**
	 * Serializes an object to its PDF syntax without a writer; null gives an empty array.
	 */
	private static byte[] toBytes(final PdfObject object) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (object != null) {
			object.toPdf(null, out);
		}
		return out.toByteArray();
	}

}
