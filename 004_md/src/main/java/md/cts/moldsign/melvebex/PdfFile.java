/*
 * Opens a signed PDF with iText, verifies every signature and keeps the per-signature results in
 * signList, which other classes read directly. open must run before the query methods; close
 * resets all state so the object can be reused. The code treats the last signList entry as the
 * latest signature. checkAux compares the objects in the full file with those in that signature's
 * revision and accepts the extra objects only if they look like validation data.
 */
package md.cts.moldsign.melvebex;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PdfFile
{
    private static final Logger logger = LoggerFactory.getLogger(PdfFile.class);

    /**
     * Filled by open in the order iText returns the signature names.
     */
    public final List<SigInfo> signList = new ArrayList();
    private AcroFields acro;
    private List<String> signatureNames;
    private PdfReader reader;
    private String fileName;


    /**
     * On an IOException this logs and returns null, so callers must check for null.
     */
    public InputStream extractRevision(String signatureName)
    {
        try{
            return acro.extractRevision(signatureName);
        }
        catch(IOException ex){
            logger.error("", ex);
            return null;
        }
    }

    public boolean haveSignature()
    {
        return signatureNames != null && !signatureNames.isEmpty();
    }

    public String getFileName()
    {
        // Only the name part is returned, without the directory.
        return new File(fileName).getName();
    }

    /**
     * Every path that returns gives true; a file that cannot be read surfaces as an IOException
     * from PdfReader.
     */
    public boolean open(String fileName) throws IOException
    {
        this.fileName = fileName;
        reader = new PdfReader(fileName);

        acro = reader.getAcroFields();
        signatureNames = acro.getSignatureNames();
        if(signatureNames == null || signatureNames.isEmpty()){
            return true;
        }

        // prepare list of signature info
        for(String signatureName : signatureNames){
            // The signature is verified with the security provider registered under the name BC.
            PdfPKCS7 pkcs7 = acro.verifySignature(signatureName, "BC");
            // True when this signature's byte range spans the whole file, meaning nothing was
            // appended after it.
            boolean whole = acro.signatureCoversWholeDocument(signatureName);
            SigInfo sig = new SigInfo(signatureName, pkcs7, whole);
            sig.parse();

            signList.add(sig);
        }
        return true;
    }


    public void close()
    {
        // A reader that is already null is skipped, so close may run before open or twice.
        if(reader != null) reader.close();
        fileName = null;
        reader = null;
        acro = null;
        signatureNames = null;
        signList.clear();
    }

    /**
     * Gives false when there are no signatures.
     */
    public boolean getLastSigWhole()
    {
        boolean whole=false;

        int last = signList.size() - 1;
        if(last >= 0){
            whole = signList.get(last).whole;
        }

        return whole;
    }

    /**
     * Requires a successful open, because reader is used without a null check. Returns false when
     * there is no signature or the last revision cannot be read.
     */
    public boolean checkAux()
    {
        // enumerate objects from the last version of the document
        List<Integer> full = new ArrayList();
        int xrefSize = reader.getXrefSize();

        // Object numbers that resolve to a non-null object are collected; the same scan is then
        // repeated on the revision.
        for(int i=0; i<xrefSize; i++){
            PdfObject pdfObject = reader.getPdfObject(i);
            if(pdfObject != null) full.add(i);
        }

        // Process the last signature
        int lastIndex = signList.size()-1;
        if(lastIndex < 0) return false;

        SigInfo sig = signList.get(lastIndex);

        // extract objects from last signature
        PdfReader readerLast = null;
        try{
            readerLast = new PdfReader(acro.extractRevision(sig.signatureName));
        }
        catch(IOException ex){
            logger.error("", ex);
        }

        if(readerLast == null) return false;

        List<Integer> last = new ArrayList();
        xrefSize = readerLast.getXrefSize();

        for(int i=0; i<xrefSize; i++){
            PdfObject pdfObject = readerLast.getPdfObject(i);
            if(pdfObject != null) last.add(i);
        }

        readerLast.close();

        // remove objects of the last signature
        full.removeAll(last);

        // for the added objects, check they only carry signature/time-stamp validation data
        boolean result = true;
        // Arrays are accepted outright. A dictionary or stream passes only if each key is one of
        // the listed names or is a name whose length() is 41. Any other object type fails. The
        // loop does not stop at the first failure.
        for(int objectNumber : full){
            PdfObject pdfObj = reader.getPdfObject(objectNumber);
            int type = pdfObj.type();

            if(type == PdfObject.ARRAY) continue;
            else if(type == PdfObject.DICTIONARY || type == PdfObject.STREAM){

                // check the keys
                for(PdfName x : ((PdfDictionary) pdfObj).getKeys()){
                    if( x.equals(PdfName.LENGTH) ||
                        x.equals(PdfName.FILTER) ||
                        x.equals(PdfName.CRL)    ||
                        x.equals(PdfName.VRI)    ||
                        x.equals(PdfName.CRLS)   ||
                        x.equals(PdfName.OCSP)   ||
                        x.equals(PdfName.OCSPS)  ||
                        x.length() == 41) continue;

                    result = false;
                }
            }
            else result = false;
        }

        return result;
    }

}
