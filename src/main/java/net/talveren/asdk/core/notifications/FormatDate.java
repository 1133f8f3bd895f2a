/*
 * Turns a creation time into a relative or calendar-style label, choosing the wording by how far
 * that time lies before the current clock. The constructor does all the work once. It picks one of
 * six branches from the millisecond gap and the creation time of day, formats the matching string
 * resource, and stores the text for getResult. The label is not refreshed later as time passes.
 */
package net.talveren.asdk.core.notifications;

import android.content.res.Resources;

import java.util.Calendar;

import jp.talveren.android.app.R;

/**
 *  日付の表示文字列を作成する
 * 
 *  <p>
 *  このクラスは、Calendarのフォーマットを行うためのクラスです。<br/>
 *  作成した文字列は {@link #getResult()} で取得してください。<br/>
 * </p>
 */
public class FormatDate {

    /**
     * 一分
     */
    private static final long MINUTE = 60 * 1000;

    /**
     * 一時間
     */
    private static final long HOUR   = 60 * MINUTE;

    /**
     * 一日
     */
    private static final long A_DAY  = 24 * HOUR;

    /**
     * 二日
     */
    private static final long TWO_DAY = 2 * A_DAY;

    /**
     * 三日
     */
    private static final long THREE_DAY = 3 * A_DAY;

    /**
     * 結果
     */
    private String mResult;

    /**
     * 日付の表示文字列を作成する
     * 
     * <ol>
     * <li>1分以内:[gree notification just now] を表示します
     * <li>60分以内:[gree notification minutes ago] の%d を分数に置き換えて表示します
     * <li>24時間以内:[gree notification hours ago] の%d を時間数に置き換えて表示します
     * <li>昨日:[gree notification yesterday] を時間と分に置き換えて表示します
     * <li>一昨日:[gree notification day of week] を曜日と時間と分に置き換えて表示します
     * <li>それ以前:月と日(今年以外は年も)を表示します
     * </ol>
     * @param resources リソース 
     * @param calendar  作成日時
     */
    public FormatDate(Resources resources, Calendar calendar) {

        String result;

        // get current calendar.
        Calendar nowCalendar = Calendar.getInstance();

        // calc gap 2 calendars.
        long gap = nowCalendar.getTimeInMillis() - calendar.getTimeInMillis();

        // time, or minute, second
        long timeOfDay = calendar.get(Calendar.HOUR_OF_DAY) * HOUR +
                calendar.get(Calendar.MINUTE) * MINUTE + calendar.get(Calendar.SECOND) * 1000L;

        // The branches are tested in order, and gap is now minus the creation time, so a creation
        // time in the future gives a negative gap and lands here as just now. Past one day, gap
        // plus timeOfDay is the span from midnight of the creation day to now, which decides the
        // calendar day rather than elapsed time: created yesterday at 08:30 with now at 10:00
        // gives 25.5 h plus 8.5 h, 34 h, under TWO_DAY, so it shows as yesterday.
        if (gap < MINUTE) {
            // 現在の時刻から1分前までのメッセージの時
            // (日時が現在の時刻より1分以内)
            result = resources.getString(R.string.gree_notification_just_now);
        } else if (gap < HOUR) {
            // (日時が現在の時刻より60分以内)
            String pattern = resources.getString(R.string.gree_notification_minutes_ago);
            // Integer division truncates, so a gap of 150000 ms shows as 2 minutes; this branch
            // covers 1 to 59.
            result = String.format(pattern, gap / MINUTE);
        } else if (gap < A_DAY) {
            // (日時が現在の時刻より24時間以内)
            String pattern = resources.getString(R.string.gree_notification_hours_ago);
            // This also truncates, so 5 h 59 min shows as 5 hours; this branch covers 1 to 23.
            result = String.format(pattern, gap / HOUR);
        } else if (gap + timeOfDay < TWO_DAY) {
            // (本日＋２４時間以内)
            String pattern = resources.getString(R.string.gree_notification_yesterday);
            // The minute is zero-padded by hand from its two digits, so 5 becomes "05"; the hour
            // is passed as a plain number with no padding.
            int min = calendar.get(Calendar.MINUTE);
            result = String.format(pattern, calendar.get(Calendar.HOUR_OF_DAY),
                    min / 10 + "" + min % 10);
        } else if (gap + timeOfDay < THREE_DAY) {
            // (本日＋４８時間以内)
            // 曜日の取得
            String dayOfWeek = null;
            // An example that reaches this branch: created at 23:00 two days earlier, with now at
            // 00:30, gives 25.5 h plus 23 h, 48.5 h, which is past TWO_DAY but under THREE_DAY, so
            // the weekday is shown. Each of the seven DAY_OF_WEEK constants maps to its own string
            // resource, taken from the creation calendar's fields.
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    dayOfWeek = resources.getString(R.string.gree_sunday);
                    break;
                case Calendar.MONDAY:
                    dayOfWeek = resources.getString(R.string.gree_monday);
                    break;
                case Calendar.TUESDAY:
                    dayOfWeek = resources.getString(R.string.gree_tuesday);
                    break;
                case Calendar.WEDNESDAY:
                    dayOfWeek = resources.getString(R.string.gree_wednesday);
                    break;
                case Calendar.THURSDAY:
                    dayOfWeek = resources.getString(R.string.gree_thursday);
                    break;
                case Calendar.FRIDAY:
                    dayOfWeek = resources.getString(R.string.gree_friday);
                    break;
                case Calendar.SATURDAY:
                    dayOfWeek = resources.getString(R.string.gree_saturday);
                    break;
            }
            int min = calendar.get(Calendar.MINUTE);
            String pattern = resources.getString(R.string.gree_notification_day_of_week);
            result = String.format(pattern, dayOfWeek, calendar.get(Calendar.HOUR_OF_DAY),
                    min / 10 + "" + min % 10);
        } else {
            // (その他)
            String pattern;
            // Reached once midnight of the creation day lies three or more days before now. Month
            // names come from one resource per value of the zero-based Calendar.MONTH field.
            String month = null;
            // 作成日時の月の取得

            switch (calendar.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    month = resources.getString(R.string.gree_january);
                    break;
                case Calendar.FEBRUARY:
                    month = resources.getString(R.string.gree_february);
                    break;
                case Calendar.MARCH:
                    month = resources.getString(R.string.gree_march);
                    break;
                case Calendar.APRIL:
                    month = resources.getString(R.string.gree_april);
                    break;
                case Calendar.MAY:
                    month = resources.getString(R.string.gree_may);
                    break;
                case Calendar.JUNE:
                    month = resources.getString(R.string.gree_june);
                    break;
                case Calendar.JULY:
                    month = resources.getString(R.string.gree_july);
                    break;
                case Calendar.AUGUST:
                    month = resources.getString(R.string.gree_august);
                    break;
                case Calendar.SEPTEMBER:
                    month = resources.getString(R.string.gree_september);
                    break;
                case Calendar.OCTOBER:
                    month = resources.getString(R.string.gree_october);
                    break;
                case Calendar.NOVEMBER:
                    month = resources.getString(R.string.gree_november);
                    break;
                case Calendar.DECEMBER:
                    month = resources.getString(R.string.gree_december);
                    break;
            }

            // 同じ年の月を表す
            if (nowCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {

                // Only the year numbers are compared, so an entry from late in the previous year
                // gets the year shown even when it is only a few days old.
                pattern = resources.getString(R.string.gree_notification_date);
                result = String.format(pattern, month, calendar.get(Calendar.DAY_OF_MONTH));
            } else {
                // 今年以外の月を表す
                pattern = resources.getString(R.string.gree_notification_year_date);
                result = String.format(pattern, month, calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.YEAR));
            }
        }
        mResult = result;
    }

    /**
     * 日付の文字列を取得する
     * 
     * @return 日付の文字列
     */
    public String getResult() {

        // Returns the text fixed in the constructor; nothing is recomputed, so it reflects the
        // clock at construction.
        return mResult;
    }
}
