/*
 * Sets a TextView's text only when the new value would change what it shows. Plain text is
 * compared character by character, while Spanned text is compared with equals so that changes in
 * spans also count.
 */
package textutils;

import android.text.Spanned;
import android.widget.TextView;

public abstract class TextViewUtils {
    private static boolean contentDiffers(CharSequence first, CharSequence second) {
        // Exactly one null counts as a difference; two nulls count as equal.
        if ((first == null) != (second == null)) {
            return true;
        }
        if (first == null) {
            return false;
        }
        final int firstLength = first.length();
        final int secondLength = second.length();
        // Lengths are compared before characters; "abc" and "abd" have equal lengths and differ at
        // index 2.
        if (firstLength != secondLength) {
            return true;
        }
        // Check character-by-character
        for (int i = 0; i < firstLength; i++) {
            if (first.charAt(i) != second.charAt(i)) {
                return true;
            }
        }
        return false;
    }

    public static void setTextIfChanged(TextView textView, CharSequence text) {
        CharSequence currentText = textView.getText();
        // The same object reference means there is nothing to update.
        if (text != currentText) {
            // A null value counts as equal to text that is already empty.
            if (text == null && currentText.length() == 0) {
                return;
            }
            if (text instanceof Spanned) {
                if (text.equals(currentText)) {
                    // No change in the spans, so don't set anything.
                    return;
                }
            } else if (!contentDiffers(text, currentText)) {
                // Content is identical, so don't set anything.
                return;
            }
            textView.setText(text);
        }
    }
}
