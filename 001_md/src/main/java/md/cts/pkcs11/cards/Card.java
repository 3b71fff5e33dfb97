package md.cts.pkcs11.cards;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.nio.charset.StandardCharsets;

import md.cts.pkcs11.cards.exceptions.InvalidCardException;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The token in a reader: its token information, its PIN (user PIN) and its PUK (SO PIN).
 */
public final class Card {

    private static final Logger logger = LoggerFactory.getLogger(Card.class);

    /**
     * The two PIN functions the wrapper does not offer, called in the same driver library on the
     * handle of a wrapper session.
     */
    interface Cryptoki extends Library {

        NativeLong C_SetPIN(NativeLong session, byte[] oldPin, NativeLong oldLen, byte[] newPin, NativeLong newLen);

        NativeLong C_InitPIN(NativeLong session, byte[] pin, NativeLong len);
    }

    private final Token token;
    private final Cryptoki cryptoki;
    private TokenInfo tokenInfo;

    Card(String library, Token token) {
        this.token = token;
        // Each Card loads its own JNA binding to the library path. Session handles opened through
        // the wrapper are passed to it directly.
        this.cryptoki = Native.load(library, Cryptoki.class);
    }

    /**
     * Reads the token information that the getters below report from.
     */
    public void readTokenInfo() throws InvalidCardException {
        tokenInfo = readInfo();
    }

    public String getSerialNumber() {
        // PKCS#11 blank-pads the serial field, hence the trim. This getter and the ones below need
        // readTokenInfo first, or tokenInfo is still null.
        return tokenInfo.getSerialNumber().trim();
    }

    /**
     * The token's firmware version.
     */
    public String getCardVersion() {
        return tokenInfo.getFirmwareVersion().toString();
    }

    public long getTotalPrivateMemory() {
        return tokenInfo.getTotalPrivateMemory();
    }

    public long getFreePrivateMemory() {
        return tokenInfo.getFreePrivateMemory();
    }

    public long getTotalPublicMemory() {
        return tokenInfo.getTotalPublicMemory();
    }

    public long getFreePublicMemory() {
        return tokenInfo.getFreePublicMemory();
    }

    /**
     * Read fresh from the card, without a prior readTokenInfo.
     */
    public boolean isPinLocked() throws InvalidCardException {
        return readInfo().isUserPinLocked();
    }

    public boolean isPukLocked() throws InvalidCardException {
        return readInfo().isSoPinLocked();
    }

    /**
     * The card checks the old PIN itself when it sets the new one.
     */
    public void changePin(char[] oldPin, char[] newPin) throws InvalidPinException, PinLockedException, TokenException {
        // C_SetPIN needs a read-write session. Without a login, it changes the user PIN.
        Session session = token.openSession(true, true, null, null);
        try {
            // The driver gets UTF-8 byte lengths, not char counts: a PIN "é1" is 3 bytes but 2
            // chars.
            byte[] oldBytes = bytes(oldPin);
            byte[] newBytes = bytes(newPin);
            check(cryptoki.C_SetPIN(handle(session), oldBytes, new NativeLong(oldBytes.length), newBytes,
                    new NativeLong(newBytes.length)).longValue());
        } finally {
            session.closeSession();
        }
    }

    /**
     * Logs in as security officer with the PUK and sets the new PIN.
     */
    public void resetPin(char[] puk, char[] newPin) throws InvalidPinException, PinLockedException, TokenException {
        Session session = token.openSession(true, true, null, null);
        try {
            // a user still logged in (after a signature) would keep the security officer out
            try {
                session.logout();
            } catch (TokenException ex) {
                logger.debug("no user logged in", ex);
            }
            try {
                // false selects the security officer login, so the PUK is checked as the SO PIN.
                session.login(false, puk);
            } catch (PKCS11Exception ex) {
                // Wrapper errors go through the same mapping: a wrong PUK throws
                // InvalidPinException, and a locked one throws PinLockedException.
                check(ex.getErrorCode());
            }
            byte[] newBytes = bytes(newPin);
            // C_InitPIN works only in a security officer session, hence the login above.
            check(cryptoki.C_InitPIN(handle(session), newBytes, new NativeLong(newBytes.length)).longValue());
            // Login state is shared by all sessions of the application, so the security officer
            // logs out before this session closes.
            session.logout();
        } finally {
            session.closeSession();
        }
    }

    private TokenInfo readInfo() throws InvalidCardException {
        try {
            return token.getTokenInfo();
        } catch (TokenException ex) {
            throw new InvalidCardException("Cannot read card", ex);
        }
    }

    private static NativeLong handle(Session session) {
        return new NativeLong(session.getSessionHandle());
    }

    private static byte[] bytes(char[] pin) {
        return new String(pin).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Maps a PKCS#11 return value: a wrong PIN and a locked PIN get their own exceptions, and any
     * other non-OK code becomes a TokenException.
     */
    private static void check(long rv) throws InvalidPinException, PinLockedException, TokenException {
        if (rv == PKCS11Constants.CKR_PIN_INCORRECT) {
            throw new InvalidPinException();
        }
        if (rv == PKCS11Constants.CKR_PIN_LOCKED) {
            throw new PinLockedException();
        }
        if (rv != PKCS11Constants.CKR_OK) {
            // For example, rv 0x6 gives the message "PKCS#11 error 0x6".
            throw new TokenException("PKCS#11 error 0x" + Long.toHexString(rv));
        }
    }
}
