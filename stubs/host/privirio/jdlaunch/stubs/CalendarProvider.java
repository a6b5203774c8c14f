/*
 * Stand-in for the device calendar (CalendarContract's provider), which can't be had here: one
 * visible primary calendar, and events inserted, updated and deleted by id.
 */
package privirio.jdlaunch.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.HashMap;
import java.util.Map;

/**
 * Queries ignore selection, and event queries return no rows even for inserted events, unlike the
 * platform calendar provider; update and delete match only an id in the URI, ignoring selection.
 */
public class CalendarProvider extends ContentProvider {
    private final Map<Long, ContentValues> events = new HashMap<>();
    private long nextEventId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.equals(Calendars.CONTENT_URI)) {
            cursor.newRow().add(Calendars._ID, 1L)
                    .add(Calendars.ACCOUNT_NAME, "local")
                    .add(Calendars.CALENDAR_DISPLAY_NAME, "Calendar")
                    .add(Calendars.NAME, "Calendar")
                    .add(Calendars.CALENDAR_COLOR, 0xFF1E3A8A);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextEventId++;
        events.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(Events.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues event = events.get(ContentUris.parseId(uri));
        if (event == null) {
            return 0;
        }
        event.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return events.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
