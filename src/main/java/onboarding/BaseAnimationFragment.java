/*
 * Base class for onboarding pages that show either a looping Lottie animation or a static image in
 * the view with id image, plus helpers that collapse or expand the page's app bar. The
 * animationView field is looked up in onViewCreated, so a subclass must call super.onViewCreated
 * before showAnimationOrImage or resizeAnimationView, or those calls find no view. The choice
 * between animation and image rests on the device's total RAM in megabytes. onPause and onResume
 * pause and resume whatever animation is playing.
 */
package onboarding;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.material.appbar.AppBarLayout;

import app.fragments.BaseActivity;
import app.fragments.BaseFragment;
import app.chart.helpers.ScreenMetrics;
import net.soltarel.elraton.R;

public class BaseAnimationFragment extends BaseFragment {
    private LottieAnimationView animationView;

    @Override
    public String getFragmentName() {
        return null;
    }

    /**
     * A new MemoryInfo is filled by ActivityManager on each call, so the values reflect the moment
     * of the call.
     */
    private ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    private boolean hasLargeMemory(Context context) {
        long totalMemory = getTotalMemoryMb(context);
        // The test is strictly greater than, so a device reporting exactly 2500 MB gets the static
        // image.
        return totalMemory > 2500L;
    }

    private static void scrollToTop(NestedScrollView nestedScrollView, int paddingTop) {
        nestedScrollView.smoothScrollTo(0, paddingTop);
    }

    private void pauseAnimation() {
        if (animationView != null) animationView.pauseAnimation();
    }

    private void resumeAnimation() {
        if (animationView != null) animationView.resumeAnimation();
    }

    private long getTotalMemoryMb(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        // Integer division turns bytes into whole megabytes and drops any remainder; 3221225472
        // bytes gives 3072.
        return memoryInfo.totalMem / (1024 * 1024);
    }

    /**
     * Collapses the app bar, then scrolls the nested scroll view to y = scrollTopPadding after 500
     * ms. With no appBar nothing happens, and with no nestedScrollView only the collapse happens.
     * getView() must be non-null, so call this only while the view exists.
     */
    protected void collapseAppBarAndScroll(final int scrollTopPadding) {
        AppBarLayout appBarLayout = getView().findViewById(R.id.appBar);
        if (appBarLayout == null) return;

        appBarLayout.setExpanded(false);

        final NestedScrollView nestedScrollView = getView().findViewById(R.id.nestedScrollView);
        if (nestedScrollView == null) return;
        int delay = 500;

        // The scroll is posted on the scroll view's own queue, so it runs 500 ms after the
        // collapse has been requested.
        nestedScrollView.postDelayed(() -> scrollToTop(nestedScrollView, scrollTopPadding), delay);
    }

    protected void resizeAnimationView() {
        if (animationView == null) return;

        final View view = animationView;
        final ViewGroup.LayoutParams layoutParams;
        final Context context = requireContext();
        layoutParams = view.getLayoutParams();
        // Height is 40% of the base size, capped at the max size. A base of 1000 px gives 400; if
        // the max is 300, the height becomes 300.
        layoutParams.height = (int) (0.4f * ScreenMetrics.getBaseSize(context));
        int maxHeight = ScreenMetrics.getMaxSize(context);
        if (layoutParams.height > maxHeight) {
            layoutParams.height = maxHeight;
        }
        // Width copies the final height, so the view is always square.
        layoutParams.width = layoutParams.height;
        view.setLayoutParams(layoutParams);
    }

    protected void expandAppBar() {
        ((BaseActivity) getActivity()).hideKeyboard();
        final AppBarLayout appBarLayout = getView().findViewById(R.id.appBar);
        if (appBarLayout != null) appBarLayout.setExpanded(true);
    }

    // Plays the looping animation on devices with more than 2500 MB of memory, otherwise shows a static image.
    protected void showAnimationOrImage(int animation, int image) {
        if (hasLargeMemory(requireContext())) {
            if (animationView != null) {
                animationView.setAnimation(animation);
                animationView.setRepeatCount(LottieDrawable.INFINITE);
                animationView.playAnimation();
            }
        } else animationView.setImageResource(image);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The animation pauses only after the superclass call, and onResume resumes it after its
        // superclass call too.
        pauseAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeAnimation();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set only after the superclass call; pause, resume and resize tolerate a null value here.
        animationView = view.findViewById(R.id.image);
    }
}
