/*
 * Shows a form for one weight event with date, weight and note fields: a new event when no id
 * argument is given, or a stored one when an id is passed. onCreateView picks the view model,
 * keyed by the event id when that id is nonzero, and observes its event. Each emitted event is
 * copied into the fields by bindEvent. onViewCreated finds the fields and onActivityCreated wires
 * the buttons and date field, so both must run before clicks work. The date picker feeds
 * updateDate, and Submit hands the typed text to updateText, whose result decides whether the host
 * activity, held between attach and detach, is told to close.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProvider;

import app.fragments.BaseFragment;

import app.manager.UIManager;

import viewmodel.TimelineWeightViewModel;

import app.chart.helpers.AppLog;
import app.chart.helpers.ChartUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Event;
import net.soltarel.littlefairy.ui.custom.ClearableEditText;
import net.soltarel.littlefairy.ui.custom.ViewModelFactory;

public class TimelineWeightFragment extends BaseFragment implements ClearableEditText.OnClearListener {

    /**
     * Zero stands for a new event; a nonzero value read from the arguments selects the view model
     * built for that id.
     */
    private long eventId  					= 0L;
    /**
     * Read from resources in onCreateView, before any event can be bound, and used to format the
     * event date.
     */
    private String dateFormat 				= null;


    private LinearLayout noteBox				= null;

    private ClearableEditText dateField 		= null;
    private ClearableEditText weightField 		= null;
    private EditText noteField 				= null;

    /**
     * Captured once in onCreateView and may be null, in which case the weight is not prefilled and
     * the title stays the app name.
     */
    private Child child 					= null;

    private OnTimelineWeightFragmentListener listener = null;

    private TimelineWeightViewModel viewModel;

    /**
     * Without arguments eventId stays 0, so the default view model is used.
     */
    public static TimelineWeightFragment newInstance() {
        return new TimelineWeightFragment();
    }

    /**
     * The id is read back under the same "eventId" key in onCreateView; passing 0 behaves like
     * newInstance.
     */
    public static TimelineWeightFragment newInstanceForEvent(long eventId) {
        Bundle args = new Bundle();
        args.putLong("eventId", eventId);

        TimelineWeightFragment fragment = new TimelineWeightFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * DatePicker months are zero-based, like GregorianCalendar's, so they pass through unchanged:
     * the third month arrives as 2 and builds a March date at local midnight.
     */
    private void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = new GregorianCalendar(year, month, day);
        Date date = c.getTime();
        viewModel.updateDate(date);
    }

    /**
     * One listener instance serves every dialog opened by showDatePicker.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, day) -> TimelineWeightFragment.this.onDateSet(view, year, month, day);

    /**
     * Both callbacks run only after a successful save: a failed one keeps the screen and what was
     * typed, and a host gone since the tap is not told.
     */
    private void onSaveFinished(boolean changed) {
        if (!changed || listener == null) {
            return;
        }
        listener.onWeightSaved();
        listener.onCloseRequested();
    }

    /**
     * Both fields are read at tap time, so the weight and note are sent as the user left them.
     */
    private void onSubmitClicked(View view) {
        viewModel.updateText(weightField.getText().toString(), noteField.getText().toString(), saved -> onSaveFinished(saved));
    }

    /**
     * Leaves without saving anything.
     */
    private void onCancelClicked(View view) {
        listener.onCloseRequested();
    }

    /**
     * The picker opens on the event's stored date, so the view model must already hold a loaded
     * event. The calendar view is hidden so only the spinners show. Afterwards an empty note field
     * takes focus.
     */
    private void showDatePicker(View v) {
        final Calendar calendar = Calendar.getInstance();
        Date date = ChartUtils.parseDate(viewModel.getEvent().getValue().date);

        calendar.setTime(date);
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), R.style.MyPickerDialogTheme, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        datePickerDialog.show();
        if (noteField != null && noteField.getText().toString().isEmpty()) {
            noteField.requestFocus();
        }
    }


    /**
     * Runs for every value the event LiveData emits, which can happen more than once while the
     * view lives.
     */
    private void bindEvent(Event event) {
        if (event.isError()) { // failed to load note
            listener.onCloseRequested();
            return;
        }

        setDateText(ChartUtils.formatDate(event.date, dateFormat));
        String text = event.text;
        // An event with no weight text is prefilled with the current child's weight, if any.
        if (text == null || text.isEmpty()) {
            text = child == null ? null : String.valueOf(child.weight);
        }
        // Only empty fields are filled, so a date change keeps what the user typed.
        setWeightText(text);
        setNoteText(event.extra1);
    }

    /**
     * Returns early once the view is destroyed; the clear icon uses the child's drawable and shows
     * only when the date text is not empty.
     */
    private void setDateText(String date) {
        if (dateField == null) {
            return;
        }
        Resources resources = getResources();
        dateField.setText(date);
        dateField.setClearIconDrawable(DialogHelper.getChildDrawable(resources, child));
        dateField.setClearIconVisible(!date.isEmpty());
    }

    /**
     * Leaves a non-empty note untouched and does nothing after onDestroyView.
     */
    private void setNoteText(String text) {
        if (noteField == null || !noteField.getText().toString().isEmpty()) {
            return;
        }
        noteField.setText(text);
    }

    /**
     * A null text leaves the field as it is, for example when there is no stored weight and no
     * current child.
     */
    private void setWeightText(String text) {
        if (text == null || !weightField.getText().toString().isEmpty()) {
            return;
        }
        Resources resources = getResources();

        weightField.setText(text);
        weightField.setClearIconDrawable(DialogHelper.getChildDrawable(resources, child));
        weightField.setClearIconVisible(!text.isEmpty());
    }

    // ************ LIFE CYCLE ************
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so dateField is already set when its click listener is
        // attached here.
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        if (view == null) {
            return;
        }
        Button submit = view.findViewById(R.id.btn_event_submit);
        submit.setOnClickListener(v -> onSubmitClicked(v));

        Button cancel = view.findViewById(R.id.btn_event_cancel);
        cancel.setOnClickListener(v -> onCancelClicked(v));

        dateField.setOnClickListener(v -> showDatePicker(v));
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (!(activity instanceof Activity)) {
            throw new RuntimeException(activity + " must implement OnTimelineWeightFragmentListener");
        } else {
            try {
                listener = (OnTimelineWeightFragmentListener)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnTimelineWeightFragmentListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onPrepareOptionsMenu would not run for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.verbose("TimelineWeightFragment", this + " onCreateView [" + getFragmentName() + "]");

        Bundle args = getArguments();
        if (args != null) {
            eventId = args.getLong("eventId");
        }

        UIManager app = UIManager.getInstance();
        child = app.getCurrentChild();
        Context ctx = getActivity();
        Resources res = ctx.getResources();
        dateFormat = ctx.getString(R.string.date_format);

        View v = inflater.inflate(R.layout.fragment_timeline_weight, container, false);
        setDefaultBackground(v);

        // The title is the child's name when set and non-empty, otherwise the app name; the
        // subtitle is always the weight note string.
        String title = res.getString(R.string.app_name);
        if (child != null) {
            if (child.name != null && !child.name.equals("")) { // preferred child custom name
                title = child.name;
            }
        }
        setActionBarTitleAndSubtitle(title, R.string.weight_note);

        // A nonzero id reaches the factory as a string, for example 42 becomes "42". Both
        // providers are scoped to this fragment, so the view model outlives a view rebuild.
        if (eventId != 0) {
            ViewModelFactory factory = new ViewModelFactory(getActivity().getApplication(), String.valueOf(eventId));
            viewModel = new ViewModelProvider(this, factory).get(TimelineWeightViewModel.class);
        } else {
            viewModel = new ViewModelProvider(this).get(TimelineWeightViewModel.class);
        }

        // Tied to the view's lifecycle, so the observer is dropped in onDestroyView and added
        // again with each new view.
        viewModel.getEvent().observe(getViewLifecycleOwner(), event -> bindEvent(event));


        return v;
    }

    @Override
    public void onDestroyView() {
        // Nulling the views makes setDateText and setNoteText skip their work once the view is
        // gone.
        super.onDestroyView();
        noteBox				= null;
        dateField			= null;
        weightField         = null;
        noteField			= null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach a finished save no longer reaches the host, because onSaveFinished checks
        // for null.
        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_person).setVisible(false);
        menu.findItem(R.id.action_animations).setVisible(false);
        menu.findItem(R.id.action_timeline).setVisible(false);
        menu.findItem(R.id.action_list_dentists).setVisible(false);
        menu.findItem(R.id.action_account).setVisible(false);
        menu.findItem(R.id.action_add_person).setVisible(false);
        menu.findItem(R.id.action_privacy_policy).setVisible(false);
        menu.findItem(R.id.action_store).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,  savedInstanceState);
        noteBox = view.findViewById(R.id.boxNote);
        dateField = view.findViewById(R.id.et_event_date);
        // Registers this fragment's onCleared callback on the date field.
        dateField.setListener(this);
        weightField = view.findViewById(R.id.et_event_weight);
        noteField = view.findViewById(R.id.et_event_text);
        setBackgroundForChildName(noteBox, child, "box_readonly");
    }

    @Override
    public String getFragmentName() {
        return "TimelineWeightFragment";
    }

    @Override
    public void onCleared(ClearableEditText editText) {}

    /**
     * After a successful save the host gets onWeightSaved and then onCloseRequested; cancel and a
     * failed load send only onCloseRequested.
     */
    public interface OnTimelineWeightFragmentListener {
        void onWeightSaved();
        void onCloseRequested();
    }
}
