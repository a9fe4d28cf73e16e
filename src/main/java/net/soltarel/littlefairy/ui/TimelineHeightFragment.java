/*
 * Creates or edits a height entry for the current child, using a form with date, height and note
 * fields backed by a TimelineHeightViewModel. onCreateView reads eventId from the arguments and
 * picks the view model: a factory-built one keyed by the id for an existing event, or the default
 * one otherwise. It then observes the model's event and fills the fields through showEvent.
 * onViewCreated binds the fields before onActivityCreated wires the buttons. The date picker sends
 * the chosen date to the view model, and Save passes the typed height and note to it, ending in
 * the host's onHeightSaved and onHeightCancelled.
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

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.fragments.BaseFragment;
import app.chart.helpers.AppLog;
import app.chart.helpers.ChartUtils;
import app.manager.UIManager;
import viewmodel.TimelineHeightViewModel;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Event;
import net.soltarel.littlefairy.ui.custom.ClearableEditText;
import net.soltarel.littlefairy.ui.custom.ViewModelFactory;

public class TimelineHeightFragment extends BaseFragment implements ClearableEditText.OnClearListener {

    public interface OnTimelineHeightFragmentListener {
        void onHeightSaved();
        void onHeightCancelled();
    }

    /**
     * 0 means a new entry; any other value is the id of an event to edit, read from the arguments
     * in onCreateView.
     */
    private long eventId = 0;
    /**
     * Read from resources in onCreateView and used by showEvent to render the event date.
     */
    private String dateFormat = null;

    private LinearLayout noteBox = null;
    private ClearableEditText dateField = null;
    private ClearableEditText heightField = null;
    private EditText textField = null;
    private Child child = null;
    /**
     * Created once in the constructor, so every picker opened from onDateFieldClicked reports to
     * onDateSet.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Set in onAttach and cleared in onDetach; onCancelClicked and showEvent call it without a
     * null check, while handleHeightSubmit checks it.
     */
    private OnTimelineHeightFragmentListener listener;
    private TimelineHeightViewModel viewModel;

    public TimelineHeightFragment() {
        dateSetListener = (view, year, month, day) -> onDateSet(view, year, month, day);
    }

    public static TimelineHeightFragment newInstance() {
        return new TimelineHeightFragment();
    }

    // Editing an event when eventId is not 0
    public static TimelineHeightFragment newInstanceForEvent(long eventId) {
        // Store the event ID
        Bundle arguments = new Bundle();
        // Read back under the same key in onCreateView. Passing 0 gives the same result as newInstance.
        arguments.putLong("eventId", eventId);
        TimelineHeightFragment fragment = new TimelineHeightFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * DatePicker months are zero-based, like GregorianCalendar's, so they pass straight through:
     * picking 5 March gives month 2 and a calendar set to midnight on 5 March.
     */
    private void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        viewModel.updateDate(calendar.getTime());
    }

    private void handleHeightSubmit(boolean aSuccess) {
        // A failed save keeps the screen and what was typed; a host gone since the tap is not told.
        // onHeightCancelled closes the screen after a save.
        if (!aSuccess || listener == null) return;
        listener.onHeightSaved();
        listener.onHeightCancelled();
    }

    /**
     * The raw field strings go to the view model unparsed; its callback decides, through
     * handleHeightSubmit, whether the screen closes.
     */
    private void onSubmitClicked(View v) {
        viewModel.updateText(heightField.getText().toString(), textField.getText().toString(),
                (boolean val) -> { this.handleHeightSubmit(val); });
    }

    private void onCancelClicked(View v) {
        listener.onHeightCancelled();
    }

    private void onDateFieldClicked(View v) {
        // Show the date picker dialog
        Calendar cal = Calendar.getInstance();
        // Seeds the picker with the view model's current event date, so the event's value must
        // already be loaded when the field is tapped.
        cal.setTime(ChartUtils.parseDate(viewModel.getEvent().getValue().date));
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), R.style.MyPickerDialogTheme, dateSetListener,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        DatePicker picker = dialog.getDatePicker();
        // Hides the calendar view of the picker's layout.
        picker.setCalendarViewShown(false);
        dialog.show();
        // Change the focus to other control
        if (textField != null && textField.getText().toString().isEmpty()) {
            textField.requestFocus();
        }
    }

    /**
     * Relies on dateField having been set by onViewCreated before this runs; returns early when
     * getView() is null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view == null) return;

        Button saveButton = view.findViewById(R.id.btn_event_submit);
        saveButton.setOnClickListener( v -> onSubmitClicked(v));
        Button cancelButton = view.findViewById(R.id.btn_event_cancel);
        cancelButton.setOnClickListener( v -> onCancelClicked(v));
        dateField.setOnClickListener( v -> onDateFieldClicked(v));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an activity is refused first; an activity that lacks the interface
        // fails the cast, and that failure is rethrown with a message naming the interface.
        if (!(context instanceof Activity))
            throw new RuntimeException(context + " must implement OnTimelineHeightFragmentListener");
        try {
            listener = (OnTimelineHeightFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnTimelineHeightFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.verbose("TimelineHeightFragment", this + " onCreateView [" + getFragmentName() + "]");
        Bundle arguments = getArguments();
        if (arguments != null) {
            eventId = arguments.getLong("eventId");
        }
        UIManager manager = UIManager.getInstance();
        child = manager.getCurrentChild();

        Context context = getActivity();
        Resources resources = context.getResources();
        dateFormat = context.getString(R.string.date_format);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timeline_height, container, false);
        setDefaultBackground(view);
        String childName = resources.getString(R.string.app_name);
        // Falls back to the app name when there is no child or the child's name is null or empty.
        if (child != null && child.name != null && !child.name.equals("")) {
            childName = child.name;
        }
        setActionBarTitleAndSubtitle(childName, R.string.height_note);
        // With a nonzero id, the factory hands the id to the view model as a string; with 0, the
        // default provider creates it.
        if (eventId != 0) {
            viewModel = new ViewModelProvider(this, new ViewModelFactory(getActivity().getApplication(), String.valueOf(eventId))).get(TimelineHeightViewModel.class);
        } else {
            viewModel = new ViewModelProvider(this).get(TimelineHeightViewModel.class);
        }
        Observer<Event> eventObserver = new Observer<Event>() {
            @Override
            public void onChanged(Event event) {
                showEvent(event);
            }
        };
        viewModel.getEvent().observe(getViewLifecycleOwner(), eventObserver);
        return view;
    }

    private void showEvent(Event event) {
        // An event flagged as an error closes the form through onHeightCancelled without touching
        // the fields.
        if (event.isError()) {
            // Cancel the edit
            listener.onHeightCancelled();
            return;
        }
        // Set the date
        String date = ChartUtils.formatDate(event.date, dateFormat);
        setDateText(date);
        // Set the height
        String text = event.text;
        // Empty stored text shows the child's current height as the starting value, none without a
        // child. Only empty fields are filled, so a date change keeps what the user typed.
        String height = (text == null || text.isEmpty()) ? (child == null ? null : String.valueOf(child.height)) : text;
        setHeightText(height);
        // Set the text note
        setTextNote(event.extra1);
    }

    private void setDateText(String date) {
        // Returns when the view has been destroyed. Unlike the height and note setters, it
        // overwrites the field each time, so the field follows each new event date.
        if (dateField == null) return;
        Resources res = getResources();
        dateField.setText(date);
        dateField.setClearIconDrawable(DialogHelper.getChildDrawable(res, child));
        // The clear icon shows only when the formatted date is not empty.
        dateField.setClearIconVisible(!date.isEmpty());
    }

    private void setTextNote(String text) {
        if (textField == null || !textField.getText().toString().isEmpty()) return;
        textField.setText(text);
    }

    private void setHeightText(String height) {
        // A null height, which occurs when there is no stored text and no child, leaves the field
        // as it is.
        if (height == null || !heightField.getText().toString().isEmpty()) return;
        Resources res = getResources();
        heightField.setText(height);
        heightField.setClearIconDrawable(DialogHelper.getChildDrawable(res, child));
        heightField.setClearIconVisible(!height.isEmpty());
    }

    @Override
    public void onDestroyView() {
        // Drops the view references so the fragment does not hold the destroyed view; setDateText
        // and setTextNote then return early.
        super.onDestroyView();
        noteBox = null;
        dateField = null;
        heightField = null;
        textField = null;
    }

    @Override
    public void onDetach() {
        // Disconnect listener
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides nine items; as on the timeline screen, each id must exist in the menu because
        // findItem is used without a null check.
        super.onPrepareOptionsMenu(menu);
        // Hide many options in the menu
        menu.findItem(R.id.action_person).setVisible(false);
        menu.findItem(R.id.action_animations).setVisible(false);
        // Hide the timeline
        menu.findItem(R.id.action_timeline).setVisible(false);
        // Hide list
        menu.findItem(R.id.action_list_dentists).setVisible(false);
        // Hide account
        menu.findItem(R.id.action_account).setVisible(false);
        // Hide add person
        menu.findItem(R.id.action_add_person).setVisible(false);
        // Hide privacy option
        menu.findItem(R.id.action_privacy_policy).setVisible(false);
        // Hide store option
        menu.findItem(R.id.action_store).setVisible(false);
        // Hide settings option
        menu.findItem(R.id.action_settings).setVisible(false);
    }

    @Override
    public String getFragmentName() {
        return "TimelineHeightFragment";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binds the fields and styles the note box with the child read in onCreateView, which runs
        // before this method.
        super.onViewCreated(view, savedInstanceState);
        // Set elements
        noteBox = view.findViewById(R.id.boxNote);
        dateField = view.findViewById(R.id.et_event_date);
        // onCleared is empty, so the fragment takes no action when the date field is cleared.
        dateField.setListener(this);
        heightField = view.findViewById(R.id.et_event_height);
        textField = view.findViewById(R.id.et_event_text);
        // Style the text box
        setBackgroundForChildName(noteBox, child, "box_readonly");
    }

    @Override
    public void onCleared(ClearableEditText editText) {}
}
