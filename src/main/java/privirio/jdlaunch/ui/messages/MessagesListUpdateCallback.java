package privirio.jdlaunch.ui.messages;

/**
 * Interface to allow updates to the MessageActivity.
 */
public interface MessagesListUpdateCallback {

    /**
     * Delete messages.
     */
    void deleteMessages();
}
