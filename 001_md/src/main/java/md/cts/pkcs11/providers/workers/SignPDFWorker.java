/*
 * Signs a PDF with a key from the certificate's security provider, optionally draws a visible
 * stamp, then adds long-term validation data, using two temporary files next to the target. call()
 * can first run a preview window, which sets the stamp position, the page and whether a stamp is
 * drawn. signPdf then checks the source's permissions, validates the certificate, signs into the
 * "_1.pdf" file and passes it to addLongTermValidation, which writes the "_2.pdf" file. call()
 * always deletes the stage 1 file, then either moves stage 2 onto the signed file path or deletes
 * it. For an IAIK PKCS#11 provider, a PIN login manager is installed before signing and logged out
 * afterwards, with the session pool cleared.
 */
package md.cts.pkcs11.providers.workers;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CertificateInfo;
import com.itextpdf.text.pdf.security.CrlClientOnline;
import com.itextpdf.text.pdf.security.LtvVerification;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.x509.X509Certificate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.melvebex.PdfView;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.util.ByteArrayWrapper;
import md.cts.pkcs11.util.PdfProtectedDialog;
import md.gov.stisc.ConstStore;
import md.melvebex.Resource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignPDFWorker extends AbstractWork<SignPdfResponseModel> {

    private final static Logger logger = LoggerFactory.getLogger(SignPDFWorker.class);
    private final SignPdfInputModel input;
    private final boolean usePdfPreview;
    private final String appTempDir;
    private final String location = "Moldova";
    private final String reason = "MoldSign Signature";
    private final SecurityOperationProvider secProvider;
    /**
     * Set only in signPdf when the provider is IAIKPkcs11, and read in that method's finally block
     * under the same condition.
     */
    private PKCS11PinProvider loginManager;
    /**
     * Starts as the constructor argument, but pdfPreview can overwrite it with the viewer's
     * choice. It decides whether a visible stamp is drawn.
     */
    private boolean appearance;

    /**
     * Assigned only by pdfPreview. It is read only when both usePdfPreview and appearance are
     * true, which happens only after a successful preview.
     */
    private Point sigPoint;
    /**
     * Page of the visible signature. It stays 1 unless the preview picks another page.
     */
    private int page = 1;

    /**
     * The provider is resolved from the certificate's provider id when the worker is built, so the
     * input must already carry a non-null certificate.
     */
    public SignPDFWorker(String appTempDir, SignPdfInputModel input, boolean usePdfPreview, boolean appearance) {

        secProvider = SecurityOperationsProviderManager.getProvider(input.getCertificate().getProviderId());

        logger.info("new SignPDFWorker");
        this.appTempDir = appTempDir;
        this.input = input;
        this.usePdfPreview = usePdfPreview;
        this.appearance = appearance;
    }

    /**
     * Shows a frame that does not block the caller. Closing it only hides it, and the label shows
     * just the file name, not the full path.
     */
    private static void createWindow(String fileName) {
        final JFrame frame = new JFrame("File is read only");
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        final JLabel textLabel = new JLabel(
                "File: " + getFileName(fileName) + " read only", SwingConstants.CENTER);
        textLabel.setPreferredSize(new Dimension(400, 120));
        frame.getContentPane().add(textLabel, BorderLayout.CENTER);
        frame.setLocationRelativeTo(null);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * "/" is checked first, so a mixed path such as "C:\docs/a\b.pdf" is cut after its last "/"
     * and yields "a\b.pdf". A name with no separator is returned unchanged.
     */
    private static String getFileName(String file) {
        if (file.lastIndexOf("/") != -1) {
            return file.substring(file.lastIndexOf("/") + 1);
        }
        if (file.lastIndexOf("\\") != -1) {
            return file.substring(file.lastIndexOf("\\") + 1);
        }
        return file;
    }

    /**
     * Opens the signed stage 1 file and writes stage 2 with the stamper in append mode (last
     * argument true). The existing signature bytes are kept, and the validation data goes into an
     * incremental update. It returns true or throws.
     */
    private static boolean addLongTermValidation(String inFilePath, String outFilePath, List<X509Certificate> chain)
            throws DocumentException, GeneralSecurityException, IOException {
        OutputStream outFile = null;
        PdfReader reader2 = null;
        try {
//add long term validation data to the signed file
            PdfStamper stp2;
            outFile = Files.newOutputStream(Paths.get(outFilePath));
            logger.info("Entering ltv adding procedure.");
            Certificate[] certs = new X509Certificate[chain.size()];

            certs = chain.toArray(certs);

            // One CRL client is built from the whole chain and shared by every verification added
            // below.
            CrlClientOnline crlc = new CrlClientOnline(certs);
            reader2 = new PdfReader(inFilePath);
            stp2 = new PdfStamper(reader2, outFile, '\0', true);

            logger.info("Stamper ready starting procedure.");
            LtvVerification ltv = stp2.getLtvVerification();
            AcroFields fields = stp2.getAcroFields();

            logger.info("Acrofields retrieved.");

            List<String> signatureNameList = fields.getSignatureNames();
            // The last name in the list is treated as the newest signature. An empty list would
            // make get(-1) throw here.
            String lastSignName = signatureNameList.get(signatureNameList.size() - 1);
            // Verifying with "BC" needs Bouncy Castle registered, which signPdf does before it
            // calls this method.
            PdfPKCS7 pkcs7 = fields.verifySignature(lastSignName, "BC");

            // If the newest signature is a document time stamp, only its signing certificate is
            // checked. Otherwise every signature gets its whole chain checked.
            if (pkcs7.isTsp()) {
//if the latest signature is a time-stamp, add verification for its signing certificate only
                logger.info("pkcs7 is tsp, adding ltv checkout..");
                ltv.addVerification(lastSignName,
                        new OcspClientBouncyCastle(null),
                        crlc, LtvVerification.CertificateOption.SIGNING_CERTIFICATE,
                        LtvVerification.Level.OCSP_CRL,
                        LtvVerification.CertificateInclusion.NO);
            } else {
//apply the same ltv checkout to all the signatures
                for (final String nm : signatureNameList) {
                    logger.info("Adding ltv checkout..");
                    ltv.addVerification(nm,
                            new OcspClientBouncyCastle(null),
                            crlc, LtvVerification.CertificateOption.WHOLE_CHAIN,
                            LtvVerification.Level.OCSP_CRL,
                            LtvVerification.CertificateInclusion.NO);
                }
            }

            // merge writes the collected OCSP and CRL data into the document and must run before
            // the stamper is closed.
            ltv.merge();
            stp2.close();
            reader2.close();
            return true;
        } catch (Exception ex) {
            logger.error("LTV addition failed..", ex);
            throw ex;
        } finally {
            if (reader2 != null) {
                reader2.close();
            }
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException ex) {
                    logger.error("", ex);
                }
            }
        }
    }

    /**
     * Reads the point, page and appearance choice from the viewer into fields, even when the
     * viewer reports failure. It returns the viewer's success flag, or false on IOException.
     */
    private boolean pdfPreview() {
        //show the appearance/page preview window
        boolean ok = false;
        logger.info("pdfPreview open");
        try {
            PdfView pdfView = new PdfView(input.getOriginalFile());
            sigPoint = pdfView.getSigPoint();
            page = pdfView.getFinalPage();
            appearance = pdfView.getAppearance();

            ok = pdfView.getSuccess();
        } catch (IOException ex) {
            logger.error("", ex);
            return ok;
        }

        logger.info("pdfPreview done ok=" + ok);
        return ok;
    }

    @Override
    public SignPdfResponseModel call() throws OperationFailedException, InvalidPinException {
        logger.info("SignPDFWorker call()");

        // The preview runs only when both flags are set. A failed or cancelled preview makes
        // call() return null before any file is created.
        if (usePdfPreview && appearance) {
            if (!pdfPreview()) {
                return null;
            }
        }

        // Stage paths append suffixes to the signed file path, so "out.pdf" gives "out.pdf_1.pdf"
        // and "out.pdf_2.pdf".
        String stage1FilePath = input.getSignedFile() + "_1.pdf";
        String stage2FilePath = input.getSignedFile() + "_2.pdf";
        String finalFilePath = input.getSignedFile();
        boolean ok = false;
        try {
//sign into the stage 1 file path, then add the ltv into the stage 2 file path
            ok = signPdf(stage1FilePath, stage2FilePath);
        } finally {
            // Stage 1 is removed whether signing returned or threw, because it is only an input to
            // the LTV step.
            try {
                Files.deleteIfExists(Paths.get(stage1FilePath));
            } catch (IOException ex) {
                logger.error("", ex);
            }
            // ok becomes true only if signPdf returns normally. If it throws, stage 2 is deleted
            // here and the exception propagates, so the return below is not reached.
            if (ok) {
                try {
                    // REPLACE_EXISTING lets a new signature overwrite an earlier signed file at
                    // the same path. A failed move is reported as a write error.
                    Files.move(Paths.get(stage2FilePath), Paths.get(finalFilePath),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    logger.error("", ex);
                    throw new OperationFailedException("exception.general.io_exception_write", ex);
                }
                logger.info("File successfully signed.");
            } else {
                try {
                    Files.deleteIfExists(Paths.get(stage2FilePath));
                } catch (IOException ex) {
                    logger.error("", ex);
                }
                logger.info("File not signed.");
            }
        }
        return new SignPdfResponseModel(finalFilePath);
    }

    private boolean signPdf(String stage1FilePath, String stage2FilePath) throws OperationFailedException {
        // addProvider returns -1 when Bouncy Castle is already installed. Either way "BC" is
        // available for the digest and for the verification in addLongTermValidation.
        int pos = Security.addProvider(new BouncyCastleProvider());
        logger.info("addProvider BC pos=" + pos);

        // Starts as true, so a file PDFBox cannot load or inspect is treated as read only and
        // signing is refused. A file that only lacks its password goes on to the reader below,
        // which names it.
        boolean readOnly = true;
        try {
            File initialFile = new File(input.getOriginalFile());
            InputStream targetStream = Files.newInputStream(initialFile.toPath());
            PDDocument doc = PDDocument.load(targetStream);
            logger.info("File is read only");
            // PDFBox's access permission decides here. This value replaces the true default only
            // when loading succeeds.
            readOnly = doc.getCurrentAccessPermission().isReadOnly();
            doc.close();
            targetStream.close();
        } catch (IOException e) {
            logger.error("", e);
            readOnly = !(e instanceof InvalidPasswordException);
        }

        // A refused file shows the window and throws before certificate validation or any PIN
        // login takes place.
        if (readOnly) {
            createWindow(input.getOriginalFile());
            throw new OperationFailedException("exception.general.unknown_problem", new Exception("File is read only"));
        }

        logger.info("Signing PDF file operation started...");

        GlobalCertificateProvider.get().validateCertificate(input.getCertificate(), 1);

        logger.info("Certificate validated.");

        // Both paths are trimmed before the comparison, so " a.pdf" and "a.pdf" count as the same
        // file.
        if (input.getOriginalFile() != null && input.getSignedFile() != null && input.getOriginalFile().trim().equals(input.getSignedFile().trim())) {
            throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
        }

        // The PIN stays null when the input has none, and the login manager is then built with a
        // null PIN alongside the dialog.
        char[] pin = null;
        if (input.getPin() != null) {
            pin = input.getPin().toCharArray();
        }

        // The login manager is installed only for an IAIK provider, and the logout in the finally
        // block follows the same check.
        Provider provider = secProvider.getProvider();
        if (provider instanceof IAIKPkcs11) {
            loginManager = new PKCS11PinProvider(pin, new EnterPinDialog(input.getRequester()), getSessionId());
            ((IAIKPkcs11) provider).setLoginManager(loginManager);
        }

        PdfReader reader = null;
        try {
//create the certificate chain from the provider
            List<CertificateModel> chainModels = GlobalCertificateProvider.get().getCertificateChain(input.getCertificate());
            // The certificates keep the order in which the certificate provider returns the chain.
            // That order is passed both to the signature and to the LTV step.
            List<X509Certificate> chain = new ArrayList<>(chainModels.size());
            for (CertificateModel certModel : chainModels) {
                chain.add(certModel.getCertificate());
            }
//create the reader to read the pdf
            logger.info("Reading the source pdf file=" + input.getOriginalFile());
            // This static iText flag lets PdfReader open documents whose owner-password
            // restrictions would otherwise stop it. It stays set for the whole process.
            PdfReader.unethicalreading = true;
            OutputStream outFile = null;
            try {
                reader = new PdfReader(input.getOriginalFile());
            } catch (IOException ex) {
                logger.error("", ex);
                // The exception class is matched by name. When it matches, the password dialog is
                // shown before the same OperationFailedException is thrown.
                final String bpex = "com.itextpdf.text.exceptions.BadPasswordException";
                if (Objects.equals(ex.getClass().getCanonicalName(), bpex)) {
                    new PdfProtectedDialog().init();
                }
                throw new OperationFailedException("exception.general.io_exception", ex);
            }
            try {
//create the stamper using the reader and the output file
                outFile = Files.newOutputStream(Paths.get(stage1FilePath));
                PdfStamper stp;
                try {
                    // createSignature appends the signature as an incremental update, and uses
                    // appTempDir for its working file instead of memory.
                    stp = PdfStamper.createSignature(reader, outFile, '\0', new File(appTempDir), true);

                } catch (DocumentException ex) {
                    logger.error("", ex);
                    throw new OperationFailedException(ex);
                } catch (IOException ex) {
                    logger.error("", ex);
                    throw new OperationFailedException("exception.general.io_exception_write", ex);
                }
                TSAClientBouncyCastle tsaClient = null;
                // A time stamp client is made only for the exact format string "PAdES-T". Any
                // other value signs without a time stamp.
                if ("PAdES-T".equals(input.getFormat())) {
                    logger.info("Attempting to contact time-stamp server");

//create the time stamping client if the format asks so
                    //the serial number bytes are reversed before being appended to the url
                    final ByteArrayWrapper serial = new ByteArrayWrapper(input.getCertificate().getCertificate().getSerialNumber().toByteArray());
                    serial.reverse();
                    // Only the client is configured here, with an empty user name and password and
                    // SHA-256. The server is contacted later, inside signDetached.
                    tsaClient = new TSAClientBouncyCastle(ConstStore.timeStampUrl + serial, "", "", 0x1964, "sha256");

                    logger.info("Time stamp acquired.");
                }

//set the appearance
                PdfSignatureAppearance sap = stp.getSignatureAppearance();
                // With appearance off, the signature is invisible, and the reason, location and
                // certificate are not set on the appearance.
                if (appearance) {
                    sap.setCertificate(input.getCertificate().getCertificate());
                    sap.setReason(reason);
                    sap.setLocation(location);

                    Image img = Resource.getImage("/pdfSignatureImage.png");

                    com.itextpdf.text.Image pdfimg = com.itextpdf.text.Image.getInstance(img, null);

                    BaseFont bf = BaseFont.createFont("/TIMES.TTF", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                    Font fnt = new Font(bf, 7.8f);

                    String text = buildAppearanceText(sap.getCertificate(), sap.getSignDate());
                    Rectangle signRect;
                    if (usePdfPreview) {
                        // The box is 196 by 56 points, with sigPoint as its top-left corner. A
                        // point of (100, 700) gives the corners (100, 644) and (296, 700). The
                        // default box below has the same size, near the bottom-left of the page.
                        signRect = new Rectangle(sigPoint.x, sigPoint.y - 56, sigPoint.x + 196, sigPoint.y);
                    } else {
                        signRect = new Rectangle(10f, 10f, 206f, 66f);
                    }
                    // A null field name lets iText choose the signature field's name.
                    sap.setVisibleSignature(signRect, page, null);
                    PdfTemplate n2 = sap.getLayer(2);
                    Rectangle box = n2.getBoundingBox();
                    // The image is stretched to the full layer 2 box and drawn first, so the text
                    // below is painted over it.
                    n2.addImage(pdfimg, box.getWidth(), 0, 0, box.getHeight(), 0, 0);

                    ColumnText ct = new ColumnText(n2);
                    // The column ends one point below the top of the box so the first line does
                    // not touch the edge.
                    ct.setSimpleColumn(box.getLeft(), box.getBottom(), box.getRight(), box.getTop() - 1f, 0f, Element.ALIGN_LEFT);
                    Phrase p = new Phrase(text, fnt);
                    p.setMultipliedLeading(1.1f);
                    ct.addElement(p);
                    Phrase p2 = new Phrase("  MOLDOVA EUROPEAN\u0102", fnt);
                    p2.setMultipliedLeading(1.5f);
                    ct.addElement(p2);
                    ct.go();

                    // A thin frame at (1, 7), 99 by 10 points, is stroked last, on top of the
                    // image and text.
                    n2.setLineWidth(.4d);
                    n2.rectangle(1f, 7f, 99f, 10f);
                    n2.stroke();
                }

//sign the pdf
                logger.info("start make signature");

                // The private key is looked up by the certificate's label in the same provider
                // that holds the PKCS#11 session.
                PrivateKey key = secProvider.getPrivateKey(input.getCertificate().getLabel());

                PrivateKeySignature privateKeySignature;
                try {
                    // The signature uses the input's algorithm name and the provider's name. Any
                    // failure to set it up is wrapped in OperationFailedException.
                    privateKeySignature = new PrivateKeySignature(key, input.getAlgorithm(), secProvider.getProvider().getName());
                } catch (Exception ex) {
                    logger.error("", ex);
                    throw new OperationFailedException(ex);
                }

                try {
//execute the signature PAdES procedure
                    Certificate[] certs = new X509Certificate[chain.size()];
                    certs = chain.toArray(certs);
                    logger.info("certs.length={}", certs.length);
                    logger.info("Attempting to sign the pdf file..");
                    BouncyCastleDigest bouncyCastleDigest = new BouncyCastleDigest();
                    // A size estimate of 0 lets iText reserve space for the signature itself. The
                    // TSA client is null unless the format is "PAdES-T"; without it no time stamp
                    // is embedded.
                    MakeSignature.signDetached(sap, bouncyCastleDigest, privateKeySignature, certs, null,
                            null, tsaClient, 0, MakeSignature.CryptoStandard.CADES);
                } catch (Exception et) {
                    logger.error("", et);
                    throw new OperationFailedException(et);
                }
            } finally {
//close the output stream and unlock the opened file
                if (outFile != null) {
                    try {
                        outFile.close();
                    } catch (IOException ex) {
                        logger.error("", ex);
                    }
                }
            }
//add the ltv into the stage 2 file
            return addLongTermValidation(stage1FilePath, stage2FilePath, chain);

        } catch (OperationFailedException ex) {
            throw ex;
        } catch (Throwable ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        } finally {
//close the opened file so that it will be released as locked 
            if (reader != null) {
                reader.close();
            }

//logout from the device to release everything
            try {
                // Logout errors are only logged, so they cannot replace the method's result or its
                // original exception.
                if (provider instanceof IAIKPkcs11) {
                    loginManager.logout();
                    ((IAIKPkcs11) provider).getTokenManager().clearSessionPool(true);
                }
            } catch (Throwable throwable) {
                logger.error("", throwable);
            }
        }
    }

    /**
     * Builds the stamp text from the certificate subject's CN, falling back to E and then to an
     * empty string. Then it adds the signing date in the pattern "yyyy.MM.dd HH:mm:ss z". Because
     * reason and location are constant fields, the result always ends with "Reason: MoldSign
     * Signature" and "Location: Moldova" on their own lines.
     */
    private String buildAppearanceText(Certificate signCertificate, Calendar signDate) {

        String text = null;
        final StringBuilder buf = new StringBuilder();
        buf.append("Digitally signed by ");
        // The cast needs the certificate to be a java.security.cert.X509Certificate. The caller
        // passes the one set on the appearance from the input model.
        final CertificateInfo.X500Name x500name = CertificateInfo.getSubjectFields((java.security.cert.X509Certificate) signCertificate);
        if (x500name != null) {
            text = x500name.getField("CN");
            if (text == null) {
                text = x500name.getField("E");
            }
        }
        if (text == null) {
            text = "";
        }
        buf.append(text).append('\n');
        final SimpleDateFormat sd = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
        buf.append("Date: ").append(sd.format(signDate.getTime()));
        if (reason != null) {
            buf.append('\n').append("Reason: ").append(reason);
        }
        if (location != null) {
            buf.append('\n').append("Location: ").append(location);
        }
        return buf.toString();
    }
}
