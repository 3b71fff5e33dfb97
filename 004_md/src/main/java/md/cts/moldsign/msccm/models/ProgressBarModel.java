package md.cts.moldsign.msccm.models;

/**
 * Result of a worker run inside ProgressBarDialog: the message shown when it ends and its
 * JOptionPane message type.
 */
public class ProgressBarModel {

    private final String message;
    /**
     * Meant to be one of JOptionPane's message-type constants; nothing checks it.
     */
    private final int messageType;

    public ProgressBarModel(String message, int messageType) {
        this.message = message;
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageType() {
        return messageType;
    }
}
