package md.cts.pkcs11.cards.observers;

/**
 * Told by CardReaderManager when a card is inserted into or removed from a reader. It is called on
 * the manager's polling thread.
 */
public interface CardActionObserver {

    /**
     * Runs on the polling thread, so it should return quickly.
     */
    void onCardAction(CardReaderEvent event);

}
