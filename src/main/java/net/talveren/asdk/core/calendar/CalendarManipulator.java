package net.talveren.asdk.core.calendar;

import java.util.List;

import net.talveren.asdk.api.calendar.EventDetails;

/**
 * Access to the device calendars: list them, read one, add an event, delete an event.
 */
public interface CalendarManipulator {

    List<Calendar> getAllCalendars() throws CalendarManipulatorException;

    Calendar getCalendar(long id) throws CalendarManipulatorException;

    long scheduleEvent(EventDetails event) throws CalendarManipulatorException;

    boolean cancelEvent(long eventId) throws CalendarManipulatorException;

    /** A calendar access that failed (query error, null cursor, refused insert or delete). */
    class CalendarManipulatorException extends Exception {
        private static final long serialVersionUID = 1L;

        public CalendarManipulatorException(String message) {
            super(message);
        }

        public CalendarManipulatorException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
