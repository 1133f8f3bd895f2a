/*
 * Lets the user pick a writable device calendar and optionally adds an event to it, returning the
 * outcome through setResult. On start it reads the app name and serialized EventDetails from the
 * intent, then takes the calendar from saved state or else from the stored user preference. With
 * both a calendar and an event it schedules at once; otherwise it loads all calendars in a loader,
 * filters the writable ones, and shows SelectCalendarDialogFragment. Loader results and dialog
 * callbacks route to handlers that either finish with RESULT_OK or show an error dialog, and the
 * error dialog's dismissal finishes with RESULT_ERROR.
 */
package net.talveren.asdk.core.calendar;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.talveren.android.app.R;

import net.talveren.asdk.api.calendar.EventDetails;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.fragutil.DefaultProgressDialogFragmentFactory;
import net.talveren.asdk.core.fragutil.LoadWaitRetainManager;
import net.talveren.asdk.core.fragutil.SimpleAlertDialogFragment;
import net.talveren.asdk.core.fragutil.TypedDialogFragmentListener;
import net.talveren.asdk.core.loader.ExecutorServiceLoader;
import net.talveren.asdk.core.loader.ResultOrException;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.ObjectSerializerException;

public class EventManagerActivity extends FragmentActivity implements
        SelectCalendarDialogFragment.SelectCalendarListener,
        TypedDialogFragmentListener {
    private static final String LOG_TAG = EventManagerActivity.class.getSimpleName();

    private static final String NAMESPACE = EventManagerActivity.class.getName();

    /**
     * Request extras are written by makeIntent; the result extras below are the keys callers read
     * from the returned intent.
     */
    public static final String EXTRA_APP_NAME = NAMESPACE + ".app_name";
    public static final String EXTRA_EVENT_DETAILS = NAMESPACE + ".event_details";

    public static final String EXTRA_RESULT_EXCEPTION = NAMESPACE + ".exception";
    public static final String EXTRA_RESULT_EVENT_ID = NAMESPACE + ".event_id";
    public static final String EXTRA_RESULT_CALENDAR_ID = NAMESPACE + ".calendar_id";
    /**
     * Equals Activity.RESULT_FIRST_USER, so it stays distinct from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_ERROR = 1;
    private static final String TAG_CALENDAR_SELECT_DIALOG = "calendar_select";
    private static final String TAG_ERROR_DIALOG = "error";
    /**
     * Separate ids keep the calendar list loader and the scheduling loader from replacing each
     * other in the LoaderManager.
     */
    private static final int LOADER_ID_GET_CALENDARS = 1;
    private static final int LOADER_ID_SCHEDULE_EVENT = 2;
    private static final boolean USE_DUMMY_CALENDARS = false;

    // Writable calendars offered for selection
    private List<Calendar> calendars;
    // Event information
    private EventDetails eventDetails;
    /**
     * When non-null it is prefixed to the event title in brackets.
     */
    private String appName;
    private final State state = new State();

    /**
     * Holds the values that must survive recreation; onSaveInstanceState writes them and
     * restoreState reads them back under these keys.
     */
    private static class State {
        public static final String KEY_SELECTED_CALENDAR = NAMESPACE + ".selectedCalendar";
        public static final String KEY_LAST_EXCEPTION = NAMESPACE + ".lastException";
        public Long selectedCalendar;
        public Exception lastException;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        Intent intent = getIntent();
        appName = intent.getStringExtra(EXTRA_APP_NAME);
        eventDetails = readEventDetails(intent);
        GLog.d(LOG_TAG, "eventDetails=" + eventDetails);

        // A calendar restored from saved state takes priority; the stored preference is only read
        // on a fresh start or when none was saved.
        if (state.selectedCalendar == null) {
            loadUserCalendarPreference();
        }

        // With a known calendar and an event the picker is skipped. With no event, even a known
        // calendar still shows the list, because the caller then wants a calendar id back.
        if (state.selectedCalendar != null && eventDetails != null) {
            eventDetails.setCalendarId(state.selectedCalendar);
            scheduleEvent();
        } else {
            loadCalendars();
        }
    }

    /**
     * Each field is written only when non-null, because putLong cannot take a null Long and
     * restoreState relies on an absent key to mean "no value".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (state.lastException != null) {
            outState.putSerializable(State.KEY_LAST_EXCEPTION, state.lastException);
        }
        if (state.selectedCalendar != null) {
            outState.putLong(State.KEY_SELECTED_CALENDAR, state.selectedCalendar);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // The Bundle is verified to be non-null by the caller
        if (savedInstanceState.containsKey(State.KEY_LAST_EXCEPTION)) {
            state.lastException = (Exception) savedInstanceState
                    .getSerializable(State.KEY_LAST_EXCEPTION);
        }
        // The containsKey check matters because getLong would return 0 for a missing key, which
        // would look like a real calendar id.
        if (savedInstanceState.containsKey(State.KEY_SELECTED_CALENDAR)) {
            state.selectedCalendar = savedInstanceState.getLong(State.KEY_SELECTED_CALENDAR);
        }
    }

    /**
     * Returns null when the intent has no event extra, which makes the activity act as a plain
     * calendar picker.
     */
    static EventDetails readEventDetails(Intent intent) {
        EventDetails eventDetails = null;
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(EXTRA_EVENT_DETAILS)) {
            EventDetailsByteArraySerializer serializer = new EventDetailsByteArraySerializer();
            eventDetails = serializer.deserializeUnchecked(extras.getByteArray(EXTRA_EVENT_DETAILS));
        }
        return eventDetails;
    }

    /**
     * Long.MIN_VALUE is the sentinel for "never saved". For example, a stored 42 sets
     * selectedCalendar to 42, while nothing stored leaves it null so the calendar list is loaded.
     */
    private void loadUserCalendarPreference() {
        LocalStorage ls = Injector.getInstance(LocalStorage.class);
        long defaultCalendarId = ls.getLong("userDefaultCalendarId", Long.MIN_VALUE);
        if (defaultCalendarId != Long.MIN_VALUE) {
            state.selectedCalendar = defaultCalendarId;
        }
    }

    /**
     * Requires selectedCalendar to be non-null; it is unboxed for putLong.
     */
    private void saveUserCalendarPreference() {
        LocalStorage ls = Injector.getInstance(LocalStorage.class);
        ls.putLong("userDefaultCalendarId", state.selectedCalendar);
    }

    private void loadCalendars() {
        LoadWaitRetainManager<List<Calendar>> manager =
                new LoadWaitRetainManager<List<Calendar>>(LOADER_ID_GET_CALENDARS, this,
                        new DefaultProgressDialogFragmentFactory(),
                        new GetCalendarsLoaderCallbacks());
        // A non-null result means the loader already had data and it is handled here; otherwise
        // GetCalendarsLoaderCallbacks.onLoadFinished delivers it later.
        ResultOrException<List<Calendar>, Exception> loaderResult = manager.load();
        if (loaderResult != null) {
            GLog.d(LOG_TAG, "Data immediately available: " + loaderResult);
            handleGetCalendarsLoaderResult(loaderResult);
        }
    }

    private void handleGetCalendarsLoaderResult(
            ResultOrException<List<Calendar>, Exception> loaderResult) {
        if (loaderResult.hasResult()) {
            handleGetCalendarsLoaderSuccess(loaderResult.getResult());
        } else {
            handleGetCalendarsLoaderError(loaderResult.getException());
        }
    }

    /**
     * Only writable calendars are offered. For example, three loaded calendars with one writable
     * show a one-row picker, and zero writable show the "no calendars" alert instead.
     */
    private void handleGetCalendarsLoaderSuccess(List<Calendar> loadedData) {
        List<Calendar> writableCalendars = new ArrayList<Calendar>(loadedData.size());
        for (Calendar calendar : loadedData) {
            if (calendar.isWritable()) {
                writableCalendars.add(calendar);
            }
        }
        if (!writableCalendars.isEmpty()) {
            calendars = writableCalendars;
            selectCalendar();
        } else {
            // lastException is not set on this path, so dismissing this alert returns RESULT_ERROR
            // with no result intent.
            SimpleAlertDialogFragment.Settings settings =
                    new SimpleAlertDialogFragment.Settings();
            settings.title = getString(R.string.gree_no_calendars_dialog_title);
            settings.message = getString(R.string.gree_no_calendars_dialog_message);
            settings.iconResource = android.R.drawable.ic_dialog_alert;
            SimpleAlertDialogFragment
                    .newInstance(settings)
                    .show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
        }
    }

    /**
     * Stores the exception so that dismissing the error dialog can return it in
     * EXTRA_RESULT_EXCEPTION.
     */
    private void handleGetCalendarsLoaderError(Exception loaderException) {
        GLog.printStackTrace(LOG_TAG, loaderException);
        state.lastException = loaderException;
        SimpleAlertDialogFragment.Settings settings =
                new SimpleAlertDialogFragment.Settings();
        settings.title = getString(R.string.gree_get_calendars_error_dialog_title);
        settings.message = getString(R.string.gree_get_calendars_error_dialog_message);
        settings.iconResource = android.R.drawable.ic_dialog_alert;
        SimpleAlertDialogFragment
                .newInstance(settings)
                .show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
    }

    private void selectCalendar() {
        SelectCalendarDialogFragment.newInstance(calendars).show(getSupportFragmentManager(),
                TAG_CALENDAR_SELECT_DIALOG);
    }

    /**
     * The choice is saved as the default, so later launches with an event skip the picker.
     */
    @Override
    public void onCalendarSelected(Calendar calendar) {
        GLog.d(LOG_TAG, "Selected calendar: " + calendar);
        state.selectedCalendar = calendar.getId();
        saveUserCalendarPreference();
        if (eventDetails != null) {
            eventDetails.setCalendarId(calendar.getId());
            scheduleEvent();
        } else {
            // Without an event, the chosen calendar's id is the whole result.
            Intent result = new Intent();
            result.putExtra(EXTRA_RESULT_CALENDAR_ID, state.selectedCalendar);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Called when the picker dialog is canceled; finishes with RESULT_CANCELED and no data.
     */
    @Override
    public void onCalendarSelectCanceled() {
        GLog.d(LOG_TAG, "Calendar select canceled");
        setResult(RESULT_CANCELED);
        finish();
    }

    private void scheduleEvent() {
        // Builds the title from eventDetails.getTitle() onto a new object, so the field's title is
        // not changed here and the prefix never stacks on a retry. For example, app name "Foo" and
        // title "Party" give "[Foo] Party".
        EventDetails eventDetailsWithTitle = new EventDetails(eventDetails);
        if (appName != null) eventDetailsWithTitle.setTitle("[" + appName + "] " + eventDetails.getTitle());
        LoadWaitRetainManager<Long> manager =
                new LoadWaitRetainManager<Long>(LOADER_ID_SCHEDULE_EVENT, this,
                        new DefaultProgressDialogFragmentFactory(),
                        new ScheduleEventLoaderCallbacks(eventDetailsWithTitle));
        // The same immediate-or-deferred delivery as in loadCalendars, using
        // ScheduleEventLoaderCallbacks.
        ResultOrException<Long, Exception> loaderResult = manager.load();
        if (loaderResult != null) {
            GLog.d(LOG_TAG, "Data immediately available: " + loaderResult);
            handleScheduleEventLoaderResult(loaderResult);
        }
    }

    private void handleScheduleEventLoaderResult(
            ResultOrException<Long, Exception> loaderResult) {
        if (loaderResult.hasResult()) {
            handleScheduleEventLoaderSuccess(loaderResult.getResult());
        } else {
            handleScheduleEventLoaderError(loaderResult.getException());
        }
    }

    /**
     * The id returned by the calendar manipulator is put in EXTRA_RESULT_EVENT_ID with RESULT_OK.
     */
    private void handleScheduleEventLoaderSuccess(Long loadedData) {
        Intent result = new Intent();
        result.putExtra(EXTRA_RESULT_EVENT_ID, loadedData);
        setResult(RESULT_OK, result);
        finish();
    }

    private void handleScheduleEventLoaderError(Exception loaderException) {
        GLog.printStackTrace(LOG_TAG, loaderException);
        state.lastException = loaderException;
        SimpleAlertDialogFragment.Settings settings =
                new SimpleAlertDialogFragment.Settings();
        settings.title = getString(R.string.gree_schedule_event_error_dialog_title);
        settings.message = getString(R.string.gree_schedule_event_error_dialog_message);
        settings.iconResource = android.R.drawable.ic_dialog_alert;
        SimpleAlertDialogFragment
                .newInstance(settings)
                .show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
    }

    /**
     * Only the error dialog ends the activity here; the picker reports through the
     * SelectCalendarListener methods instead.
     */
    @Override
    public void onTypedDialogFragmentDismiss(DialogFragment fragment) {
        String tag = fragment.getTag();
        GLog.d(LOG_TAG, "DialogFragment was dismissed with tag: " + fragment.getTag());
        if (TAG_ERROR_DIALOG.equals(tag)) {
            Intent result = null;
            if (state.lastException != null) {
                result = new Intent();
                result.putExtra(EXTRA_RESULT_EXCEPTION, state.lastException);
            }
            // The result intent is null when no exception was recorded, as with the
            // no-writable-calendars alert.
            setResult(RESULT_ERROR, result);
            finish();
        }
    }

    @Override
    public void onTypedDialogFragmentCancel(DialogFragment fragment) {
    }

    /**
     * Builds a picker-only intent: with no event extra the activity returns the selected calendar
     * id.
     */
    public static Intent makeIntent(Context context) {
        return makeIntent(context, null, null);
    }

    public static Intent makeIntent(Context context, String appName,
            EventDetails eventDetails) {
        Intent intent = new Intent(context, EventManagerActivity.class);
        if (appName != null) {
            intent.putExtra(EXTRA_APP_NAME, appName);
        }
        if (eventDetails != null) {
            EventDetailsByteArraySerializer serializer = new EventDetailsByteArraySerializer();
            try {
                byte[] serialized = serializer.serialize(eventDetails);
                intent.putExtra(EXTRA_EVENT_DETAILS, serialized);
            } catch (ObjectSerializerException e) {
                GLog.printStackTrace(LOG_TAG, e);
            }
        }
        return intent;
    }

    /**
     * Static so it holds no reference to the activity; it uses the application context for
     * calendar access.
     */
    private static class ScheduleEventLoader extends ExecutorServiceLoader<Long> {
        private final EventDetails details;

        public ScheduleEventLoader(Context context, EventDetails details) {
            super(context);
            this.details = details;
        }

        @Override
        protected ResultOrException<Long, Exception> loadInBackground() {
            GLog.d(LOG_TAG, "Calendar load started");
            Application application = (Application) getContext()
                    .getApplicationContext();
            try {
                CalendarManipulator manipulator =
                        new AndroidCalendarManipulator(application);
                Long eventId = manipulator.scheduleEvent(details);
                return new ResultOrException<Long, Exception>(eventId);
            } catch (CalendarManipulator.CalendarManipulatorException e) {
                return new ResultOrException<Long, Exception>(e);
            }
        }
    }

    /**
     * Carries the already-titled copy of the event into each loader it creates.
     */
    private class ScheduleEventLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<ResultOrException<Long, Exception>> {
        private final EventDetails details;

        public ScheduleEventLoaderCallbacks(EventDetails details) {
            this.details = details;
        }

        @Override
        public Loader<ResultOrException<Long, Exception>> onCreateLoader(int id,
                Bundle bundle) {
            return new ScheduleEventLoader(EventManagerActivity.this, details);
        }

        @Override
        public void onLoadFinished(Loader<ResultOrException<Long, Exception>> loader,
                final ResultOrException<Long, Exception> data) {
            GLog.d(LOG_TAG, "onLoadFinished data=" + data);
            // Posting to a Handler defers the handling to a later message on this thread's Looper,
            // so the dialog show or finish runs outside the loader callback.
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    handleScheduleEventLoaderResult(data);
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<ResultOrException<Long, Exception>> loader) {
            // Not used
        }
    }

    /**
     * Reads every calendar the manipulator returns; writability is filtered later on the main
     * thread.
     */
    private static class GetCalendarsLoader extends ExecutorServiceLoader<List<Calendar>> {
        public GetCalendarsLoader(Context context) {
            super(context);
        }

        @Override
        protected ResultOrException<List<Calendar>, Exception> loadInBackground() {
            GLog.d(LOG_TAG, "Calendar load started");
            Application application = (Application) getContext()
                    .getApplicationContext();
            try {
                CalendarManipulator manipulator =
                        new AndroidCalendarManipulator(application);
                List<Calendar> loadedCalendars = manipulator.getAllCalendars();
                return new ResultOrException<List<Calendar>, Exception>(loadedCalendars);
            } catch (CalendarManipulator.CalendarManipulatorException e) {
                return new ResultOrException<List<Calendar>, Exception>(e);
            }
        }

        private List<Calendar> loadDummyCalendars() {
            // Dummy calendars for testing
            List<Calendar> dummyCalendars = new ArrayList<Calendar>();
            Calendar calendar;
            calendar = new Calendar();
            calendar.setDisplayName("Calendar 1");
            calendar.setAccountName("user1@mail.example");
            dummyCalendars.add(calendar);
            calendar = new Calendar();
            calendar.setDisplayName("Calendar 2");
            calendar.setAccountName("user2@mail.example");
            dummyCalendars.add(calendar);
            return dummyCalendars;
        }
    }

    /**
     * Creates the calendar list loader and hands its result to handleGetCalendarsLoaderResult
     * through a posted Runnable, as in ScheduleEventLoaderCallbacks.
     */
    private class GetCalendarsLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<ResultOrException<List<Calendar>, Exception>> {
        @Override
        public Loader<ResultOrException<List<Calendar>, Exception>> onCreateLoader(int id,
                Bundle bundle) {
            return new GetCalendarsLoader(EventManagerActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<ResultOrException<List<Calendar>, Exception>> loader,
                final ResultOrException<List<Calendar>, Exception> data) {
            GLog.d(LOG_TAG, "onLoadFinished data=" + data);
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    handleGetCalendarsLoaderResult(data);
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<ResultOrException<List<Calendar>, Exception>> loader) {
            // Not used
        }
    }
}
