/*
 * Shows the Airship message centre inbox with a checkbox per row, tracking which positions are
 * checked so they can be deleted together. Checking rows drives the host's selection toolbar
 * through MessageListListener, the host calls deleteMessages through MessagesListUpdateCallback
 * when delete is tapped, and tapping a row opens the message and resets the selection. onAttach
 * needs the host activity to implement ActionBarUpdateListener, and without setMessageListListener
 * checking and tapping change only the selection.
 */
package privirio.jdlaunch.ui.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.urbanairship.json.JsonValue;
import com.urbanairship.messagecenter.Message;
import com.urbanairship.messagecenter.MessageFragment;
import com.urbanairship.messagecenter.MessageListFragment;
import com.urbanairship.messagecenter.MessageViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import privirio.jdlaunch.R;
import privirio.jdlaunch.ui.actionbar.ActionBarProperties;
import privirio.jdlaunch.ui.actionbar.ActionBarUpdateListener;
import privirio.jdlaunch.utils.Logger;
import privirio.jdlaunch.utils.Utils;

public class CustomMessageListFragment extends MessageListFragment implements MessagesListUpdateCallback, ActionBarProperties {
    /**
     * Adapter positions of checked rows, in the order they were checked; deleteMessages reads
     * them.
     */
    private List<Integer> selectedItems = new ArrayList<>();
    private MessageListListener messageListListener;
    /**
     * Count of checked rows; any value above zero keeps the host's selection toolbar open.
     */
    private int selectedItemsCounter = 0;
    /**
     * Static, so the title of the last message opened is shared by every instance and outlives
     * this fragment.
     */
    private static String messageCentreMessageTitle;
    private ActionBarUpdateListener actionBarUpdateListener;

    public static String getMessageCentreMessageTitle() {
        return messageCentreMessageTitle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ActionBarUpdateListener throws ClassCastException, which
        // is logged, leaving the listener null.
        try {
            actionBarUpdateListener = (ActionBarUpdateListener) context;
        } catch (RuntimeException e) {
            Logger.logException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opens the tapped message and then clears every checkbox so the selection does not linger
        // behind the detail view.
        getAbsListView().setOnItemClickListener((parent, view1, position, id) -> {
            showMessage(position);
            uncheckSelectedMessages();
        });
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        getView().setBackgroundColor(getResources().getColor(R.color.message_center_activity_background));
        // Pads the empty-list view by 40dp on each side, converted to pixels for the device
        // density.
        getAbsListView().getEmptyView().setPadding(Utils.dpToPx(40),
                Utils.dpToPx(40),
                Utils.dpToPx(40),
                Utils.dpToPx(40));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tells the host to drop its reference to this fragment as the delete callback.
        if (messageListListener != null) {
            messageListListener.removeListener();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MessageViewAdapter createMessageViewAdapter(Context context) {
        return new MessageViewAdapter(context, R.layout.message_list_item_layout) {
            @Override
            protected void bindView(View view, Message message, int position) {

                if (message != null) {
                    CheckBox checkBox = view.findViewById(R.id.message_list_item_checkbox);
                    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Example: checking rows 0 and 2 gives counter 2 and positions [0, 2];
                            // unchecking row 0 leaves counter 1 and [2], so the toolbar stays open
                            // until the last row is unchecked.
                            if (isChecked){
                                selectedItemsCounter++;
                                selectedItems.add(position);
                            } else {
                                selectedItemsCounter--;

                                if (selectedItems.contains(position)) {
                                    // Removes by index because remove(int) on a List<Integer>
                                    // takes an index; passing position itself would remove
                                    // whatever sits at that index.
                                    int index = selectedItems.indexOf(position);
                                    if (index >= 0) {
                                        selectedItems.remove(index);
                                    }
                                }
                            }

                            showActionMode(selectedItemsCounter > 0);
                        }
                    };
                    // A recycled row shows whether its own message is selected
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(selectedItems.contains(position));
                    checkBox.setOnCheckedChangeListener(checkedListener);
                    TextView titleTextView = view.findViewById(R.id.message_list_item_title);
                    String subject = message.getTitle();
                    titleTextView.setText(subject);


                    TextView textView = view.findViewById(R.id.message_list_item_text);
                    // The second line of text comes from the extra field
                    // com.urbanairship.listing.field1 in the raw message JSON; without that field
                    // the text view is hidden.
                    JsonValue json = message.getRawMessageJson();
                    Map<String, JsonValue> map = json.getMap();
                    JsonValue extra = map.get("extra");

                    if(extra != null) {
                        Map<String, JsonValue> extraMap = extra.getMap();
                        JsonValue text = extraMap.get("com.urbanairship.listing.field1");
                        if(text != null) {
                            textView.setText(text.getString());
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View badge = view.findViewById(R.id.message_list_item_badge);
                    // The badge marks unread messages only.
                    if (!message.isRead()) {
                        badge.setVisibility(View.VISIBLE);
                    } else {
                        badge.setVisibility(View.GONE);
                    }
                }

            }
        };
    }

    /**
     * Does nothing until setMessageListListener has been called.
     */
    private void showActionMode(boolean showActionMode) {
        if (messageListListener != null) {
            messageListListener.setToolBarToItemSelected(showActionMode);
        }
    }

    /**
     * Ignores positions without a message. Otherwise it opens the detail fragment on the host's
     * back stack, closes any selection toolbar, and stores the message title statically before
     * putting it in the action bar; this step uses the listener captured in onAttach.
     */
    private void showMessage(int position) {
        Message message = getMessage(position);
        if ((message != null) && (messageListListener != null)){
            MessageFragment messageFragment = MessageFragment.newInstance(message.getMessageId());
            messageListListener.loadMessageDetailFragment(messageFragment);
            messageListListener.closeActionMenu();
            messageCentreMessageTitle = message.getTitle();
            actionBarUpdateListener.setTitle(getMessageCentreMessageTitle());
            actionBarUpdateListener.updateActionBar(MessagesActivity.ActionBarType.EMPTY);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteMessages() {
        if (getAdapter() != null){
            // Deletes by the positions recorded when rows were checked, then unchecks the rows
            // (their listeners reset the count and close the action mode), clears the selection
            // and redraws the list.
            for (int positionToDelete : selectedItems){
                Object deleteMessageObject = getAdapter().getItem(positionToDelete);
                // Positions without an item are skipped.
                if (deleteMessageObject != null){
                    Message message = (Message) deleteMessageObject;
                    message.delete();
                }
            }
            // Unchecking comes after the deletes so the selection list is not modified while it is
            // being iterated.
            uncheckSelectedMessages();
            selectedItems.clear();
            getAdapter().notifyDataSetChanged();
        }
    }

    private void uncheckSelectedMessages() {
        if ((getAdapter() != null)){
            // getChildAt covers only rows currently laid out, so indexes past the visible rows
            // return null and are skipped; the selection of rows off screen is cleared below.
            for (int i = 0; i < getAdapter().getCount(); i++) {

                if ((getAbsListView() != null) && ( getAbsListView().getChildAt(i) != null)) {

                    CheckBox checkBox = getAbsListView()
                            .getChildAt(i)
                            .findViewById(R.id.message_list_item_checkbox);
                    checkBox.setChecked(false);
                }
            }
            selectedItems.clear();
            // Reset to zero after the loop: unchecking visible rows decrements it through their
            // listeners, but checked rows off screen fire no listener.
            selectedItemsCounter = 0;
            showActionMode(false);
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Set the MessageListListener.
     * @param messageListListener The MessageListListener to receive updates.
     */
    public void setMessageListListener(MessageListListener messageListListener) {
        // Must be set for checking, tapping and destroy events to reach the host.
        this.messageListListener = messageListListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        // Supplies ActionBarProperties: the messages title here, the EMPTY bar type and a hidden
        // logo below.
        return getString(R.string.messages_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MessagesActivity.ActionBarType getActionBarType() {
        return MessagesActivity.ActionBarType.EMPTY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLogoVisibility() {
        return View.GONE;
    }
}
