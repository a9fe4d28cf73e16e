/*
 * Static helpers that paint a view's background, either with a fixed window color picked from a
 * child's gender or with a drawable resource looked up by id. The child-based method reduces a
 * child to a gender type and passes it to the gender-based one.
 */
package app.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;

public abstract class BackgroundUtils {


    public static void setBackgroundByGender(Context context, View fragmentView, Child.GenderType genderType) {
        if(context==null)
            return;

        // Every gender type, UNDEFINDED included, maps to this one color.
        int colorId = R.color.window_background;

        fragmentView.setBackgroundColor(ContextCompat.getColor(context, colorId));
    }

    public static void setBackgroundForChild(Context context, View fragmentView, Child c) {

        // A null child is treated as UNDEFINDED before delegating.
        Child.GenderType genderType = (c==null ? Child.GenderType.UNDEFINDED : c.getGenderType());
        setBackgroundByGender(context, fragmentView, genderType);
    }

    public static Drawable getDrawableCompat(Resources res, int id) {
        return res.getDrawable(id, null);
    }

    public static void setBackgroundResourceCompat(View view, int id) {
        Drawable d = getDrawableCompat(view.getResources(), id);
        setBackgroundDrawableCompat(view, d);
    }

    public static void setBackgroundDrawableCompat(View view, Drawable d) {
        view.setBackground(d);
    }


}
