// Stand-in for IAIK XAdES iaik.xml.crypto.xades.SigningTime: xades:SigningTime.
package iaik.xml.crypto.xades;

import java.util.Date;

import javax.xml.crypto.XMLStructure;

public interface SigningTime extends XMLStructure {

    Date getDate();
}
