/*
 * Ties the onboarding page fragment to the shared view model and to the next screen. onCreate
 * first makes sure sync is running, then registers one-shot observers on the navigate, back and
 * signed-in events, and adds the pages fragment only when there is no saved state. A navigate
 * event past the last page saves the child and opens MainActivity. A signed-in event opens
 * SetupActivity instead.
 */
package net.soltarel.littlefairy.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import app.fairy.db.SyncManager;
import app.fragments.BaseActivity;
import app.manager.UIManager;
import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.ui.MainActivity;
import net.soltarel.littlefairy.ui.setup.SetupActivity;
import onboarding.OnboardingViewModel;
import settings.AccountSettings;

/**
 * Hosts onboarding: the welcome pages on a first start, then the account, parent, child and birth
 * date pages. With the extra "Onboarding_child_only" (UIManager, when the account has no children)
 * only the child and birth date pages are shown. The pages share the activity's
 * OnboardingViewModel and move through its navigate and back events; after the birth date page
 * the child is saved through SyncManager and the main screen is opened.
 */
public class OnboardingActivity extends BaseActivity {

    /**
     * Read with a default of false, so an intent without this extra gets the welcome pages
     * followed by the full onboarding set.
     */
    public static final String EXTRA_CHILD_ONLY = "Onboarding_child_only";
    private static final String PAGES_TAG = "OnboardingPagesFragment";

    private OnboardingViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        UIManager.getInstance().setVisibleActivity(this, R.layout.activity_onboarding);
        // On a first start the main screen has not started the sync manager: the account page
        // reaches the server through it, and the child is stored through it.
        if (!SyncManager.getInstance().isReady()) {
            UIManager.getInstance().startSync(this);
        }

        boolean childOnly = getIntent().getBooleanExtra(EXTRA_CHILD_ONLY, false);
        // The provider scopes the view model to this activity, so it outlives a recreation and its
        // fired events are still set when the observers are registered again.
        viewModel = new ViewModelProvider(this).get(OnboardingViewModel.class);
        // In child-only mode the child page comes first, so it has nothing to go back to.
        viewModel.showNavigationForChild = !childOnly;
        // The view model's setters need these live data created before any page acts.
        observeEvent(viewModel.getNavigateEvent(), this::onNavigate);
        observeEvent(viewModel.getBackEvent(), this::onBack);
        observeEvent(viewModel.getSignedInEvent(), this::onSignedIn);

        if (savedInstanceState == null) {
            // Welcome is the opposite of child-only, so every full start begins with the welcome
            // pages. On recreation the saved fragment is kept instead of being replaced.
            replaceFragment(R.id.onboarding_container, OnboardingPagesFragment.newInstance(!childOnly, childOnly), PAGES_TAG);
        }
    }

    /**
     * The events stay set once fired, so a value already there when observing (after the activity
     * is recreated) is not acted on again.
     */
    private void observeEvent(LiveData event, Runnable action) {
        // Kept in a one-element array so the lambda can clear it. Only the first delivery can be
        // skipped: LiveData hands a set value to a new observer straight away, and that replay is
        // the one dropped.
        final boolean[] skip = {event.getValue() != null};
        event.observe(this, value -> {
            if (skip[0]) {
                skip[0] = false;
                return;
            }
            action.run();
        });
    }

    private OnboardingPagesFragment pages() {
        return (OnboardingPagesFragment) findFragmentByTag(PAGES_TAG);
    }

    /**
     * The last welcome page leads to the onboarding pages.
     */
    void onWelcomeDone() {
        // Reuses the same tag, so pages() finds the new onboarding fragment from then on.
        replaceFragment(R.id.onboarding_container, OnboardingPagesFragment.newInstance(false, false), PAGES_TAG);
    }

    private void onNavigate() {
        // showNextPage returns false only on the last page, which is the birth date page, so
        // moving past it ends onboarding.
        if (!pages().showNextPage()) {
            saveChildAndFinish();
        }
    }

    private void onBack() {
        pages().showPreviousPage();
    }

    private void onSignedIn() {
        startActivity(new Intent(this, SetupActivity.class));
        finish();
    }

    /**
     * The birth date page is done: the child is stored (and sent to the server when there is an
     * account) and the main screen opens on it.
     */
    private void saveChildAndFinish() {
        Child child = viewModel.getChild();
        // The child is handed to SyncManager before onboarding is marked finished and before this
        // activity closes.
        SyncManager.getInstance().childUpdate(child);
        AccountSettings.getInstance().finishOnboarding();

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes whatever sits above an existing MainActivity, so back does not return
        // to onboarding.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
