package md.cts.moldsign.clientcardmanager.models;

/**
 * Result of a ProgressBarDialog worker: the message and its JOptionPane message type.
 */
public class ProgressBarModel {

    private final String message;
    /**
     * One of the JOptionPane message type constants, such as JOptionPane.ERROR_MESSAGE.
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
