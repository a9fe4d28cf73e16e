package app.chart.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date, age and drawing helpers shared by the chart, the timeline and the data layer. Dates are
 * stored as "yyyy-MM-dd" (birth and tooth dates) or "yyyy-MM-dd HH:mm:ss" (events, pictures).
 */
public final class ChartUtils {
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private ChartUtils() {
    }

    /** Parses either stored date format; an empty or unreadable date gives the epoch, never null. */
    public static Date parseDateTime(String date) {
        Date parsed = parseDate(date);
        return parsed != null ? parsed : new Date(0);
    }

    /** Parses either stored date format, or returns null for an empty or unreadable date. */
    public static Date parseDate(String date) {
        if (date == null || date.trim().isEmpty()) {
            return null;
        }
        String pattern = date.trim().length() > DATE_FORMAT.length() ? DATE_TIME_FORMAT : DATE_FORMAT;
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Whole months from the birth date to the date; 0 when either is empty or unreadable. */
    public static int monthsBetween(String birthDate, String date) {
        Date from = parseDate(birthDate);
        Date to = parseDate(date);
        if (from == null || to == null) {
            return 0;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(from);
        Calendar b = Calendar.getInstance();
        b.setTime(to);
        int months = (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
        if (b.get(Calendar.DAY_OF_MONTH) < a.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        return months;
    }

    /** The current date and time in the given pattern, or in the stored date-time format for null. */
    public static String formatCurrentDateTime(String pattern) {
        return new SimpleDateFormat(pattern != null ? pattern : DATE_TIME_FORMAT, Locale.US).format(new Date());
    }

    /** A date typed in the given pattern, in the stored "yyyy-MM-dd" form; "" when it cannot be read. */
    public static String toIsoDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new SimpleDateFormat(pattern).parse(text));
        } catch (ParseException e) {
            return "";
        }
    }
}
