// Stand-in for the IAIK PKCS#11 provider's login manager: what IAIKPkcs11 asks to log the user in
// when a private-key operation finds the token logged out.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;

public interface LoginManager {

    /** Logs the user in on the session; a null pin means the PIN is to be asked for. */
    void loginUser(TokenManager tokenManager, Session session, char[] pin);

    void setUserPIN(TokenManager tokenManager, Session session, char[] oldPin, char[] newPin);

    void logout();

    void logout(TokenManager tokenManager, Session session);
}
