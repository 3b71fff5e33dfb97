// Stand-in for IAIK XSECT iaik.xml.crypto.XSecProvider: the JSR 105 provider whose XML signature
// factory makes and reads XAdES signatures. The XML signature work is handed on to the JDK's JSR 105
// implementation; signing goes to the JCA provider set with setDelegationProvider.
package iaik.xml.crypto;

import java.security.Provider;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import iaik.xml.crypto.xades.impl.dom.XAdESSignatureFactory;

public class XSecProvider extends Provider {

    /** Service ("Signature.SHA256withRSA") to the name of the JCA provider that does it. */
    private static final Map<String, String> delegationProviders = new ConcurrentHashMap<>();

    public XSecProvider() {
        super("XSECT", "1.0", "XML signatures and XAdES over the JDK's JSR 105 implementation");
        putService(new Service(this, "XMLSignatureFactory", "DOM", XAdESSignatureFactory.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new XAdESSignatureFactory();
            }
        });
        putService(new Service(this, "KeyInfoFactory", "DOM", KeyInfoFactory.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return KeyInfoFactory.getInstance("DOM", XAdESSignatureFactory.dsigProvider());
            }
        });
    }

    public static void setDelegationProvider(String service, String providerName) {
        delegationProviders.put(service, providerName);
    }

    /** The provider name set for the service, or null. */
    public static String getDelegationProvider(String service) {
        return delegationProviders.get(service);
    }
}
