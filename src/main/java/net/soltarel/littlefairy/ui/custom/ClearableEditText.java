/*
 * A text field that shows a clear icon on its right side; a touch inside the right compound
 * padding while the icon is shown empties the text, hides the icon and notifies the
 * OnClearListener. Icon visibility follows focus and text: with clearOnFocusOnly, the default, the
 * icon shows only while the field is focused and not empty. The drawable comes from a styled
 * attribute or setClearIconDrawable, with a built-in icon as the fallback. Only a shown icon is
 * written to the saved state.
 */
package net.soltarel.littlefairy.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.material.textfield.TextInputEditText;

import app.attrs.AttrIds;

import net.soltarel.elraton.R;

/**
 * EditText which has a clear icon
 */
public class ClearableEditText extends TextInputEditText implements TextWatcher {

    /**
     * Callback for when a text is being cleared
     */
    public interface OnClearListener {
        /**
         * This is called when the clearable edit text has been cleared
         */
        void onCleared(ClearableEditText view);
    }

    /**
     * Set only by setClearIconVisible; isClearTouch relies on it, so touches are ignored while the
     * icon is hidden.
     */
    private boolean clearIconShown = false;
    private boolean clearOnFocusOnly = true;
    private OnClearListener listener = null;
    private Drawable clearIconDrawable;

    public ClearableEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The attributes are read once here and the array is recycled afterwards, so it must not
        // be used later.
        TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.CLEARABLE_EDIT_TEXT, defStyle, 0);
        // index 1: clear icon drawable
        if (a.hasValue(1)) {
            clearIconDrawable = a.getDrawable(1);
            if (clearIconDrawable != null) {
                // Lets the drawable invalidate this view when it changes.
                clearIconDrawable.setCallback(this);
            }
        }
        // index 0: show the clear icon only while focused
        clearOnFocusOnly = a.getBoolean(0, true);
        a.recycle();
    }

    /**
     * Example: width 300 and right compound padding 48, so any x from 252 up counts, padding
     * included.
     */
    private boolean isClearTouch(MotionEvent event) {
        if (!clearIconShown) return false;

        int x = (int) event.getX();
        return x >= getWidth() - getCompoundPaddingRight();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Does not redraw by itself; the new drawable appears on the next setClearIconVisible(true).
     */
    public void setClearIconDrawable(Drawable drawable) {
        clearIconDrawable = drawable;
    }

    public void setClearIconVisible(boolean visible) {
        if (visible) {
            if (clearIconDrawable != null) {
                setCompoundDrawablesWithIntrinsicBounds(null, null, clearIconDrawable, null);
            } else {
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_24dp, 0);
            }
        } else {
            // Removes all compound drawables, not only the right-hand one.
            setCompoundDrawables(null, null, null, null);
        }
        clearIconShown = visible;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Example: focus lost with clearOnFocusOnly true hides the icon even when the text is not
        // empty.
        boolean visible = (!clearOnFocusOnly || focused) && !TextUtils.isEmpty(getText().toString());
        setClearIconVisible(visible);
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A hidden icon saves only the super state, so that state arrives here without a
        // SavedState wrapper.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        clearIconShown = ss.isClearIconVisible();
        setClearIconVisible(clearIconShown);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return (clearIconShown) ? new SavedState(superState, true) : superState;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Overrides TextView's hook, so it runs on every text change, including setText calls made
        // while the field is not focused.
        if (this.hasFocus()) {
            setClearIconVisible(!TextUtils.isEmpty(s));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClearTouch(event)) {
            return super.onTouchEvent(event);
        }

        // Returning false on the down event keeps the rest of that gesture from this view, so the
        // clear and the callback run once per touch.
        setText(null);
        event.setAction(MotionEvent.ACTION_CANCEL);
        setClearIconVisible(false);
        if (listener != null) {
            listener.onCleared(this);
        }
        return false;
    }

    public void setListener(OnClearListener listener) {
        this.listener = listener;
    }

    /**
     * Adds one byte for the icon flag after the super state; CREATOR rebuilds it from a parcel.
     */
    protected static class SavedState extends BaseSavedState {
        private final boolean clearIconVisible;

        SavedState(Parcelable superState, boolean clearIconVisible) {
            super(superState);
            this.clearIconVisible = clearIconVisible;
        }

        boolean isClearIconVisible() {
            return clearIconVisible;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Must stay in the same order as the read in the Parcel constructor.
            out.writeByte((byte)(clearIconVisible ? 1 : 0));
        }

        private SavedState(Parcel in) {
            super(in);
            clearIconVisible = in.readByte() != 0;
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
