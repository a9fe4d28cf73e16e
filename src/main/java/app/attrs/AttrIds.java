/*
 * Holds the styleable array for ClearableEditText, whose positions the indices in its comment
 * refer to.
 */
package app.attrs;

import net.soltarel.elraton.R;

/**
 * Attribute sets read by the app's custom views.
 */
public final class AttrIds {

    /** ClearableEditText: index 0 clearOnFocusOnly, index 1 clearIcon. */
    public static final int[] CLEARABLE_EDIT_TEXT = R.styleable.ClearableEditText;

    private AttrIds() {
    }
}
