/*
 * Checks that TextViewUtils.setTextIfChanged calls TextView.setText only when the new text differs
 * from what the view shows. It counts setText calls through an overriding subclass. Each step
 * compares the running count with the expected number of real updates, covering null, plain text,
 * text of another CharSequence type, and styled text.
 */
package textutils;

import static org.junit.Assert.*;

import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextViewUtilsTest {

    @Test
    public void setsTextOnlyWhenChanged() {
        // A one-element array lets the anonymous subclass increment a counter captured from this
        // method.
        int[] sets = {0};
        TextView view = new TextView(RuntimeEnvironment.getApplication()) {
            @Override
            public void setText(CharSequence text, BufferType type) {
                sets[0]++;
                super.setText(text, type);
            }
        };
        // Resets the count so any setText calls made while the view was being built are not
        // counted.
        sets[0] = 0;
        TextViewUtils.setTextIfChanged(view, null);
        assertEquals(0, sets[0]);
        TextViewUtils.setTextIfChanged(view, "abc");
        // Same characters in a StringBuilder count as unchanged, so the total stays at 1.
        TextViewUtils.setTextIfChanged(view, new StringBuilder("abc"));
        assertEquals(1, sets[0]);
        TextViewUtils.setTextIfChanged(view, "abd");
        assertEquals(2, sets[0]);
        assertEquals("abd", view.getText().toString());

        StyleSpan bold = new StyleSpan(1);
        SpannableString styled = new SpannableString("abd");
        styled.setSpan(bold, 0, 1, 0);
        TextViewUtils.setTextIfChanged(view, styled);
        assertEquals(3, sets[0]);
        SpannableString same = new SpannableString("abd");
        same.setSpan(bold, 0, 1, 0);
        // Same characters with the same span over the same range are treated as unchanged.
        TextViewUtils.setTextIfChanged(view, same);
        assertEquals(3, sets[0]);
        SpannableString restyled = new SpannableString("abd");
        restyled.setSpan(bold, 0, 2, 0);
        // Moving the span's end from 1 to 2 counts as a change even though the characters match.
        TextViewUtils.setTextIfChanged(view, restyled);
        assertEquals(4, sets[0]);

        // Null now replaces "abd", so it counts as a change and leaves the view empty.
        TextViewUtils.setTextIfChanged(view, null);
        assertEquals(5, sets[0]);
        assertEquals("", view.getText().toString());
    }
}
