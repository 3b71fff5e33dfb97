/*
 * PIN provider that gives out its stored PIN at most once; any later request, or any request when
 * the PIN is null, throws NoMoreAttemptsException.
 */
package md.cts.pkcs11.providers.pin_providers;

public final class SingleTimePinProvider implements PinProvider {

    private final String pin;

    private boolean valid = true;

    public SingleTimePinProvider(String pin) {
        this.pin = pin;
    }

    @Override
    public char[] getNextPin() throws NoMoreAttemptsException {
        return getNextPin(false);
    }

    @Override
    public char[] getNextPin(boolean lastAttempt) throws NoMoreAttemptsException {
        if (!this.valid || this.pin == null) {
            throw new NoMoreAttemptsException();
        }

        // Marking the PIN used before returning it means a rejected PIN is not offered again, and
        // the next request ends a retry loop.
        this.valid = false;
        return pin.toCharArray();
    }

    @Override
    public void clearPin() {
        // Do nothing
    }

}
