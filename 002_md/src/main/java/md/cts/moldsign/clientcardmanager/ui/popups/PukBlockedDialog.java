package md.cts.moldsign.clientcardmanager.ui.popups;

/**
 * Tells the user that the card's PUK is blocked; shown when a web site asks for a PDF signature.
 */
public class PukBlockedDialog extends PinBlockedDialog {

    /**
     * Same dialog, using the "pukblocked" translation keys.
     */
    public PukBlockedDialog() {
        super("pukblocked");
    }
}
