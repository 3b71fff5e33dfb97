// Stand-in for the IAIK PKCS#11 provider's token manager: the sessions (wrapper sessions on the
// same token) and the key store of one IAIKPkcs11 provider. It never finalises the module, which
// is shared with SunPKCS11 and every other user of the library in this process.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenRuntimeException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenManager {

    private static final Logger logger = LoggerFactory.getLogger(TokenManager.class);
    private final IAIKPkcs11 provider;
    private final Token token;
    /** Open sessions handed out, with their read-write flag. */
    private final Map<Session, Boolean> pool = new LinkedHashMap<>();

    TokenManager(IAIKPkcs11 provider, Token token) {
        this.provider = provider;
        this.token = token;
    }

    public TokenKeyStore getKeyStore() {
        return new TokenKeyStore(provider);
    }

    /** A pooled session of this token, opened when none of the kind asked for is pooled. */
    public synchronized Session getSession(boolean rw) {
        for (Map.Entry<Session, Boolean> e : pool.entrySet()) {
            if (e.getValue() == rw) {
                return e.getKey();
            }
        }
        try {
            Session session = token.openSession(true, rw, null, null);
            pool.put(session, rw);
            return session;
        } catch (TokenException ex) {
            throw new TokenRuntimeException("cannot open a session", ex);
        }
    }

    /** Gives the session back to the pool. */
    public void closeSession(Session session) {
        // sessions stay open in the pool until disposed or the pool is cleared
    }

    /** Closes the session; one already closed is ignored. */
    public synchronized void disposeSession(Session session) {
        if (session != null && pool.remove(session) != null) {
            close(session);
        }
    }

    /**
     * Closes the pooled sessions and ends the user's login, which belongs to the token, not to a
     * session: SunPKCS11's own open sessions would otherwise keep it for the next PIN.
     */
    public synchronized void clearSessionPool(boolean force) {
        for (Session session : pool.keySet()) {
            try {
                session.logout();
            } catch (TokenException ex) {
                logger.debug("logout", ex);
            }
            close(session);
        }
        pool.clear();
    }

    /**
     * True when the user is logged in, after asking the provider's login manager (with pin as the
     * first candidate) or logging in with pin when it has none.
     */
    boolean login(char[] pin) {
        Session session = getSession(true);
        if (isLoggedIn(session)) {
            return true;
        }
        LoginManager loginManager = provider.getLoginManager();
        if (loginManager != null) {
            loginManager.loginUser(this, session, pin);
        } else if (pin != null) {
            try {
                session.login(true, pin);
            } catch (TokenException ex) {
                logger.warn("login failed", ex);
            }
        }
        return isLoggedIn(session);
    }

    private static boolean isLoggedIn(Session session) {
        try {
            State state = session.getSessionInfo().getState();
            return State.RW_USER_FUNCTIONS.equals(state) || State.RO_USER_FUNCTIONS.equals(state);
        } catch (TokenException ex) {
            logger.warn("", ex);
            return false;
        }
    }

    private static void close(Session session) {
        try {
            session.closeSession();
        } catch (TokenException ex) {
            logger.debug("close session", ex);
        }
    }
}
