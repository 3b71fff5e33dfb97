// Stand-in for IAIK XAdES iaik.xml.crypto.xades.timestamp.TimeStampProcessor: gets a time-stamp
// token over the given (canonicalized) data.
package iaik.xml.crypto.xades.timestamp;

import javax.xml.crypto.OctetStreamData;

public interface TimeStampProcessor {

    TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException;
}
