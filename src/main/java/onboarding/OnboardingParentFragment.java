/*
 * Onboarding page where the parent enters an account name, prefilled from the user that the shared
 * OnboardingViewModel loads. onViewCreated binds the views, fills the description with the app
 * name, sets up the app-bar fade, and makes focusing or tapping the name field collapse the app
 * bar. onActivityCreated then gets the view model, observes the user LiveData with the view
 * lifecycle, and attaches the navigation and next handlers. Next stores the typed name through the
 * view model and signals that this step is done.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.User;

public class OnboardingParentFragment extends BaseAnimationFragment {

    private OnboardingViewModel viewModel;

    private View toolbarSeparator;
    private TextView pageTitleView;
    private TextView descriptionView;
    private TextView toolbarTitleView;
    private Button nextButton;
    private EditText accountNameInput = null;


    public static OnboardingParentFragment newInstance() {
        return new OnboardingParentFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.viewModel = new ViewModelProvider(this.requireActivity()).get(OnboardingViewModel.class);
        // The Observer is untyped, and the cast fixes the lambda's parameter to User.
        Observer observer = (Observer<User>) (User user) -> {
            this.onUserLoaded(user);
        };
        // Observing with the view lifecycle owner stops updates once the view is destroyed. The
        // first call to getUserLiveData also starts the background user load.
        this.viewModel.getUserLiveData().observe(this.getViewLifecycleOwner(), observer);

        ImageView nav = this.getView().findViewById(R.id.navigationIcon);
        // When navigation is hidden for this page, the icon is set INVISIBLE, so it keeps its
        // space and gets no click listener.
        if (this.viewModel.showNavigationForParent) {
            if (nav != null) {
                nav.setOnClickListener(view -> {
                    this.onNavigationClick(view);
                });
            }
        } else if (nav != null) {
            nav.setVisibility(View.INVISIBLE);
        }


        // nextButton is assigned in onViewCreated. If it is still null here, no click listener is attached.
        if (this.nextButton != null) {
            this.nextButton.setOnClickListener(v -> {
                this.onNextClick(v);
            });
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_parent, container, false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.toolbarSeparator = null;
        this.pageTitleView = null;
        this.descriptionView = null;
        this.toolbarTitleView = null;
        this.nextButton = null;
        this.accountNameInput = null;
    }

    @Override
    public String getFragmentName() {
        return "OnboardingParentFragment";
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.toolbarSeparator = view.findViewById(R.id.toolbarSeparator);
        this.pageTitleView = view.findViewById(R.id.pageTitle);
        this.descriptionView = view.findViewById(R.id.description);
        this.toolbarTitleView = view.findViewById(R.id.toolbarTitle);
        if (this.descriptionView != null) {
            // The localized description string is used as a format, with the app name as its only
            // argument.
            String description = String.format(this.getString(R.string.onboarding_parent_description), this.getString(R.string.app_name));
            this.descriptionView.setText(description);
        }

        this.accountNameInput = view.findViewById(R.id.account_name);
        // Looked up through getView() rather than this view, like the navigation icon.
        this.nextButton = this.getView().findViewById(R.id.next);
        AppBarLayout appBar = view.findViewById(R.id.appBar);
        if (appBar != null) {
            appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // p is 0 when the bar is fully expanded and 1 when it is collapsed. At p =
                    // 0.25 the title and description sit at 0.75 alpha, and the separator and
                    // toolbar title at 0.25.
                    float p = Math.abs((float) verticalOffset / (float) appBarLayout.getTotalScrollRange());
                    // The views may already be cleared by onDestroyView when this callback runs.
                    if (OnboardingParentFragment.this.toolbarSeparator != null) {
                        OnboardingParentFragment.this.toolbarSeparator.setAlpha(p);
                    }

                    if (OnboardingParentFragment.this.pageTitleView != null) {
                        OnboardingParentFragment.this.pageTitleView.setAlpha(1.0F - p);
                    }

                    if (OnboardingParentFragment.this.descriptionView != null) {
                        OnboardingParentFragment.this.descriptionView.setAlpha(1.0F - p);
                    }

                    if (OnboardingParentFragment.this.toolbarTitleView != null) {
                        OnboardingParentFragment.this.toolbarTitleView.setAlpha(p);
                    }

                }
            });
        }

        // These listeners use appBar directly, so the layout must contain R.id.appBar. Gaining
        // focus collapses the bar, and losing focus leaves it as it is.
        this.accountNameInput.setOnFocusChangeListener((v, hasFocus) -> {
            collapseAppBarOnFocus(appBar, v, hasFocus);
        });
        // Tapping a field that already has focus causes no focus change, so this click listener
        // collapses the bar in that case too.
        this.accountNameInput.setOnClickListener(v -> {
            collapseAppBar(appBar, v);
        });
        // Passes both the raw writing animation and its drawable form.
        this.showAnimationOrImage(R.raw.writing, R.drawable.writing);
        this.resizeAnimationView();
    }

    private static void collapseAppBarOnFocus(AppBarLayout appBar, View view, boolean hasFocus) {
        if (hasFocus) {
            appBar.setExpanded(false);
        }
    }

    private static void collapseAppBar(AppBarLayout appBar, View view) {
        appBar.setExpanded(false);
    }

    private void onUserLoaded(User user) {
        // The user can be posted before onViewCreated sets the field or after onDestroyView clears it. A null user
        // leaves the field unchanged.
        if (user == null || accountNameInput == null) {
            return;
        }

        // Only the first name is shown, which is the same value loadCurrentUser reads from the
        // account settings.
        accountNameInput.setText(user.firstname);
    }

    private void onNavigationClick(View view) {
        this.viewModel.signalBack();
    }

    private void onNextClick(View view) {
        // The name is stored in AccountSettings before onDone emits the navigation event.
        this.viewModel.updateName(accountNameInput.getText().toString());
        this.viewModel.onDone();
        this.expandAppBar();
    }

}
