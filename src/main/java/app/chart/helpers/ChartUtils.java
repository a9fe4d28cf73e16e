package app.chart.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.soltarel.elraton.R;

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
        Date parsed = parse(date);
        return parsed != null ? parsed : new Date(0);
    }

    /**
     * Parses either stored date format; an empty or unreadable date gives now, never null, as the
     * date pickers open on it.
     */
    public static Date parseDate(String date) {
        Date parsed = parse(date);
        return parsed != null ? parsed : new Date();
    }

    /** Parses either stored date format, or returns null for an empty or unreadable date. */
    private static Date parse(String date) {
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
        Date from = parse(birthDate);
        Date to = parse(date);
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

    /** A date typed in the given display pattern as "yyyy-MM-dd"; "" for an empty or unreadable one. */
    public static String toIsoDate(String shown, String pattern) {
        if (shown == null || shown.trim().isEmpty()) {
            return "";
        }
        try {
            Date d = new SimpleDateFormat(pattern, Locale.getDefault()).parse(shown.trim());
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(d);
        } catch (ParseException e) {
            return "";
        }
    }

    /** A stored date shown in the given pattern; "" when there is no date. */
    public static String formatDate(String iso, String pattern) {
        Date d = parse(iso);
        return d == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(d);
    }

    /** Years, months and days from the birth date to the date, or null when either is missing. */
    private static int[] ageParts(String birthDate, String date) {
        Date from = parse(birthDate);
        Date to = parse(date);
        if (from == null || to == null) {
            return null;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(from);
        Calendar b = Calendar.getInstance();
        b.setTime(to);
        int years = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        int months = b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
        int days = b.get(Calendar.DAY_OF_MONTH) - a.get(Calendar.DAY_OF_MONTH);
        if (days < 0) {
            months--;
            Calendar prev = (Calendar) b.clone();
            prev.add(Calendar.MONTH, -1);
            days += prev.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        if (months < 0) {
            years--;
            months += 12;
        }
        return new int[] {years, months, days};
    }

    private static String part(int n, String one, String many) {
        return n + " " + (n == 1 ? one : many);
    }

    /**
     * The age at the date with the tokens YEAR(S), MONTH(S), DAY(S) for the caller to translate,
     * e.g. "1 YEAR 2 MONTHS"; "BORN" on the birth day itself; "" without dates.
     */
    public static String formatAgeUpperCase(String birthDate, String date) {
        int[] p = ageParts(birthDate, date);
        if (p == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (p[0] > 0) {
            sb.append(part(p[0], "YEAR", "YEARS")).append(' ');
        }
        if (p[1] > 0) {
            sb.append(part(p[1], "MONTH", "MONTHS")).append(' ');
        }
        if (p[2] > 0) {
            sb.append(part(p[2], "DAY", "DAYS"));
        }
        String s = sb.toString().trim();
        return s.isEmpty() ? "BORN" : s;
    }

    /** The age at the date in months and days, e.g. "7 months 3 days"; "" without dates. */
    public static String formatAgeMonthsDays(Context context, String birthDate, String date) {
        int[] p = ageParts(birthDate, date);
        if (p == null) {
            return "";
        }
        Resources r = context.getResources();
        return part(p[0] * 12 + p[1], r.getString(R.string.month), r.getString(R.string.months)) + " "
                + part(p[2], r.getString(R.string.day), r.getString(R.string.days));
    }

    /** The age at the date in years, months and days, leaving out the zero parts; "" without dates. */
    public static String formatAgeYearsMonthsDays(Context context, String birthDate, String date) {
        int[] p = ageParts(birthDate, date);
        if (p == null) {
            return "";
        }
        Resources r = context.getResources();
        StringBuilder sb = new StringBuilder();
        if (p[0] > 0) {
            sb.append(part(p[0], r.getString(R.string.year), r.getString(R.string.years))).append(' ');
        }
        if (p[1] > 0) {
            sb.append(part(p[1], r.getString(R.string.month), r.getString(R.string.months))).append(' ');
        }
        if (p[2] > 0 || sb.length() == 0) {
            sb.append(part(p[2], r.getString(R.string.day), r.getString(R.string.days)));
        }
        return sb.toString().trim();
    }

    /** The age at the date with all three parts, e.g. "6 years 0 months 3 days"; "" without dates. */
    public static String formatAgeYearsMonthsDaysDetailed(Context context, String birthDate, String date) {
        int[] p = ageParts(birthDate, date);
        if (p == null) {
            return "";
        }
        Resources r = context.getResources();
        return part(p[0], r.getString(R.string.year), r.getString(R.string.years)) + " "
                + part(p[1], r.getString(R.string.month), r.getString(R.string.months)) + " "
                + part(p[2], r.getString(R.string.day), r.getString(R.string.days));
    }

    /**
     * The quadrant of a tooth id: 1 upper left (ids 1-5), 2 upper right (6-10), 3 lower left
     * (11-15), 4 lower right (16-20); 0 for any other id.
     */
    public static int daysToBucket(long toothId) {
        return toothId < 1 || toothId > 20 ? 0 : (int) ((toothId - 1) / 5) + 1;
    }

    /** Shows the text in a small popup above the anchor, on the given background colour. */
    public static void showTopTooltip(Fragment fragment, View anchor, int colorRes, String text) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        TextView view = new TextView(context);
        view.setText(text);
        view.setPadding(16, 8, 16, 8);
        view.setBackgroundColor(context.getResources().getColor(colorRes));
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor, 0, -(anchor.getHeight() + view.getMeasuredHeight()));
    }
}
