/*
 * One page of the welcome pager. newInstance stores the page position in the arguments bundle,
 * onCreate reads it back, and onViewCreated uses it to pick the title and description texts for
 * positions 0 to 2. The image is handled only after the title's first layout, through a listener
 * that removes itself, because whether it shows depends on the title's top offset.
 */
package ui.welcome;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.fragments.BaseFragment;
import net.soltarel.elraton.R;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link WelcomeItemFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WelcomeItemFragment extends BaseFragment {

    // the fragment initialization parameter
    private static final String ARG_ITEM_POSITION = "position";

    // the fragment initialization parameters
    private int position = 0;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static WelcomeItemFragment newInstance(final int position) {
        Bundle args = new Bundle();
        // Kept in the arguments bundle rather than a field, so the position survives when the
        // system recreates the fragment through its no-argument constructor.
        args.putInt(ARG_ITEM_POSITION, position);

        WelcomeItemFragment fragment = new WelcomeItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Falls back to page 0 when no arguments are set.
        position = arguments != null ? arguments.getInt(ARG_ITEM_POSITION) : 0;
    }

    /**
     * Inflate the layout for this fragment.
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_welcome_item, container, false);
    }

    /**
     * This event is triggered soon after onCreateView().
     * Any view setup should occur here.  E.g., view lookups and attaching view listeners.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = view.findViewById(R.id.title);
        if (title != null) {
            // Zero stands for no text, so a position outside 0 to 2 leaves the layout's own title.
            @StringRes int titleRes = 0;
            if (position == 0) {
                titleRes = R.string.welcome_view_item_1st_title;
            } else if (position == 1) {
                titleRes = R.string.welcome_view_item_2nd_title;
            } else if (position == 2) {
                titleRes = R.string.welcome_view_item_3rd_title;
            }
            if (titleRes != 0) {
                title.setText(titleRes);
            }
        }
        TextView description = view.findViewById(R.id.description);
        if (description != null) {
            @StringRes int descriptionRes = 0;
            if (position == 0) {
                descriptionRes = R.string.welcome_view_item_1st_description;
            } else if (position == 1) {
                descriptionRes = R.string.welcome_view_item_2nd_description;
            } else if (position == 2) {
                descriptionRes = R.string.welcome_view_item_3rd_description;
            }
            String format = getString(descriptionRes);
            // The first and third descriptions are format strings filled with the app name; the
            // second is shown as written.
            if (position == 0 || position == 2) {
                format = String.format(format, getString(R.string.app_name));
            }
            if (descriptionRes != 0) {
                description.setText(format);
            }
        }
        // Registered on every view creation, because a recreated view has a fresh title view
        // without the listener.
        addTitleLayoutListener();
    }

    private void addTitleLayoutListener() {
        TextView titleView = requireView().findViewById(R.id.title);
        if (titleView == null) {
            return;
        }
        titleView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            // hides the image when the screen width is large compared to the title's top offset
            @Override
            public void onLayoutChange(
                View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                int oldRight, int oldBottom) {
                // Removing the listener first makes the check run once per registration, on the
                // title's first layout change.
                titleView.removeOnLayoutChangeListener(this);
                ImageView imageView = requireView().findViewById(R.id.image);
                if (imageView == null) {
                    return;
                }
                Context context = getContext();
                if (context == null) {
                    return;
                }
                WindowManager wm = (WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE);
                // getSize fills size with the display's width and height in pixels.
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // size.x / top is integer division whose quotient is then compared as a float, so
                // the image hides only when the quotient is 3 or more: a 1080-pixel width with top
                // 400 gives 2 and shows the image, while top 300 gives 3 and hides it.
                if (size.x / top > 2.f) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    // The drawable is set only once the image is known to be visible.
                    updateImage();
                }
            }
        });
    }

    private void updateImage() {
        ImageView imageView = requireView().findViewById(R.id.image);
        if (imageView == null) {
            return;
        }
        @DrawableRes int imageRes = 0;
        // All three pages use the same drawable; any other position keeps the layout's image.
        if (position == 0 || position == 1 || position == 2) {
            imageRes = R.drawable.welcome;
        }
        if (imageRes != 0) {
            imageView.setImageResource(imageRes);
        }
    }

    @Override
    public String getFragmentName() {
        return "WelcomeItemFragment";
    }
}
