/*
 * Checks the message center screens against an inbox that is written straight to the Inbox file
 * before each activity is built, so the list shows exactly the messages given here. open writes
 * the JSON, sets up MessagesActivity and idles the main looper. list and row reach the list
 * fragment and its visible rows. actionMode reads the activity's private action mode by
 * reflection, where null means closed. The tests cover the list's content, selection and its
 * action mode, deletion, selection while scrolling, and opening a message.
 */
package privirio.jdlaunch.ui.messages;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.urbanairship.messagecenter.Inbox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import privirio.jdlaunch.AppTest;
import privirio.jdlaunch.R;
import privirio.jdlaunch.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTest {

    /**
     * The default inbox has three messages: m1 unread with a listing field, m2 read with no extra,
     * and m3 unread. The tests rely on this order for rows 0, 1 and 2.
     */
    private MessagesActivity open(Intent intent) throws Exception {
        return open(intent, "[" + message("m1", "Draw open", true, "{\"com.urbanairship.listing.field1\":\"Enter today\"}") + ","
                + message("m2", "Welcome", false, "{}") + "," + message("m3", "Results", true, "{}") + "]");
    }

    private MessagesActivity open(Intent intent, String inbox) throws Exception {
        // Replaces any inbox file with the given JSON before the activity is built, so the list
        // loads these messages when it starts.
        Files.write(new File(app.getFilesDir(), Inbox.FILE_NAME).toPath(), inbox.getBytes("UTF-8"));
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class, intent.setClass(app, MessagesActivity.class)).setup().get();
        // Runs what setup left queued on the main thread, so the rows are in place when the caller
        // reads them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String message(String id, String title, boolean unread, String extra) {
        // Builds one message's JSON by concatenation with no escaping, so ids and titles must not
        // contain quotes. The body URL ends with the id, which the open tests compare against.
        return "{\"message_id\":\"" + id + "\",\"title\":\"" + title + "\",\"unread\":" + unread + ",\"extra\":" + extra
                + ",\"message_body_url\":\"https://launches.web-host.example/messages/" + id + "\"}";
    }

    private static CustomMessageListFragment list(MessagesActivity activity) {
        return (CustomMessageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.messages_content_frame);
    }

    private static View row(MessagesActivity activity, int position) {
        // getChildAt counts rows on screen, not adapter positions. Row 0 is the first visible row,
        // and after a scroll that is a later message.
        return list(activity).getAbsListView().getChildAt(position);
    }

    private static ActionMode actionMode(MessagesActivity activity) throws Exception {
        // Reads a private field by name, so renaming actionMode in MessagesActivity breaks these
        // tests when they run, not when they compile.
        Field actionMode = MessagesActivity.class.getDeclaredField("actionMode");
        actionMode.setAccessible(true);
        return (ActionMode) actionMode.get(activity);
    }

    @Test
    public void inboxIsListed() throws Exception {
        MessagesActivity activity = open(new Intent());
        assertEquals("Messages", activity.getSupportActionBar().getTitle());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(3, list(activity).getAbsListView().getChildCount());
        assertEquals("Draw open", ((TextView) row(activity, 0).findViewById(R.id.message_list_item_title)).getText().toString());
        // The listing field1 value from m1's extra becomes the row's text. m2 has no such field,
        // so its text view is gone.
        assertEquals("Enter today", ((TextView) row(activity, 0).findViewById(R.id.message_list_item_text)).getText().toString());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.message_list_item_text).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.message_list_item_badge).getVisibility());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.message_list_item_badge).getVisibility());
        // The expected padding goes through the app's own dpToPx, so the check holds at any screen
        // density.
        assertEquals(Utils.dpToPx(40), list(activity).getAbsListView().getEmptyView().getPaddingTop());
        assertEquals(app.getColor(R.color.message_center_activity_background), ((ColorDrawable) list(activity).getView().getBackground()).getColor());
    }

    @Test
    public void checkedRowsAreDeletedFromTheActionMode() throws Exception {
        MessagesActivity activity = open(new Intent());
        row(activity, 0).findViewById(R.id.message_list_item_checkbox).performClick();
        row(activity, 2).findViewById(R.id.message_list_item_checkbox).performClick();
        ActionMode mode = actionMode(activity);
        assertNotNull(mode.getMenu().findItem(R.id.delete));

        // Runs the delete item the way a tap on it would. Idling lets the removal reach the list
        // before the rows are counted. Deleting m1 and m3 leaves only Welcome.
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        ShadowLooper.idleMainLooper();
        assertNull(actionMode(activity));
        AbsListView list = list(activity).getAbsListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Welcome", ((TextView) row(activity, 0).findViewById(R.id.message_list_item_title)).getText().toString());
        CheckBox remaining = row(activity, 0).findViewById(R.id.message_list_item_checkbox);
        // The row that showed m1 now shows m2, which was never checked. A checked box here would
        // mean the check stayed with the row view instead of with the message.
        assertFalse(remaining.isChecked());
        remaining.performClick();
        assertNotNull(actionMode(activity));
        remaining.performClick();
        assertNull(actionMode(activity));
    }

    @Test
    public void uncheckingAllRowsClosesTheActionMode() throws Exception {
        MessagesActivity activity = open(new Intent());
        row(activity, 1).findViewById(R.id.message_list_item_checkbox).performClick();
        row(activity, 2).findViewById(R.id.message_list_item_checkbox).performClick();
        // Checking rows 1 and 2 and then unchecking 1 leaves one row checked, so the mode stays
        // open. Unchecking 2 leaves none and closes it.
        row(activity, 1).findViewById(R.id.message_list_item_checkbox).performClick();
        assertNotNull(actionMode(activity));
        row(activity, 2).findViewById(R.id.message_list_item_checkbox).performClick();
        assertNull(actionMode(activity));

        // closed by its done button, the next check opens it again
        row(activity, 0).findViewById(R.id.message_list_item_checkbox).performClick();
        // finish is what the done button does. The check it leaves behind must not stop the next
        // check from opening a new mode.
        actionMode(activity).finish();
        assertNull(actionMode(activity));
        row(activity, 1).findViewById(R.id.message_list_item_checkbox).performClick();
        assertNotNull(actionMode(activity));
    }

    private static boolean checked(MessagesActivity activity, int row) {
        return ((CheckBox) row(activity, row).findViewById(R.id.message_list_item_checkbox)).isChecked();
    }

    @Test
    public void selectionFollowsItsMessagesWhenTheListScrolls() throws Exception {
        StringBuilder inbox = new StringBuilder("[");
        // Thirty messages make the list taller than its view, so scrolling reuses row views for
        // later messages.
        for (int i = 0; i < 30; i++) {
            inbox.append(i > 0 ? "," : "").append(message("m" + i, "Message " + i, false, "{}"));
        }
        MessagesActivity activity = open(new Intent(), inbox.append("]").toString());
        AbsListView list = list(activity).getAbsListView();
        row(activity, 0).findViewById(R.id.message_list_item_checkbox).performClick();
        ShadowLooper.idleMainLooper();
        // Scrolls by a whole list height, so the recycled views now show later messages, none of
        // which is checked.
        list.scrollListBy(list.getHeight());
        assertTrue(list.getFirstVisiblePosition() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(checked(activity, i));
        }

        // tapping a message clears the selection, off screen too
        list.performItemClick(row(activity, 0), list.getFirstVisiblePosition(), 0);
        activity.onBackPressed();
        // After back closes the opened message, setSelection(0) scrolls message 0 into view again
        // so its checkbox can be read.
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertFalse(checked(activity, 0));
        row(activity, 1).findViewById(R.id.message_list_item_checkbox).performClick();
        // Checking and then unchecking closes the mode only if message 0's old check was cleared
        // too.
        row(activity, 1).findViewById(R.id.message_list_item_checkbox).performClick();
        assertNull(actionMode(activity));
    }

    @Test
    public void tappedMessageOpensOverTheListAndBackReturns() throws Exception {
        MessagesActivity activity = open(new Intent());
        AbsListView list = list(activity).getAbsListView();
        list.performItemClick(row(activity, 0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Draw open", activity.getSupportActionBar().getTitle());
        // The opened message is the second fragment in the manager, after the list. Its view is
        // the WebView loading m1's body URL.
        WebView body = (WebView) activity.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals("https://launches.web-host.example/messages/m1", shadowOf(body).getLastLoadedUrl());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Messages", activity.getSupportActionBar().getTitle());
        // Back restores the list title, and m1's badge is gone because opening the message marked
        // it read.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.message_list_item_badge).getVisibility());
    }

    @Test
    public void messageIdOpensTheMessageDirectly() throws Exception {
        MessagesActivity activity = open(new Intent().putExtra("messageId", "m3"));
        // With a messageId extra, the message's fragment itself is in the content frame where the
        // list otherwise sits.
        WebView body = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.messages_content_frame).getView();
        assertEquals("https://launches.web-host.example/messages/m3", shadowOf(body).getLastLoadedUrl());
    }
}
