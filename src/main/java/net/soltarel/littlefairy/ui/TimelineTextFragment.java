/*
 * Edits one text note on the current child's timeline and reports the outcome to its host
 * activity, which must implement TimelineTextListener. When the arguments carry a non-zero
 * eventId, the view model is built through ViewModelFactory with that id; otherwise the default
 * provider creates it. The view model's event LiveData drives the screen: each emission fills the
 * date field and, only while it is still empty, the note text, and an error event closes the
 * screen. Date picks and the save button go back to the view model, and a successful save notifies
 * the host with onTextSaved followed by onClose.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.fragments.BaseFragment;
import app.chart.helpers.AppLog;
import app.chart.helpers.ChartUtils;
import app.manager.UIManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Event;
import net.soltarel.littlefairy.ui.custom.ClearableEditText;
import net.soltarel.littlefairy.ui.custom.ViewModelFactory;

import viewmodel.TimelineTextViewModel;

public class TimelineTextFragment extends BaseFragment implements ClearableEditText.OnClearListener {
    /**
     * Host callback, set in onAttach and cleared in onDetach, so it is null while the fragment is
     * detached.
     */
    private TimelineTextListener listener;
    /**
     * Zero means no existing event was passed; any other value comes from the eventId argument in
     * onCreateView and selects the factory-built view model.
     */
    private long eventId = 0;
    private Child child = null;

    /**
     * Pattern read from the date_format string resource, used to turn the event's stored date into
     * display text.
     */
    private String dateFormat = null;

    private LinearLayout noteBox = null;
    private ClearableEditText dateField = null;
    private EditText textField = null;

    private TimelineTextViewModel viewModel;

    public static TimelineTextFragment newInstance() {
        return new TimelineTextFragment();
    }

    /**
     * Builds the chosen day at midnight local time; month is zero-based as in Calendar, so month 0
     * with dayOfMonth 5 is the fifth of January.
     */
    private void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = new GregorianCalendar(year, month, dayOfMonth);
        viewModel.updateDate(c.getTime());
    }

    private final DatePickerDialog.OnDateSetListener dateSetListener =
            this::onDateSet;

    private void onEventSaved(boolean ok) {
        // A failed save keeps the screen and the text; a host gone since the tap is not told.
        if (!ok || listener == null) {
            return;
        }
        // On success the host always hears onTextSaved before onClose.
        listener.onTextSaved();
        listener.onClose();
    }

    private void onSubmitClicked(View v) {
        // Saves whatever is in the note box right now; the view model reports the outcome through
        // onEventSaved.
        viewModel.saveText(textField.getText().toString(), this::onEventSaved);
    }

    private void onCancelClicked(View v) {
        listener.onClose();
    }

    private void onDateClicked(View v) {
        Calendar cal = Calendar.getInstance();
        // Seeds the picker with the event's stored date, parsed from its string form.
        cal.setTime(ChartUtils.parseDate(viewModel.getEvent().getValue().date));

        DatePickerDialog dialog = new DatePickerDialog(
                requireContext(),
                R.style.MyPickerDialogTheme,
                dateSetListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        // Hides the picker's calendar view, leaving only the date fields.
        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.show();

        // aggiungiamo il focus alla casella della nota
        if (textField != null && textField.getText().toString().isEmpty()) {
            textField.requestFocus();
        }
    }

    /**
     * Handles every event emission: an error event closes the screen, and any other event
     * refreshes the date and, if still empty, the text.
     */
    private void onEventLoaded(Event e) {
        if (e.isError()) {
            listener.onClose();
        } else {
            String d = ChartUtils.formatDate(e.date, dateFormat);
            showDate(d);
            showText(e.text);
        }
    }

    private void showDate(String text) {
        if (dateField == null) {
            return;
        }
        Resources r = this.getResources();
        dateField.setText(text);
        dateField.setClearIconDrawable(
                DialogHelper.getChildDrawable(r, child));
        // The child-specific clear icon shows only when there is a date; an empty string hides it.
        dateField.setClearIconVisible(!text.isEmpty());
    }

    /**
     * Fills the text only while it is empty, so a date change does not overwrite what the user
     * typed.
     */
    private void showText(String text) {
        if (textField == null || !textField.getText().toString().isEmpty()) {
            return;
        }
        textField.setText(text);
    }

    /* OnCreate
     ********************************************************************************/

    public TimelineTextFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host is accepted; any other context fails here, before the cast is
        // tried.
        if (!(context instanceof Activity)) {
            throw new RuntimeException(
                    context + " must implement OnTimelineTextFragmentListener");
        }
        try {
            listener = (TimelineTextListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context + " must implement OnTimelineTextFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // per dire di usare il pannello del menu
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.verbose("TimelineTextFragment", this + " onCreateView " + "[" + getFragmentName() + "]");
        // Inflate the layout for this fragment

        // se ho un bundle con l'evento
        Bundle args = this.getArguments();
        if (args != null) {
            // getLong gives 0 when the key is absent, which keeps the new-note path.
            eventId = args.getLong("eventId");
        }

        // The current child sets the title below and the note box background in onViewCreated.
        child = UIManager.getInstance().getCurrentChild();

        // costruisce una risorsa per stringhe e immagini
        Context context = this.getActivity();
        Resources res = context.getResources();

        this.dateFormat = context.getString(R.string.date_format);

        // inizializza il layout grafico
        View parentView = inflater.inflate(R.layout.fragment_timeline_text, container, false);

        // le proprietà grafiche
        setDefaultBackground(parentView);

        String childName = res.getString(R.string.app_name);
        // Falls back to the app name when there is no child or its name is null or empty.
        if (child != null && child.name != null && !child.name.equals("")) {
            childName = child.name;
        }
        setActionBarTitleAndSubtitle(childName, R.string.text_note);

        // Crea il view model e carica i dati
        if (eventId != 0) {
            // A non-zero id is passed as a string to ViewModelFactory; zero uses the provider's
            // default factory.
            viewModel = new ViewModelProvider(this, new ViewModelFactory(this.getActivity().getApplication(), String.valueOf(eventId)))
                    .get(TimelineTextViewModel.class);
        } else {
            viewModel = new ViewModelProvider(this)
                    .get(TimelineTextViewModel.class);
        }

        Observer<Event> observer = this::onEventLoaded;
        // Tied to the view lifecycle, so the observation ends with the view and is set up again
        // with each new one.
        viewModel.getEvent().observe(getViewLifecycleOwner(), observer);

        return parentView;
    }

    /**
     * Runs after onViewCreated, so dateField is already bound when its click listener is set here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        if (v == null) {
            return;
        }
        v.findViewById(R.id.btn_event_submit).setOnClickListener(this::onSubmitClicked);
        v.findViewById(R.id.btn_event_cancel).setOnClickListener(this::onCancelClicked);
        dateField.setOnClickListener(this::onDateClicked);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        dateField = v.findViewById(R.id.et_event_date);
        dateField.setListener(this);
        noteBox = v.findViewById(R.id.textNote);
        textField = v.findViewById(R.id.et_event_text);
        setBackgroundForChildName(noteBox, child, "box_readonly");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops view references so nothing holds the destroyed view; showDate and showText check
        // these for null.
        noteBox = null;
        dateField = null;
        textField = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public String getFragmentName() {
        return "TimelineTextFragment";
    }

    // impedisce di visualizzare i menu esterni al fragment
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each of these ids must be in the host's menu, because the result of findItem is used
        // without a check.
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

    /**
     * Clearing the date field triggers nothing here; the view model keeps its date.
     */
    @Override
    public void onCleared(ClearableEditText editText) {

    }

    /**
     * Callbacks to the host: a note was saved, and the screen should close.
     */
    public interface TimelineTextListener {
        void onTextSaved();

        void onClose();
    }
}
