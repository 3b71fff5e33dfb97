package md.cts.pkcs11.providers.pin_providers;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.LoginManager;
import iaik.pkcs.pkcs11.provider.TokenManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link LoginManager} care logheaza utilizatorul in sesiune, cerand PIN-ul
 * de la un {@link PinProvider} pana cand conectarea reuseste sau nu mai sunt
 * incercari permise.
 */
public final class PKCS11PinProvider implements LoginManager {

    private static final Logger logger = LoggerFactory.getLogger(PKCS11PinProvider.class);

    private final PinProvider pinProvider;

    private final String sessionId;

    private char[] pin;
    private TokenManager manager;
    private Session sess;

    /**
     * Constructs a new instance of {@link PKCS11PinProvider} with the given
     * PIN. If the PIN was invalid, then the user will be asked to enter the PIN.
     * If the PIN will be <code>NULL</code> then the use will be just asked for PIN.
     *
     * @param pin the optional PIN or <code>NULL</code> if just the user should
     * be asked to provide it
     * @param pinProvider the {@link PinProvider} to be used to get the PIN
     * @param sessionId sessionId
     */
    public PKCS11PinProvider(char[] pin, PinProvider pinProvider,
            String sessionId) {
        this.pin = pin;
        this.pinProvider = pinProvider;
        this.sessionId = sessionId;
    }

    @Override
    public void loginUser(TokenManager tokenManager, Session session, char[] pin) {
        boolean loggedIn = false;

        logger.info("LoginManager loginUser. is session null=" + (session == null));

        // With no session given, a new one is taken from the token manager, and the no-argument
        // logout gives it back to that manager.
        manager = session == null ? tokenManager : null;
        if (session == null) {
            session = tokenManager.getSession(true);
        }

        if (pin != null) {
            try {
                session.login(true, pin);
                PinDistributor.get().setPinForSession(sessionId, pin);
                loggedIn = true;
            } catch (TokenException tokenException) {
                logger.error("", tokenException);
            }
        }

        if (this.pin != null && !loggedIn) {
            try {
                session.login(true, this.pin);
                PinDistributor.get().setPinForSession(sessionId, this.pin);
                loggedIn = true;
            } catch (TokenException tokenException) {
                logger.error("", tokenException);
            }
        }

        // Loops until login succeeds or the provider refuses. A wrong PIN only clears the stored
        // PIN and asks again, so the number of tries depends on the provider and on the card
        // locking.
        while (!loggedIn) {
            try {
                this.pin = pinProvider.getNextPin();
                session.login(true, this.pin);
                PinDistributor.get().setPinForSession(sessionId, this.pin);
                loggedIn = true;
            } catch (NoMoreAttemptsException ex) {
                this.pin = null;
                break;
            } catch (TokenException ex) {
                this.pin = null;
            }
        }

        // The session is kept for the no-argument logout. The manager is kept only for a session
        // taken from it, so a session given by the caller is logged out but not closed there.
        sess = session;
    }

    @Override
    public void setUserPIN(TokenManager tokenManager, Session session,
            char[] oldPin, char[] newPin) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Logs out the session kept by the last loginUser and forgets it.
     */
    @Override
    public void logout() {
        logout(manager, sess);
        sess = null;
    }

    @Override
    public void logout(TokenManager tokenManager, Session session) {
        logger.info("LoginManager logout");

        if (session != null) {
            try {
                session.logout();
            } catch (TokenException tokenException) {
                logger.error("", tokenException);
            }
        }

        // Closes and disposes even when the session is null. A failed logout does not stop the
        // cleanup.
        if (tokenManager != null) {
            tokenManager.closeSession(session);
            tokenManager.disposeSession(session);
        }
    }

}
