/*
 * Draws the content description as white centred text over whatever FloatingActionButton paints,
 * shrinking the text so that a long word still fits inside the round button.
 */
package net.soltarel.littlefairy.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Floating action button that writes its content description over its placeholder icon, so that
 * the round button has a word.
 */
public class WordFloatingActionButton extends FloatingActionButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() == null) return;
        String word = getContentDescription().toString();
        // 12sp, smaller when the word is wider than the button less its edges
        float size = 12 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(size);
        // The second size scales 12sp by how much of the width the word would fill; for example,
        // 24px text measuring 120px on a 112px button gives 24 × 112 × 0.85 / 120 ≈ 19px, and min
        // keeps 24px for short words.
        paint.setTextSize(Math.min(size, size * getWidth() * 0.85f / paint.measureText(word)));
        // Ascent is negative, so the baseline sits half the text height below the middle; for
        // example, height 112, ascent −22 and descent 6 give y = 64.
        canvas.drawText(word, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
