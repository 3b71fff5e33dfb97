package md.cts.pkcs11.cards.exceptions;

/**
 * Exceptie aruncata cand pentru Card PIN-ul a fost blocat
 */
public final class PinLockedException extends Exception {

    /**
     * Checked exception for a locked PIN. The no-argument form carries a null message.
     */
    public PinLockedException(){
        super();
    }

    public PinLockedException(String msg){
        super(msg);
    }

    public PinLockedException(String msg, Throwable cause){
        super(msg, cause);
    }

    public PinLockedException(Throwable cause){
        super(cause);
    }

}
