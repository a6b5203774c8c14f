package privirio.jdlaunch.ui.actionbar;

import privirio.jdlaunch.ui.messages.MessagesActivity;

/**
 * Interface to listen for updates to the ActionBar.
 */
public interface ActionBarUpdateListener {
    /**
     * Sets the title of the ActionBar.
     * @param title Title String to be set on the ActionBar.
     */
    void setTitle(String title);

    /**
     * Sets the visibility of the logo image in the ActionBar.
     * @param logoVisibility Visibility value. <br><br>
     *                       Possible values:<br>
     *                       {@link android.view.View#VISIBLE}<br>
     *                       {@link android.view.View#INVISIBLE}<br>
     *                       {@link android.view.View#GONE}<br>
     */
    void setTitleLogoVisibilty(int logoVisibility);

    /**
     * Update the ActionBar with the given ActionBarType.
     * @param actionBarType ActionBar to update.
     */
    void updateActionBar(MessagesActivity.ActionBarType actionBarType);

    /**
     * Sets the visibility of the ActionBar in the containing Activity.
     * @param isVisible Visibility value.
     */
    void showActionBar(boolean isVisible);

    /**
     * Sets visibility of the home button on the Actionbar.
     * @param isVisible Visibility value.
     */
    void showHomeButton(boolean isVisible);
}
