// Stand-in for IAIK XAdES iaik.xml.crypto.xades.DataObjectFormat: xades:DataObjectFormat of a signed data object.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface DataObjectFormat extends XMLStructure {
}
