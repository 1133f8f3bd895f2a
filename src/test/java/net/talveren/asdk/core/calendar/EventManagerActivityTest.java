/*
 * Tests EventManagerActivity and AndroidCalendarManipulator against a content provider registered
 * under the calendar authority. The activity loads the calendars and offers only the writable one
 * in a calendar_select dialog. It inserts the event into the picked calendar and finishes with the
 * new event id, and a later event goes straight into that calendar. When the calendars cannot be
 * read, it shows an error dialog and finishes with RESULT_ERROR. The Injector gets the application
 * context in setUp and is reset afterwards.
 */
package net.talveren.asdk.core.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import jp.talveren.android.app.R;

import net.talveren.asdk.api.calendar.EventDetails;
import net.talveren.asdk.core.Injector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class EventManagerActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The device calendar provider: three calendars (read-only, writable, one without access level) and inserted events. */
    public static class FakeCalendars extends ContentProvider {
        /**
         * Holds each inserted row in order, so an event's id is its position plus one. delete
         * nulls the slot instead of removing it, which keeps later ids valid.
         */
        final List<ContentValues> events = new ArrayList<>();
        /**
         * When set, every query throws SecurityException, as a provider would without
         * READ_CALENDAR.
         */
        boolean refused;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (refused) {
                throw new SecurityException("no READ_CALENDAR");
            }
            // A lookup of a single event returns a one-row cursor with the id taken from the URI.
            if (uri.getPath().startsWith("/events/")) {
                MatrixCursor c = new MatrixCursor(new String[] {Events._ID});
                c.addRow(new Object[] {ContentUris.parseId(uri)});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME, Calendars.CALENDAR_ACCESS_LEVEL});
            // Holidays is read-only, Work is owner-level and Broken has no access level; only Work
            // is expected to be offered.
            Object[][] rows = {{1, "Holidays", "h@x", Calendars.CAL_ACCESS_READ}, {2, "Work", "me@x", Calendars.CAL_ACCESS_OWNER}, {3, "Broken", "b@x", null}};
            for (Object[] r : rows) {
                // The calendars list returns every row, and a URI ending in an id returns just
                // that calendar.
                if (uri.getLastPathSegment().equals("calendars") || uri.getLastPathSegment().equals(String.valueOf(r[0]))) {
                    c.addRow(r);
                }
            }
            return c;
        }

        public Uri insert(Uri uri, ContentValues v) {
            events.add(v);
            // Ids start at 1: the first insert returns id 1 and the second id 2.
            return ContentUris.withAppendedId(uri, events.size());
        }

        public int delete(Uri uri, String s, String[] a) {
            // Deleting id 1 nulls slot 0 and reports one row. Deleting it again finds null and
            // reports 0.
            return events.set((int) ContentUris.parseId(uri) - 1, null) != null ? 1 : 0;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private FakeCalendars mProvider;

    @Before
    public void setUp() {
        Injector.setContext(mApp);
        mProvider = Robolectric.setupContentProvider(FakeCalendars.class, CalendarContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        Injector.reset();
    }

    private static EventDetails party() {
        EventDetails d = new EventDetails();
        d.setTitle("Party");
        // Starts at 1000000 ms with a 90-minute duration, so the end is expected at 1000000 + 90 ×
        // 60000 = 6400000.
        d.setStartTime(1000000L);
        d.setDuration(90);
        d.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return d;
    }

    private static ShadowActivity finished(Activity a) {
        TestSupport.await(a::isFinishing, 5000);
        return shadowOf(a);
    }

    @Test
    public void eventGoesIntoThePickedCalendarWhichBecomesTheDefault() throws Exception {
        EventManagerActivity a = Robolectric.buildActivity(EventManagerActivity.class,
                EventManagerActivity.makeIntent(mApp, "Game", party())).setup().get();
        // The calendars load asynchronously, so the test waits for the picker fragment before
        // using its list.
        TestSupport.await(() -> a.getSupportFragmentManager().findFragmentByTag("calendar_select") != null, 5000);
        SelectCalendarDialogFragment picker = (SelectCalendarDialogFragment) a.getSupportFragmentManager().findFragmentByTag("calendar_select");
        ListView list = ((AlertDialog) picker.getDialog()).getListView();
        // Of the three calendars, only Work is listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Work", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_calendar_name)).getText().toString());
        list.performItemClick(null, 0, 0);
        ShadowActivity s = finished(a);
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        assertEquals(1L, s.getResultIntent().getLongExtra(EventManagerActivity.EXTRA_RESULT_EVENT_ID, 0));
        ContentValues v = mProvider.events.get(0);
        // The title is prefixed with the app name in brackets, the calendar is Work (2), and DTEND
        // is the start plus 90 minutes.
        assertEquals("2 [Game] Party 1000000 6400000 Asia/Tokyo", v.getAsLong(Events.CALENDAR_ID) + " " + v.getAsString(Events.TITLE) + " "
                + v.getAsLong(Events.DTSTART) + " " + v.getAsLong(Events.DTEND) + " " + v.getAsString(Events.EVENT_TIMEZONE));

        // The next event goes straight into the default calendar; without an app name the title has no prefix.
        ShadowActivity s2 = finished(Robolectric.buildActivity(EventManagerActivity.class,
                EventManagerActivity.makeIntent(mApp, null, party())).setup().get());
        // No picker is shown this time; the activity finishes by itself with the provider's second
        // id.
        assertEquals(2L, s2.getResultIntent().getLongExtra(EventManagerActivity.EXTRA_RESULT_EVENT_ID, 0));
        assertEquals("2 Party", mProvider.events.get(1).getAsLong(Events.CALENDAR_ID) + " " + mProvider.events.get(1).getAsString(Events.TITLE));
    }

    @Test
    public void choosingADefaultCalendarReturnsItsId() {
        EventManagerActivity a = Robolectric.buildActivity(EventManagerActivity.class, EventManagerActivity.makeIntent(mApp)).setup().get();
        TestSupport.await(() -> a.getSupportFragmentManager().findFragmentByTag("calendar_select") != null, 5000);
        ListView list = ((AlertDialog) ((SelectCalendarDialogFragment) a.getSupportFragmentManager().findFragmentByTag("calendar_select")).getDialog()).getListView();
        list.performItemClick(null, 0, 0);
        // Without event details, the activity only picks a calendar and returns the chosen id, 2
        // for Work.
        assertEquals(2L, finished(a).getResultIntent().getLongExtra(EventManagerActivity.EXTRA_RESULT_CALENDAR_ID, 0));
    }

    @Test
    public void unreadableCalendarsEndInAnErrorResult() {
        mProvider.refused = true;
        EventManagerActivity a = Robolectric.buildActivity(EventManagerActivity.class, EventManagerActivity.makeIntent(mApp)).setup().get();
        // The provider's SecurityException surfaces as an error dialog. Dismissing it finishes the
        // activity with a CalendarManipulatorException in the result.
        TestSupport.await(() -> a.getSupportFragmentManager().findFragmentByTag("error") != null, 5000);
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("error")).getDialog().dismiss();
        ShadowActivity s = finished(a);
        assertEquals(EventManagerActivity.RESULT_ERROR, s.getResultCode());
        assertTrue(s.getResultIntent().getSerializableExtra(EventManagerActivity.EXTRA_RESULT_EXCEPTION) instanceof CalendarManipulator.CalendarManipulatorException);
    }

    @Test
    public void manipulatorReadsOneCalendarAndDeletesEvents() throws Exception {
        CalendarManipulator m = new AndroidCalendarManipulator(mApp);
        assertEquals("Work", m.getCalendar(2).getDisplayName());
        EventDetails d = party();
        d.setCalendarId(2L);
        long id = m.scheduleEvent(d);
        // The first cancel deletes the event. The second finds the slot already empty and returns
        // false.
        assertTrue(m.cancelEvent(id));
        assertFalse(m.cancelEvent(id));
    }
}
