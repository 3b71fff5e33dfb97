package md.cts.pkcs11.providers.pin_providers;

/**
 * Implementarea goala a {@link PinProvider} interfeti. Clasa nu va face
 * nimic si va arunca mereu exceptia {@link NoMoreAttemptsException}
 */
public final class EmptyPinProvider implements PinProvider {

    @Override
    public char[] getNextPin() throws NoMoreAttemptsException {
        throw new NoMoreAttemptsException();
    }

    @Override
    public char[] getNextPin(boolean lastAttempt) throws NoMoreAttemptsException {
       throw new NoMoreAttemptsException();
    }

    @Override
    public void clearPin() {
        // Do nothing
    }

}
