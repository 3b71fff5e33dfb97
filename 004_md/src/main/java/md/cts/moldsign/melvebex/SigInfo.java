package md.cts.moldsign.melvebex;

import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import melvebex.DNParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One signature of a PDF file: its verification results and the signer's details, read by
 * SigInfoDialog.
 */
public final class SigInfo
{
    private static final Logger logger = LoggerFactory.getLogger(SigInfo.class);

    public final String signatureName;
    public final PdfPKCS7 pdfPk;
    public final boolean whole;

    public String personName;
    public String serialNumber;
    public String organization;
    public String formattedDate;
    public boolean isValid;
    public boolean isTimestampValid;


    public SigInfo(String signatureName, PdfPKCS7 pdfPk, boolean whole)
    {
        this.signatureName = signatureName;
        this.pdfPk = pdfPk;
        this.whole = whole;
    }

    /**
     * Fills the public fields; they stay unset until this runs.
     */
    public void parse()
    {
        try{
            // If verification throws, the flags keep the values set before the throw (false on a
            // new object), and the names and date are still read.
            isValid = pdfPk.verify();
            // a signature without a time-stamp has nothing to fail
            isTimestampValid = pdfPk.getTimeStampToken() == null || pdfPk.verifyTimestampImprint();
        }
        catch(GeneralSecurityException ex){
            logger.error("", ex);
        }

        // Uses the toString form, so quoted values and OID types parse as DNParserTest shows.
        // Absent attributes give null.
        DNParser dn = new DNParser(pdfPk.getSigningCertificate().getSubjectX500Principal().toString());
        personName = dn.get("CN");
        serialNumber = dn.get("SERIALNUMBER");
        organization = dn.get("O");

        // the time-stamp's time when there is one, otherwise the time the signer claims
        Calendar date = pdfPk.getTimeStampDate();
        if(date == null) date = pdfPk.getSignDate();
        // Month names follow the default locale and the zone is the default one.
        formattedDate = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss z").format(date.getTime());
    }
}
