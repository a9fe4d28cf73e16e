/*
 * Fills a ViewPager2 from two boolean arguments fixed by newInstance. It picks the welcome adapter
 * or the onboarding adapter when the view is created. showNextPage and showPreviousPage are how
 * OnboardingActivity moves the onboarding pages, and the welcome button moves its pages through
 * showNextPage too.
 */
package net.soltarel.littlefairy.ui.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager2.widget.ViewPager2;

import app.fragments.BaseFragment;
import net.soltarel.elraton.R;
import onboarding.OnboardingPagerAdapter;
import ui.welcome.WelcomeFragmentAdapter;

/**
 * Holds either the welcome pages or the onboarding pages in a ViewPager2 (both adapters take a
 * Fragment). The welcome pages move with a swipe or the button below them; the onboarding pages
 * move only when OnboardingActivity hears the view model's events, since each has its own buttons.
 */
public class OnboardingPagesFragment extends BaseFragment {

    private static final String ARG_WELCOME = "welcome";
    private static final String ARG_CHILD_ONLY = "child_only";

    private ViewPager2 pager;

    public static OnboardingPagesFragment newInstance(boolean welcome, boolean childOnly) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_WELCOME, welcome);
        args.putBoolean(ARG_CHILD_ONLY, childOnly);
        OnboardingPagesFragment fragment = new OnboardingPagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getFragmentName() {
        return "OnboardingPagesFragment";
    }

    private boolean isWelcome() {
        // Read from the arguments rather than a field, so the choice survives the fragment being
        // recreated.
        return requireArguments().getBoolean(ARG_WELCOME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_pages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.pager);
        if (isWelcome()) {
            pager.setAdapter(new WelcomeFragmentAdapter(this));
            Button next = view.findViewById(R.id.welcome_next);
            next.setVisibility(View.VISIBLE);
            next.setOnClickListener(v -> {
                // On the last welcome page showNextPage returns false, and control passes to the
                // activity, which swaps in the onboarding pages.
                if (!showNextPage()) {
                    ((OnboardingActivity) requireActivity()).onWelcomeDone();
                }
            });
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // The last index is the count minus one; with three welcome pages, position 2
                    // shows the start label and the others show next.
                    next.setText(position == pager.getAdapter().getItemCount() - 1 ? R.string.welcome_start : R.string.welcome_next);
                }
            });
        } else {
            boolean childOnly = requireArguments().getBoolean(ARG_CHILD_ONLY);
            // Swipes are disabled, so these pages change only through showNextPage and
            // showPreviousPage.
            pager.setUserInputEnabled(false);
            // The first flag is hasParent, the second hasAccount.
            pager.setAdapter(new OnboardingPagerAdapter(this, !childOnly, !childOnly, true, true));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pager belongs to the destroyed view, so the paging methods may only be called while
        // a view exists.
        pager = null;
    }

    /**
     * Moves to the next page; false when this is the last one.
     */
    public boolean showNextPage() {
        // With five pages and page 4 showing, next is 5, which is not below the count, so the
        // method reports false and stays put.
        int next = pager.getCurrentItem() + 1;
        if (next >= pager.getAdapter().getItemCount()) {
            return false;
        }
        pager.setCurrentItem(next);
        return true;
    }

    public void showPreviousPage() {
        // On the first page a back event does nothing.
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }
}
