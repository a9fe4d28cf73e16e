/*
 * Onboarding page that collects a child's birth date through a date picker, stores it in ISO form
 * on the shared view model's child, publishes that child to UIManager and moves onboarding
 * forward. View references and date formats are set in onViewCreated, click listeners are wired in
 * onActivityCreated (which runs after it), and the references are dropped in onDestroyView. As the
 * app bar scrolls, the page title and description fade out while the toolbar title and separator
 * fade in.
 */
package onboarding;

import app.manager.UIManager;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.chart.helpers.ChartUtils;
import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.ui.custom.ClearableEditText;
import net.soltarel.littlefairy.ui.DialogHelper;

public class ChildBirthdateFragment extends BaseAnimationFragment {

    private OnboardingViewModel viewModel;
    private ClearableEditText birthdateEditText = null;
    private String dateFormat = null;
    private String shortDateFormat = null;

    /**
     * Bound once per instance; the picker dialog calls it with the chosen date.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = this::onDateSet;

    private View toolbarSeparator;
    private TextView pageTitleView;
    private TextView descriptionView;
    private TextView toolbarTitleView;

    @Override
    public String getFragmentName() {
        return null;
    }

    private void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // month arrives zero-based from DatePicker, which is what GregorianCalendar expects, so no
        // adjustment is needed.
        final GregorianCalendar calendar = new GregorianCalendar(year, month, dayOfMonth);
        // Relies on dateFormat having been loaded in onViewCreated; the field then shows the date
        // in the display format.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        String dob = simpleDateFormat.format(calendar.getTime());
        birthdateEditText.setText(dob);
    }

    private void onBackClicked(View v) {
        viewModel.signalBack();
    }

    private void onNextClicked(View v) {
        String birthDate = "";
        if (birthdateEditText != null) {
            birthDate = birthdateEditText.getText().toString();
            // An empty field gets an error marker with an empty message, and the app bar collapses
            // so the field is in view; the page does not advance.
            if (birthDate.isEmpty()) {
                birthdateEditText.setError("");
                AppBarLayout appBarLayout = getView().findViewById(R.id.appBar);
                if (appBarLayout != null)
                    appBarLayout.setExpanded(false);
                return;
            }
        }

        final Child child = viewModel.getChild();
        // Converts the display-format text back to an ISO date before storing it on the view
        // model's child.
        child.birthDate = ChartUtils.toIsoDate(birthDate, dateFormat);
        UIManager.getInstance().hasVoiceNotes = true;
        // The child is placed on the UIManager singleton before onContinue is signalled.
        UIManager.getInstance().selectedChild = child;
        viewModel.onContinue();
        // Hides the keyboard and re-expands the app bar after moving on.
        expandAppBar();
    }

    private void showDatePicker(View view) {
        // The picker opens on today's date, not on any date already in the field.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(requireActivity(), R.style.MyPickerDialogTheme,
                dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.show();
        // Opening the picker clears any error left by a failed Next press.
        if (birthdateEditText != null)
            birthdateEditText.setError(null);
    }

    public static ChildBirthdateFragment newInstance() {
        return new ChildBirthdateFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so this fragment shares the view model instance with other
        // fragments of the same activity.
        viewModel = new ViewModelProvider(requireActivity()).get(OnboardingViewModel.class);

        ImageView navigationIcon = getView().findViewById(R.id.navigationIcon);
        // A back action is wired only when showNavigationForBirthdate is set. Otherwise the icon is
        // INVISIBLE, so it still keeps its space in the layout.
        if (viewModel.showNavigationForBirthdate) {
            if (navigationIcon != null) {
                navigationIcon.setOnClickListener(this::onBackClicked);
            }
        } else {
            if (navigationIcon != null) {
                navigationIcon.setVisibility(View.INVISIBLE);
            }
        }

        Button next = getView().findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this::onNextClicked);
        }

        // birthdateEditText was assigned in onViewCreated, which runs before this method.
        birthdateEditText.setOnClickListener(this::showDatePicker);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_child_birthdate, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the references after the view is destroyed; the offset listener checks each for
        // null before use.
        toolbarSeparator = null;
        pageTitleView = null;
        descriptionView = null;
        toolbarTitleView = null;
        birthdateEditText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded here because onDateSet and onNextClicked both parse or format with dateFormat.
        dateFormat = getString(R.string.date_format);
        shortDateFormat = getString(R.string.date_format_short);


        toolbarSeparator = view.findViewById(R.id.toolbarSeparator);
        pageTitleView = view.findViewById(R.id.pageTitle);
        descriptionView = view.findViewById(R.id.description);
        toolbarTitleView = view.findViewById(R.id.toolbarTitle);
        AppBarLayout appBarLayout = view.findViewById(R.id.appBar);
        if (appBarLayout != null)
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // scale runs from 0 when the bar is fully expanded to 1 when it is fully
                    // collapsed. An offset of -150 with a scroll range of 300 gives 0.5, so the
                    // title and toolbar title each sit at half alpha.
                    float scale = Math.abs((float) verticalOffset / (float) appBarLayout.getTotalScrollRange());

                    if (toolbarSeparator != null)
                        toolbarSeparator.setAlpha(scale);
                    if (pageTitleView != null)
                        pageTitleView.setAlpha(1 - scale);
                    if (descriptionView != null)
                        descriptionView.setAlpha(1 - scale);
                    if (toolbarTitleView != null)
                        toolbarTitleView.setAlpha(scale);
                }
            });

        birthdateEditText = view.findViewById(R.id.et_children_birthdate);
        // The field's clear icon uses the child drawable from DialogHelper.
        birthdateEditText.setClearIconDrawable(DialogHelper.getChildDrawable(getResources(), null));

        // Plays the calendar animation on devices with enough memory, or shows the matching
        // drawable, then makes the view square.
        showAnimationOrImage(R.raw.calendar_booking, R.drawable.calendar_booking);
        resizeAnimationView();
    }
}
