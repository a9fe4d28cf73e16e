/*
 * Turns the stored date strings into Date objects and age breakdowns, and maps tooth ids to chart
 * overlay drawables and their positions. Every date helper goes through parse, which picks the
 * pattern by length and yields null on bad input. The public wrappers turn that null into the
 * epoch, now, 0 or an empty string. The age formatters all share ageParts, which borrows days and
 * months as in written subtraction, and part, which uses the singular only for exactly 1. The two
 * overlay tables are indexed by tooth id minus one, and getOverlayOffset searches them back to
 * place a drawable in its chart quarter.
 */
package app.chart.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
    /**
     * Pattern of event and picture timestamps, 19 characters long; being longer than DATE_FORMAT
     * is how parse tells the two apart.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Pattern of birth and tooth dates; its length of 10 characters is the threshold parse uses to
     * choose a pattern.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private ChartUtils() {
    }

    /** Parses either stored date format; an empty or unreadable date gives the epoch, never null. */
    public static Date parseDateTime(String date) {
        Date parsed = parse(date);
        // Returning new Date(0) rather than null spares callers a null check.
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
        // Null, empty and blank strings stop here, before SimpleDateFormat sees them.
        if (date == null || date.trim().isEmpty()) {
            return null;
        }
        // Example: "2020-01-05" is 10 characters and takes DATE_FORMAT, while "2020-01-05
        // 10:30:00" is 19 and takes DATE_TIME_FORMAT. The input is trimmed first, so surrounding
        // spaces do not change which pattern is picked.
        String pattern = date.trim().length() > DATE_FORMAT.length() ? DATE_TIME_FORMAT : DATE_FORMAT;
        try {
            // A new formatter is made per call, since SimpleDateFormat keeps state while parsing;
            // Locale.US keeps the stored digits and separators independent of the device language.
            return new SimpleDateFormat(pattern, Locale.US).parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Whole months from the birth date to the date; 0 when either is empty or unreadable. */
    public static int monthsBetween(String birthDate, String date) {
        int[] p = ageParts(birthDate, date);
        // Each year counts as twelve months and leftover days are dropped, so parts {1, 2, 20}
        // give 14.
        return p == null ? 0 : p[0] * 12 + p[1];
    }

    /** The date (null: now) in the stored date-time format. */
    public static String formatCurrentDateTime(Date date) {
        // Locale.US keeps the stored text the same on every device.
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(date != null ? date : new Date());
    }

    /** A stored date shown in the given pattern; "" when there is no readable date. */
    public static String formatDate(String date, String pattern) {
        Date parsed = parse(date);
        // The output uses the device locale, so month names in the pattern come out translated,
        // while the input is still parsed with Locale.US.
        return parsed == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(parsed);
    }

    /** Years, months and days from the birth date to the date, or null when either is missing. */
    private static int[] ageParts(String birthDate, String date) {
        // Both dates pass through parse, so either stored format works; times of day play no part,
        // because only year, month and day of month are compared below.
        Date from = parse(birthDate);
        Date to = parse(date);
        if (from == null || to == null) {
            return null;
        }
        // The calendars use the default time zone, the same zone parse read the strings in.
        Calendar a = Calendar.getInstance();
        a.setTime(from);
        Calendar b = Calendar.getInstance();
        b.setTime(to);
        int years = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        int months = b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
        int days = b.get(Calendar.DAY_OF_MONTH) - a.get(Calendar.DAY_OF_MONTH);
        // Borrows a month when the day of month is not yet reached, adding the length of the month
        // before the end date. Example: 2019-05-20 to 2020-03-10 starts as 1 year, -2 months, -10
        // days. Borrowing February 2020's 29 days gives 19 days and -3 months, and the year borrow
        // below then gives 0 years 9 months.
        if (days < 0) {
            months--;
            // Cloned so that stepping back a month does not move the end date itself.
            Calendar prev = (Calendar) b.clone();
            prev.add(Calendar.MONTH, -1);
            days += prev.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        // Borrows a year when the month of the year is not yet reached, turning for example -3
        // months into 9.
        if (months < 0) {
            years--;
            months += 12;
        }
        return new int[] {years, months, days};
    }

    private static String part(int n, String one, String many) {
        // Only exactly 1 takes the singular; 0 and every other count take the plural, as in "0
        // MONTHS".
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
        // Zero parts are left out and each kept part is followed by a space, which the final trim
        // removes; parts {0, 0, 5} give "5 DAYS".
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
        // Years fold into months here, so 1 year 2 months 3 days shows as 14 months and 3 days;
        // the days part always appears, even when it is 0.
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
        // Days are kept when positive or when nothing else was appended, so the birth day shows a
        // zero days part rather than an empty string.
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
        // Every part is shown even when it is zero, each with its own singular or plural string.
        return part(p[0], r.getString(R.string.year), r.getString(R.string.years)) + " "
                + part(p[1], r.getString(R.string.month), r.getString(R.string.months)) + " "
                + part(p[2], r.getString(R.string.day), r.getString(R.string.days));
    }

    /**
     * The quadrant of a tooth id: 1 upper left (ids 1-5), 2 upper right (6-10), 3 lower left
     * (11-15), 4 lower right (16-20); 0 for any other id.
     */
    public static int toothQuadrant(long toothId) {
        // Integer division maps each run of five ids to one quadrant: id 7 gives (7 - 1) / 5 + 1 =
        // 2.
        return toothId < 1 || toothId > 20 ? 0 : (int) ((toothId - 1) / 5) + 1;
    }

    /** Shows the text in a small popup above the anchor, on the given background colour. */
    public static void showTopTooltip(Fragment fragment, View anchor, int colorRes, String text) {
        // A fragment without a context has nothing to show the popup in, so the call does nothing.
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        TextView view = new TextView(context);
        view.setText(text);
        view.setPadding(16, 8, 16, 8);
        view.setBackgroundColor(context.getResources().getColor(colorRes));
        // Measured up front because the view is not laid out yet, and its height is needed for the
        // offset below.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The last argument makes the popup focusable, so it takes the touches while it is shown.
        PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set, transparent so the text view's own colour shows, and
        // together with outside-touchable it lets a touch outside close the popup.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        // The negative y offset lifts the popup from below the anchor by the anchor's height plus
        // its own, so its bottom edge meets the anchor's top.
        popup.showAsDropDown(anchor, 0, -(anchor.getHeight() + view.getMeasuredHeight()));
    }

    /** Overlays of the teeth 1..20 over the chart: a lost tooth. Each is a quarter of the chart. */
    private static final int[] LOST_TEETH = {
        R.drawable.lost_upper_sx_central_incisor, R.drawable.lost_upper_sx_lateral_incisor, R.drawable.lost_upper_sx_canine,
        R.drawable.lost_upper_sx_1mol, R.drawable.lost_upper_sx_2mol,
        R.drawable.lost_upper_dx_central_incisor, R.drawable.lost_upper_dx_lateral_incisor, R.drawable.lost_upper_dx_canine,
        R.drawable.lost_upper_dx_1mol, R.drawable.lost_upper_dx_2mol,
        R.drawable.lost_lower_sx_central_incisor, R.drawable.lost_lower_sx_lateral_incisor, R.drawable.lost_lower_sx_canine,
        R.drawable.lost_lower_sx_1mol, R.drawable.lost_lower_sx_2mol,
        R.drawable.lost_lower_dx_central_incisor, R.drawable.lost_lower_dx_lateral_incisor, R.drawable.lost_lower_dx_canine,
        R.drawable.lost_lower_dx_1mol, R.drawable.lost_lower_dx_2mol,
    };

    /** Overlays of the teeth 1..20 over the chart: an erupted tooth. */
    private static final int[] ERUPTED_TEETH = {
        R.drawable.erupted_upper_sx_central_incisor, R.drawable.erupted_upper_sx_lateral_incisor, R.drawable.erupted_upper_sx_canine,
        R.drawable.erupted_upper_sx_1mol, R.drawable.erupted_upper_sx_2mol,
        R.drawable.erupted_upper_dx_central_incisor, R.drawable.erupted_upper_dx_lateral_incisor, R.drawable.erupted_upper_dx_canine,
        R.drawable.erupted_upper_dx_1mol, R.drawable.erupted_upper_dx_2mol,
        R.drawable.erupted_lower_sx_central_incisor, R.drawable.erupted_lower_sx_lateral_incisor, R.drawable.erupted_lower_sx_canine,
        R.drawable.erupted_lower_sx_1mol, R.drawable.erupted_lower_sx_2mol,
        R.drawable.erupted_lower_dx_central_incisor, R.drawable.erupted_lower_dx_lateral_incisor, R.drawable.erupted_lower_dx_canine,
        R.drawable.erupted_lower_dx_1mol, R.drawable.erupted_lower_dx_2mol,
    };

    /** Largest difference per colour channel for two colours to count as the same. */
    private static final int COLOR_TOLERANCE = 24;

    /**
     * Decodes a drawable, halved as often as it stays at least reqWidth x reqHeight (and 1 x 1); null
     * when it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        // This first pass reads only the bounds, so no full-size image is allocated.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int inSampleSize = 1;
        // Doubles the sample size while the halved result still meets both requested sides; a 1000
        // x 800 image asked for at 200 x 200 stops at 4, giving 250 x 200. The floor of 1 keeps a
        // zero or negative request from doubling forever. A failed bounds read leaves outWidth at
        // -1, so the loop does not run.
        while (options.outWidth / (inSampleSize * 2) >= Math.max(reqWidth, 1) && options.outHeight / (inSampleSize * 2) >= Math.max(reqHeight, 1)) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * The overlay of a tooth: a positive id is the lost tooth, a negative one the erupted tooth; 0
     * for ids outside 1..20. The chart has one drawing for both genders.
     */
    public static int getToothDrawable(boolean male, int toothId) {
        // The sign picks the table and the magnitude picks the tooth, so -3 gives ERUPTED_TEETH[2]
        // and 3 gives LOST_TEETH[2].
        int index = Math.abs(toothId);
        if (index < 1 || index > 20) {
            return 0;
        }
        return toothId > 0 ? LOST_TEETH[index - 1] : ERUPTED_TEETH[index - 1];
    }

    /**
     * The tooth 1..20 of a lost-tooth overlay, or 0.
     */
    public static int getLostToothIndex(int drawableId) {
        // Searches only the lost table, so an erupted overlay gives 0 here.
        return toothIndex(LOST_TEETH, drawableId);
    }

    /** The tooth 1..20 whose overlay in the list is the drawable, or 0. */
    private static int toothIndex(int[] overlays, int drawableId) {
        // A linear scan over the 20 entries, in which position i holds tooth i + 1.
        for (int i = 0; i < overlays.length; i++) {
            if (overlays[i] == drawableId) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Where an overlay goes on a chart of width x height: the corner of its quarter. Teeth 1-5 are
     * upper left, 6-10 upper right, 11-15 lower left, 16-20 lower right.
     */
    public static Point getOverlayOffset(int drawableId, int width, int height) {
        int quadrant;
        // The four empty-quarter overlays are matched first and map straight to quarters 0 to 3.
        if (drawableId == R.drawable.overlay_empty_tl) {
            quadrant = 0;
        } else if (drawableId == R.drawable.overlay_empty_tr) {
            quadrant = 1;
        } else if (drawableId == R.drawable.overlay_empty_bl) {
            quadrant = 2;
        } else if (drawableId == R.drawable.overlay_empty_br) {
            quadrant = 3;
        } else {
            // Any other drawable is looked up in the lost table first, then in the erupted one.
            int tooth = getLostToothIndex(drawableId);
            if (tooth == 0) {
                tooth = toothIndex(ERUPTED_TEETH, drawableId);
            }
            // Quarters are 0-based here, unlike in toothQuadrant: tooth 12 gives (12 - 1) / 5 = 2,
            // the lower left. An unknown drawable falls to quarter 0 and is placed at the top left
            // corner.
            quadrant = tooth == 0 ? 0 : (tooth - 1) / 5;
        }
        // Odd quarters sit in the right half, and quarters 2 and 3 in the lower half; quarter 3 on
        // a 400 x 600 chart gives (200, 300).
        return new Point(quadrant % 2 == 1 ? width / 2 : 0, quadrant >= 2 ? height / 2 : 0);
    }

    /**
     * True when each of red, green and blue differ by at most COLOR_TOLERANCE.
     */
    public static boolean colorsSimilar(int color1, int color2) {
        // Alpha is not compared: 0xFF102030 and 0x80283848 count as similar, since each colour
        // channel differs by exactly 24.
        return Math.abs(Color.red(color1) - Color.red(color2)) <= COLOR_TOLERANCE
                && Math.abs(Color.green(color1) - Color.green(color2)) <= COLOR_TOLERANCE
                && Math.abs(Color.blue(color1) - Color.blue(color2)) <= COLOR_TOLERANCE;
    }

    /** Bytes the heap can still grow by. */
    public static long availableMemory() {
        Runtime runtime = Runtime.getRuntime();
        // The heap in use is total minus free; subtracting it from the maximum also counts heap
        // not yet claimed from the system.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * Shows text in a small window under the anchor, closed by a touch outside it; returns the window.
     */
    public static PopupWindow showBottomTooltip(Fragment fragment, View anchor, String text) {
        // requireContext throws when the fragment is detached, whereas showTopTooltip returns
        // quietly in that case.
        TextView view = new TextView(fragment.requireContext());
        view.setText(text);
        // 8 dp converted to pixels with the screen density, so the padding looks the same on every
        // screen.
        int padding = (int) (8 * anchor.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(ContextCompat.getColor(fragment.requireContext(), R.color.AppMainColorDark));
        // half the screen wide, centred under the anchor, clear of the round buttons in the corners
        int width = anchor.getRootView().getWidth() / 2;
        PopupWindow popup = new PopupWindow(view, width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        // Not focusable, so the window beneath keeps focus while the popup is shown.
        popup.setFocusable(false);
        // The x offset centres the popup on the anchor: an anchor 300 px wide and a popup 540 px
        // wide give (300 - 540) / 2 = -120, shifting it left.
        popup.showAsDropDown(anchor, (anchor.getWidth() - width) / 2, 0);
        // The window is returned so the caller can close it itself.
        return popup;
    }

    /** A date typed in the given pattern, in the stored "yyyy-MM-dd" form; "" when it cannot be read. */
    public static String toIsoDate(String text, String pattern) {
        try {
            // The typed text is parsed in the device's default locale and written out in
            // Locale.US; "05/01/2020" with "dd/MM/yyyy" becomes "2020-01-05".
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new SimpleDateFormat(pattern).parse(text));
        } catch (ParseException e) {
            return "";
        }
    }
}
