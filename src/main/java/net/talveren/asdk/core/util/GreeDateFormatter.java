/*
 * Converts date text to a Calendar and a Calendar back to date-time text, using US-locale
 * patterns.
 */
package net.talveren.asdk.core.util;

import fj.data.Option;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date text to Calendar and back.
 */
public final class GreeDateFormatter {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    private GreeDateFormatter() {
    }

    public static Option<Calendar> stringToCalendar(String text) {
        if (text == null || text.length() == 0) {
            return Option.none();
        }
        // Tries date-time first, then date only; text with just a day part fails the first pattern
        // and parses with the second, giving midnight in the device's default time zone.
        for (String pattern : new String[] { DATE_TIME, DATE }) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
            // rolling them into the next year.
            format.setLenient(false);
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(format.parse(text));
                return Option.some(calendar);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return Option.none();
    }

    public static String calendarToString(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME, Locale.US);
        // Formats in the calendar's own zone, so the text shows its own field values; a new
        // formatter per call avoids sharing a SimpleDateFormat between threads.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
