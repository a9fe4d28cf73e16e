/*
 * A GridView that, when its height is wrap_content, measures against an almost unbounded AT_MOST
 * height so that every row is laid out at full height.
 */
package net.soltarel.littlefairy.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class VKGridView extends GridView {
    public VKGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            // Shifted right by two because a measure spec keeps its mode in the top two bits, so
            // the size must fit in the remaining thirty.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
