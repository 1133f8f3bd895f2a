/*
 * Reads calendars and adds or deletes events through the Android calendar content provider, using
 * one ContentResolver taken from the application. getAllCalendars and getCalendar turn provider
 * rows into Calendar objects through readCalendarFromCursor, which drops any row that lacks an id
 * or an access level. scheduleEvent checks the required EventDetails fields, inserts a row and
 * then queries the returned uri to read back the new event id, which cancelEvent later takes to
 * delete that row. Every cursor opened here is closed in a finally block.
 */
package net.talveren.asdk.core.calendar;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.talveren.asdk.api.calendar.EventDetails;
import net.talveren.asdk.core.GLog;

/**
 * Implementation of CalendarManipulator that uses the generic CalendarContract.
 */
public class AndroidCalendarManipulator implements CalendarManipulator {

    private static final String LOG_TAG = "AndroidCalendarManipulator";

    private final ContentResolver contentResolver;

    public AndroidCalendarManipulator(Application application) {
        this.contentResolver = application.getContentResolver();
    }

    /**
     * A query exception or a null cursor becomes CalendarManipulatorException, so callers never
     * get an empty list for a failed query. Rows that readCalendarFromCursor rejects are left out.
     */
    @Override
    public List<Calendar> getAllCalendars() throws CalendarManipulatorException {
        List<Calendar> calendars = new ArrayList<Calendar>();

        Uri uri = Calendars.CONTENT_URI;
        Cursor cursor;
        try {
            // A null projection returns every column, and readCalendarFromCursor needs several of
            // them by name.
            cursor = contentResolver.query(uri, null, null, null, null);
        } catch (Exception e) {
            throw new CalendarManipulatorException(
                    "ContentResolver threw an exception during query for uri " + uri);
        }
        if (cursor == null) {
            throw new CalendarManipulatorException(
                    "ContentResolver query returned unexpected null for uri " + uri);
        }
        try {
            while (cursor.moveToNext()) {
                Calendar calendar = readCalendarFromCursor(cursor);
                if (calendar != null) calendars.add(calendar);
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws part way through
            // the loop.
            cursor.close();
        }
        return calendars;
    }

    @Override
    public Calendar getCalendar(long id) throws CalendarManipulatorException {
        // Appending the id gives a uri for a single calendar, so only the first row is read.
        Uri uri = ContentUris.withAppendedId(Calendars.CONTENT_URI, id);
        Cursor cursor;
        try {
            cursor = contentResolver.query(uri, null, null, null, null);
        } catch (Exception e) {
            throw new CalendarManipulatorException(
                    "ContentResolver threw an exception during query for uri " + uri);
        }
        if (cursor == null) {
            throw new CalendarManipulatorException(
                    "ContentResolver query returned unexpected null for uri " + uri);
        }
        try {
            if (cursor.moveToNext()) {
                // This can be null even when a row exists, if the row has no id or access level,
                // so callers get the same result as for an unknown id.
                return readCalendarFromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public long scheduleEvent(EventDetails event) throws CalendarManipulatorException {
        // Each missing required field throws IllegalArgumentException before anything is written;
        // description and location may stay null and are then left out.
        Long calendarId = event.getCalendarId();
        if (calendarId == null) {
            throw new IllegalArgumentException(
                    "EventDetails must specify a calendar id when scheduling an event");
        }
        String title = event.getTitle();
        if (title == null) {
            throw new IllegalArgumentException(
                    "EventDetails must specify an event title when scheduling an event");
        }
        Long startTime = event.getStartTime();
        if (startTime == null) {
            throw new IllegalArgumentException(
                    "EventDetails must specify a start time when scheduling an event");
        }
        Integer duration = event.getDuration();
        if (duration == null) {
            throw new IllegalArgumentException(
                    "EventDetails must specify a duration when scheduling an event");
        }
        TimeZone timeZone = event.getTimeZone();
        if (timeZone == null) {
            // A missing time zone falls back to the device default, because the provider row is
            // always given an EVENT_TIMEZONE here.
            timeZone = TimeZone.getDefault();
        }
        String description = event.getDescription();
        String location = event.getLocation();

        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, startTime);
        // Duration is number of minutes
        values.put(Events.DTEND, startTime + (duration * 60 * 1000L));
        values.put(Events.EVENT_TIMEZONE, timeZone.getID());
        if (description != null) {
            values.put(Events.DESCRIPTION, description);
        }
        if (location != null) {
            values.put(Events.EVENT_LOCATION, location);
        }
        // The event is stored as free, so it does not mark the calendar's time as busy.
        values.put(Events.AVAILABILITY, Events.AVAILABILITY_FREE);

        Uri uri;
        try {
            uri = contentResolver.insert(Events.CONTENT_URI, values);
            if (uri == null) {
                throw new CalendarManipulatorException(
                        "ContentResolver returned null from insert");
            }
            GLog.d(LOG_TAG, "Scheduled event with uri " + uri);
        } catch (Exception e) {
            throw new CalendarManipulatorException(
                    "ContentResolver threw an exception during insert", e);
        }

        // The new row is queried again to read its _ID. Unlike the insert, an exception from this
        // query is not wrapped in CalendarManipulatorException.
        Cursor cursor =
                contentResolver.query(uri, new String[] { Events._ID }, null, null, null);
        if (cursor == null) {
            throw new CalendarManipulatorException(
                    "ContentResolver query returned unexpected null for new event " + uri);
        }
        try {
            if (cursor.moveToNext()) {
                // This is the id that cancelEvent accepts to delete the same event.
                return cursor.getLong(cursor.getColumnIndex(Events._ID));
            } else {
                throw new CalendarManipulatorException(
                        "ContentResolver query returned no rows for new event " + uri);
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean cancelEvent(long eventId) throws CalendarManipulatorException {
        // True only when the provider reports at least one deleted row, so an unknown id gives
        // false rather than an exception.
        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
        int rowsAffected;
        try {
            GLog.d(LOG_TAG, "Deleting event with uri " + uri);
            rowsAffected = contentResolver.delete(uri, null, null);
        } catch (Exception e) {
            throw new CalendarManipulatorException(
                    "ContentResolver threw an exception during delete", e);
        }
        return (rowsAffected > 0);
    }

    /**
     * Expects the cursor to sit on a row. Missing display or account names become "???", while a
     * missing id or access level makes the whole row return null.
     */
    private Calendar readCalendarFromCursor(Cursor cursor) {
        Calendar result = new Calendar();
        int columnIndex = cursor.getColumnIndex(Calendars._ID);
        if (!cursor.isNull(columnIndex)) {
            result.setId(cursor.getLong(columnIndex));
        } else {
            GLog.w(LOG_TAG, "Calendar cursor has no id");
            return null;
        }
        columnIndex = cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME);
        String displayName = (!cursor.isNull(columnIndex)) ? cursor.getString(columnIndex) : "???";
        GLog.d(LOG_TAG, "display_name=" + displayName);
        result.setDisplayName(displayName);
        columnIndex = cursor.getColumnIndex(Calendars.ACCOUNT_NAME);
        String accountName = (!cursor.isNull(columnIndex)) ? cursor.getString(columnIndex) : "???";
        GLog.d(LOG_TAG, "account_name=" + accountName);
        result.setAccountName(accountName);
        columnIndex = cursor.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL);
        if (!cursor.isNull(columnIndex)) {
            int accessLevel = cursor.getInt(columnIndex);
            // Contributor, editor, owner and root count as writable; any other level, such as
            // read-only, gives false.
            result.setWritable(
                    accessLevel == Calendars.CAL_ACCESS_CONTRIBUTOR
                            || accessLevel == Calendars.CAL_ACCESS_EDITOR
                            || accessLevel == Calendars.CAL_ACCESS_OWNER
                            || accessLevel == Calendars.CAL_ACCESS_ROOT);
            GLog.d(LOG_TAG,
                    "access_level=" + accessLevel + " (writable=" + result.isWritable() + ")");
        } else {
            // The row is dropped here even though its id was already read.
            GLog.d(LOG_TAG, "Calendar " + result.getId() + " has no access level, skipping");
            return null;
        }
        return result;
    }

}
