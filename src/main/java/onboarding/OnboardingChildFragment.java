/*
 * Onboarding page that collects a child's name and gender and hands the resulting Child to the
 * activity-scoped OnboardingViewModel. onViewCreated binds the views and sets up the app-bar fades
 * and the animation. onActivityCreated, which runs after it, gets the view model and attaches the
 * navigation, next and gender click handlers. Picking a gender updates the text field, the stored
 * gender and the background. Next builds a Child from the current name text and that gender, then
 * asks the view model to continue.
 */
package onboarding;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;

public class OnboardingChildFragment extends BaseAnimationFragment {

    /**
     * Scoped to the activity, so this page and the other onboarding pages share one instance.
     */
    private OnboardingViewModel viewModel;

    private View toolbarSeparator;
    private TextView pageTitleView;
    private TextView descriptionView;
    private TextView toolbarTitleView;

    /**
     * Set in onViewCreated and cleared in onDestroyView.
     */
    private EditText nameInput = null;
    private EditText genderInput = null;
    /**
     * Starts as UNDEFINDED and changes only in onGenderSelected. A child saved without opening the
     * dialog keeps that value.
     */
    private Child.GenderType gender = Child.GenderType.UNDEFINDED;

    public static OnboardingChildFragment newInstance() {
        return new OnboardingChildFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Using requireActivity() as the owner gives every onboarding fragment the same view
        // model.
        this.viewModel = new ViewModelProvider(this.requireActivity()).get(OnboardingViewModel.class);
        // The navigation icon and next button are looked up through getView(), not through the view
        // given to onViewCreated. A missing one is skipped.
        ImageView nav = this.getView().findViewById(R.id.navigationIcon);
        // When navigation is hidden for this page, the icon is set INVISIBLE, so it keeps its
        // layout space but gets no click listener.
        if (this.viewModel.showNavigationForChild) {
            if (nav != null) {
                nav.setOnClickListener(view -> {
                    this.onNavigationClick(view);
                });
            }
        } else if (nav != null) {
            nav.setVisibility(View.INVISIBLE);
        }

        Button nextButton = this.getView().findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(v -> {
                this.onNextClick(v);
            });
        }

        // Unlike the lookups above, this has no null check, so genderInput must already be set by
        // onViewCreated.
        this.genderInput.setOnClickListener(view -> {
            this.showGenderDialog(view);
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_child, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.toolbarSeparator = null;
        this.pageTitleView = null;
        this.descriptionView = null;
        this.toolbarTitleView = null;
        this.nameInput = null;
        this.genderInput = null;
    }


    @Override
    public String getFragmentName() {
        // This page gives no name.
        return null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.toolbarSeparator = view.findViewById(R.id.toolbarSeparator);
        this.pageTitleView = view.findViewById(R.id.pageTitle);
        this.descriptionView = view.findViewById(R.id.description);
        this.toolbarTitleView = view.findViewById(R.id.toolbarTitle);
        AppBarLayout appBar = view.findViewById(R.id.appBar);
        if (appBar != null) {
            appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // verticalOffset is 0 when the bar is fully expanded and minus the total
                    // scroll range when fully collapsed. So an offset of -150 with a range of 300
                    // gives p = 0.5.
                    float p = Math.abs((float) verticalOffset / (float) appBarLayout.getTotalScrollRange());
                    // The views may already be cleared by onDestroyView when this callback runs.
                    if (OnboardingChildFragment.this.toolbarSeparator != null) {
                        // The separator and toolbar title fade in as the bar collapses, while the
                        // page title and description fade out. At p = 0.5 all four sit at half
                        // alpha.
                        OnboardingChildFragment.this.toolbarSeparator.setAlpha(p);
                    }

                    if (OnboardingChildFragment.this.pageTitleView != null) {
                        OnboardingChildFragment.this.pageTitleView.setAlpha(1.0F - p);
                    }

                   if (OnboardingChildFragment.this.descriptionView != null) {
                        OnboardingChildFragment.this.descriptionView.setAlpha(1.0F - p);
                    }

                    if (OnboardingChildFragment.this.toolbarTitleView != null) {
                        OnboardingChildFragment.this.toolbarTitleView.setAlpha(p);
                    }

                }
            });
        }

        this.nameInput = view.findViewById(R.id.children_name);
        this.genderInput = view.findViewById(R.id.et_child_gender);
        // Not focusable, so a tap opens the gender dialog instead of the keyboard. The click
        // listener is attached later, in onActivityCreated.
        this.genderInput.setFocusable(false);
        // Passes both the raw loading animation and its drawable form.
        this.showAnimationOrImage(R.raw.loading_icon, R.drawable.loading_icon);
        this.resizeAnimationView();
    }

    private void onNavigationClick(View view) {
        this.viewModel.signalBack();
    }

    private void onNextClick(View view) {
        // The name is read from the field at tap time, and the gender is whatever the dialog last
        // set.
        Child child = Child.getInstance(this.nameInput.getText().toString(), this.gender);
        this.viewModel.setChild(child);
        // setChild runs before onContinue, so the child is stored before the navigation event is
        // emitted.
        this.viewModel.onContinue();
        this.expandAppBar();
    }

    private void showGenderDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.requireActivity());
        builder.setTitle(R.string.gender).setItems(R.array.gender_menu, (dialog, which) -> {
            this.onGenderSelected(dialog, which);
        });
        builder.create();
        builder.show();
    }

    private void onGenderSelected(DialogInterface dialog, int which) {
        // which is the index into R.array.gender_menu: 0 maps to MALE, 1 to FEMALE, and any other
        // index to UNDEFINDED.
        if (which == 0) {
            genderInput.setText(R.string.male);
            gender = Child.GenderType.MALE;
            // The fragment's root view is recolored to match the chosen gender. Each branch does
            // the same.
            setFragmentBackgroundByGender(getView(), gender);
        } else if (which == 1) {
            genderInput.setText(R.string.female);
            gender = Child.GenderType.FEMALE;
            setFragmentBackgroundByGender(getView(), gender);
        } else {
            genderInput.setText(R.string.undefined);
            gender = Child.GenderType.UNDEFINDED;
            setFragmentBackgroundByGender(getView(), gender);
        }
        // The dialog is dismissed only after the field, the gender and the background are updated.
        dialog.dismiss();
    }
}
