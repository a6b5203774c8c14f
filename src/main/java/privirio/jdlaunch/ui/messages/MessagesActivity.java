/*
 * Hosts the message centre: it shows a single message when started with a messageId extra, and
 * otherwise the checkable message list. The list reaches back through MessageListListener to open
 * a selection action mode on the toolbar, close it, push a message fragment, or drop the delete
 * callback; the action mode's delete item calls the list through MessagesListUpdateCallback. A
 * back-stack listener puts the list title back once the list is again the top fragment.
 */
package privirio.jdlaunch.ui.messages;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.urbanairship.messagecenter.MessageFragment;

import java.util.List;

import privirio.jdlaunch.R;
import privirio.jdlaunch.ui.actionbar.ActionBarUpdateListener;

/**
 * Activity to display Urban Airship Messages.
 */
public class MessagesActivity extends AppCompatActivity implements ActionBarUpdateListener {
    /**
     * Non-null only while the selection action mode is open; checking it keeps a second mode from
     * starting.
     */
    private ActionMode actionMode;
    private Toolbar toolbar;
    /**
     * The list fragment that deletes checked messages; null when a single message was opened
     * directly or after the list was destroyed.
     */
    private MessagesListUpdateCallback messagesListUpdateCallback;

    /**
     * EMPTY is the only action bar type, and updateActionBar ignores it.
     */
    public enum ActionBarType {EMPTY}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        toolbar = findViewById(R.id.messages_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.messages_title);

        // The toolbar's first child, whatever view it is, acts as a back button when clicked.
        View v = toolbar.getChildAt(0);
        v.setOnClickListener(view -> onBackPressed());

        Bundle extras = getIntent().getExtras();

        // A messageId extra skips the list; that fragment is not on the back stack, and no delete
        // callback is set.
        if ((extras != null) && (extras.get("messageId") != null)) {
            MessageFragment fragment = MessageFragment.newInstance(getIntent().getStringExtra("messageId"));
            getSupportFragmentManager().beginTransaction().add(R.id.messages_content_frame, fragment).commit();
        } else {
            CustomMessageListFragment messagesListFragment = new CustomMessageListFragment();
            messagesListFragment.setMessageListListener(new MessageListListener() {
                @Override
                public void setToolBarToItemSelected(boolean isItemSelected) {
                    MessagesActivity.this.setToolBarToItemSelected(isItemSelected);
                }

                @Override
                public void closeActionMenu() {
                    MessagesActivity.this.closeActionMenu();
                }

                @Override
                public void loadMessageDetailFragment(Fragment messageFragment) {
                    MessagesActivity.this.loadFragment(messageFragment);
                }

                @Override
                public void removeListener() {
                    MessagesActivity.this.removeMessageListUpdateCallback();
                }
            });

            getSupportFragmentManager().beginTransaction().add(R.id.messages_content_frame, messagesListFragment).commit();
            // Makes the list the target of the action mode's delete item.
            setMessagesListUpdateCallback(messagesListFragment);
        }

        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        if (getFragmentManager() != null) {
                            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

                            if ((fragmentList != null) && (fragmentList.size() > 0)) {
                                // Only the last fragment in the manager's list is checked; when it
                                // is the message list, the title set by showMessage is replaced by
                                // the messages title.
                                if (fragmentList.get(fragmentList.size() - 1) instanceof CustomMessageListFragment) {
                                    getSupportActionBar().setTitle(R.string.messages_title);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes back, popping a message detail off the back stack or leaving the
            // activity.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows the selection action mode on the toolbar, or closes it.
     * @param isItemSelected Should the action menu be shown.
     */
    public void setToolBarToItemSelected(boolean isItemSelected) {
        if (isItemSelected) {
            // Only start selection mode if there isn't one running already
            if (actionMode == null) {
                // Selection mode is started on the toolbar so it shows the
                // menu_messages_selected_overlay items.
                actionMode = toolbar.startActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.menu_messages_selected_overlay, menu);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // False means the menu is left as created and never refreshed.
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // Any item in the overlay deletes the checked messages and then ends the
                        // mode.
                        deleteSelectedMessages();
                        closeActionMenu();
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Also when closed by back or its done button, so the next selection starts a new mode
                        actionMode = null;
                    }
                });
            }
        } else {
            closeActionMenu();
        }
    }

    /**
     * Set the MessagesListUpdateCallback that will receive updates.
     * @param messagesListUpdateCallback Callback to receive updates.
     */
    public void setMessagesListUpdateCallback(MessagesListUpdateCallback messagesListUpdateCallback) {
        this.messagesListUpdateCallback = messagesListUpdateCallback;
    }

    private void deleteSelectedMessages() {
        messagesListUpdateCallback.deleteMessages();
    }

    /**
     * Close the action menu on the toolbar.
     */
    public void closeActionMenu() {
        if (actionMode != null) {
            // finish() runs onDestroyActionMode, which also clears the field.
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitleLogoVisibilty(int logoVisibility) {
        //Not needed with this implementation.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle(String title) {
        // Null or empty titles leave the current title unchanged.
        if ((title != null) && (!title.isEmpty())){
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateActionBar(ActionBarType actionBarType) {
        //Not needed with this implementation.
    }

    private void loadFragment(Fragment messageFragment) {
        // Adds rather than replaces, so the list stays underneath; the back stack entry is named
        // after the fragment class, and popping it fires the back-stack listener that restores the
        // list title.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.messages_content_frame, messageFragment)
                .addToBackStack(messageFragment.getClass().getName())
                .commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showActionBar(boolean isVisible) {
        //Not needed with this implementation.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showHomeButton(boolean isVisible) {
        //Not needed with this implementation.
    }

    /**
     * Remove the MessageListUpdateCallback.
     */
    public void removeMessageListUpdateCallback() {
        // Called when the list fragment is destroyed, so the activity keeps no reference to it.
        messagesListUpdateCallback = null;
    }
}
