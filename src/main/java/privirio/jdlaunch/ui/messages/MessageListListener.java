package privirio.jdlaunch.ui.messages;

import androidx.fragment.app.Fragment;

/**
 * Interface to allow updates to be received from the MessageListFragment.
 */
public interface MessageListListener {
    /**
     * Sets the MessageActivity toolbar to show the action menu.
     * @param isItemSelected Should the action menu be shown.
     */
    void setToolBarToItemSelected(boolean isItemSelected);

    /**
     * Close the action menu on the MessageActivity toolbar.
     */
    void closeActionMenu();

    /**
     * Load a fragment into the MessageActivity.
     * @param messageFragment Fragment to be loaded.
     */
    void loadMessageDetailFragment(Fragment messageFragment);

    /**
     * Remove any listeners.
     */
    void removeListener();
}
