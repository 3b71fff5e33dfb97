package md.cts.pkcs11.providers.pin_providers;

/**
 * Sursa PIN-urilor incercate la logarea pe card. Fiecare apel da urmatorul PIN; cand nu mai sunt
 * PIN-uri se arunca {@link NoMoreAttemptsException}, ceea ce opreste logarea.
 */
public interface PinProvider {

    /**
     * A char array, unlike a String, can be overwritten once the PIN has been used.
     */
    char[] getNextPin() throws NoMoreAttemptsException;

    /**
     * A true lastAttempt means a wrong PIN may lock the card, so the user should be warned.
     */
    char[] getNextPin(boolean lastAttempt) throws NoMoreAttemptsException;

    /**
     * Forgets any PIN kept by the provider.
     */
    void clearPin();

}
