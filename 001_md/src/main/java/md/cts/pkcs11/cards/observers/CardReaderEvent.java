/*
 * Immutable value pairing a reader slot identifier with whether a card was inserted into it or
 * removed from it; neither field is checked for null.
 */
package md.cts.pkcs11.cards.observers;

public final class CardReaderEvent {

    public enum Action {

        REMOVED, INSERTED
    }

    private final Action action;

    private final Long slotGlobalId;

    public CardReaderEvent(Long slotGlobalId, Action action) {
        this.action = action;
        this.slotGlobalId = slotGlobalId;
    }

    public Action getAction() {
        return action;
    }

    public Long getSlotGlobalId() {
        return slotGlobalId;
    }
}
