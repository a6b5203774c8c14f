/*
 * Declares a screen's action bar title, logo visibility and type; going back defaults to allowed.
 */
package privirio.jdlaunch.ui.actionbar;

import privirio.jdlaunch.ui.messages.MessagesActivity;

public interface ActionBarProperties {
    String getTitle();
    int getLogoVisibility();
    MessagesActivity.ActionBarType getActionBarType();

    default boolean canGoBack() {
        return true;
    }
}
