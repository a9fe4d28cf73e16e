/*
 * Feeds a ViewPager2 with welcome pages, building each page's fragment from its position.
 */
package ui.welcome;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class WelcomeFragmentAdapter extends FragmentStateAdapter {

    public WelcomeFragmentAdapter(final Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(final int position) {
        return WelcomeItemFragment.newInstance(position);
    }

    @Override
    public int getItemCount() {
        // Must stay in step with positions 0 to 2, the only ones WelcomeItemFragment has texts
        // for.
        return 3;
    }
}
