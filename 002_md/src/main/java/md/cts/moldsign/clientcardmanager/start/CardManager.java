/*
 * Watches card reader events and keeps one tray per reader slot. A tray is created and shown when
 * a card is inserted, and closed and forgotten when the card is removed.
 */
package md.cts.moldsign.clientcardmanager.start;

import java.util.HashMap;

import javax.swing.SwingUtilities;

import md.cts.moldsign.clientcardmanager.ui.main.GnomeCardTray;
import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;

public final class CardManager implements CardActionObserver {

    /**
     * Keyed by global slot id. It is only touched from doAction, which always runs on the Swing
     * event thread.
     */
    private final HashMap<Long, GnomeCardTray> cardTrayList = new HashMap<>();

    @Override
    public void onCardAction(final CardReaderEvent event) {
        // Reader events arrive on the caller's thread, so the work is handed to the Swing event
        // thread. Tray UI and the map then change on one thread only.
        SwingUtilities.invokeLater(() -> doAction(event));
    }

    private void doAction(final CardReaderEvent event)
    {
        CardReaderEvent.Action action = event.getAction();
        Long slotGlobalId = event.getSlotGlobalId();
        if(action == CardReaderEvent.Action.INSERTED) {
            GnomeCardTray tray = new GnomeCardTray();
            cardTrayList.put(slotGlobalId, tray);
            tray.showTray(slotGlobalId);
        }
        else if(action == CardReaderEvent.Action.REMOVED) {
            GnomeCardTray tray = cardTrayList.get(slotGlobalId);
            // A removal for a slot that has no tray is ignored.
            if(tray != null)
            {
                tray.closeTray();
                cardTrayList.remove(slotGlobalId);
            }
        }
    }
}
