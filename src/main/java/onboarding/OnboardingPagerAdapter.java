/*
 * Supplies the ViewPager2 pages for onboarding, one for each flag that is true. Pages always
 * appear in the order Account, Parent, Child, ChildBirthdate, whatever order the flags are passed
 * in. The page count is the number of true flags, and a position indexes this list.
 */
package onboarding;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

public class OnboardingPagerAdapter extends FragmentStateAdapter {

    private final ArrayList pageTypes = new ArrayList<PageType>();

    public OnboardingPagerAdapter(Fragment fragment, boolean hasParent, boolean hasAccount, boolean hasChild, boolean hasChildBirthdate) {
        super(fragment);

        // The order of these checks sets the page order; Account comes first even though hasParent
        // is the first parameter. With only hasChild and hasChildBirthdate true, position 0 is
        // Child and position 1 is ChildBirthdate.
        if (hasAccount) {
            pageTypes.add(PageType.Account);
        }
        if (hasParent) {
            pageTypes.add(PageType.Parent);
        }
        if (hasChild) {
            pageTypes.add(PageType.Child);
        }
        if (hasChildBirthdate) {
            pageTypes.add(PageType.ChildBirthdate);
        }
    }

    @Override
    public Fragment createFragment(int position) {
        // Each call builds a new fragment for the page type at that position.
        PageType pageType = (PageType) pageTypes.get(position);
        if (pageType == PageType.Parent) {
            return OnboardingParentFragment.newInstance();
        } else if (pageType == PageType.Account) {
            return OnboardingAccountFragment.newInstance();
        } else if (pageType == PageType.Child) {
            return OnboardingChildFragment.newInstance();
        } else if (pageType == PageType.ChildBirthdate) {
            return ChildBirthdateFragment.newInstance();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return pageTypes.size();
    }

    private enum PageType {
        Account, Parent, Child, ChildBirthdate
    }
}
