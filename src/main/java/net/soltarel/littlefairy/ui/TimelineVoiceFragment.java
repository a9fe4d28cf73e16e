/*
 * Records, plays back and saves a voice note on the current child's timeline, driven by a
 * VoiceNoteViewModel and reporting to a host activity that implements TimelineVoiceListener. For a
 * new note the screen first observes the view model's coin count, and it starts observing
 * recording data only when that count is positive. For an existing note, chosen by a non-zero
 * eventId argument, it observes recording data at once. Each recording emission sets the date,
 * title and duration and switches the controls by the event's status code. Button taps call the
 * view model, a successful save notifies the host with onVoiceNoteSaved then onClose, and leaving
 * the screen other than for a configuration change discards the recording.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.fragments.BaseFragment;
import app.chart.helpers.AppLog;
import app.chart.helpers.ChartUtils;
import app.manager.UIManager;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Event;
import net.soltarel.littlefairy.ui.custom.ClearableEditText;
import net.soltarel.littlefairy.ui.custom.ViewModelFactory;

import viewmodel.VoiceNoteViewModel;

public class TimelineVoiceFragment extends BaseFragment implements ClearableEditText.OnClearListener {
    /**
     * Host callback, set in onAttach and cleared in onDetach, so it is null while the fragment is
     * detached.
     */
    private TimelineVoiceListener listener;
    private Child child = null;

    private String dateFormat = null;

    private LinearLayout voiceNoteBox = null;
    private ClearableEditText dateField = null;
    private TextView titleView = null;
    private TextView timerView = null;
    private TextView messageView = null;
    private TextView voiceNoteNumberView = null;
    private Button recordStartButton = null;
    private Button recordStopButton = null;
    private Button recordPlayButton = null;
    private ImageView recAnimationView = null;
    private Button submitButton = null;
    private Button cancelButton = null;
    private Button rewardedAdsButton = null;

    /**
     * Zero means a new note; a non-zero value from the eventId argument selects the factory-built
     * view model and hides the count box.
     */
    private long eventId = 0;

    /**
     * Pulsing animation started by startRecording; showPlayingState clears it from
     * recAnimationView.
     */
    private Animation animation = null;
    private EqualizerView equalizerView = null;

    private VoiceNoteViewModel viewModel;

    public static TimelineVoiceFragment newInstance() {
        return new TimelineVoiceFragment();
    }

    /**
     * Keeps the current time of day and replaces only the date, so a pick made at 14:30:05 gives
     * the chosen day at 14:30:05.
     */
    private void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Riassembla le parti della data in una java Date
        Calendar c = Calendar.getInstance();
        c = new GregorianCalendar(
                year,
                month,
                dayOfMonth,
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)
        );
        viewModel.updateDate(c.getTime());
    }

    private DatePickerDialog.OnDateSetListener dateSetListener =
            this::onDateSet;

    private void onVoiceNoteSaved(boolean ok) {
        // A failed save keeps the screen and the recording; a host gone since the tap is not told.
        if (!ok || listener == null) {
            return;
        }
        listener.onVoiceNoteSaved();
        listener.onClose();
    }

    private void onSubmitClicked(View v) {
        // The title box text is what gets saved with the note; the result arrives in
        // onVoiceNoteSaved.
        viewModel.saveNote(titleView.getText().toString(), this::onVoiceNoteSaved);
    }

    private void onCancelClicked(View v) {
        listener.onClose();
    }

    private void onDateClicked(View v) {
        Calendar cal = Calendar.getInstance();
        // Seeds the picker with the recording's stored date, parsed from its string form.
        cal.setTime(ChartUtils.parseDate(viewModel.getRecordingData().getValue().date));

        DatePickerDialog dialog = new DatePickerDialog(
                this.getActivity(),
                R.style.MyPickerDialogTheme,
                dateSetListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.show();
    }

    private void onRecordStartClicked(View view) {
        startRecording();
    }

    private void onRecordStopClicked(View view) {
        viewModel.stopRecording();
    }

    private void onRecordPlayClicked(View view) {
        // The bars start before playback is asked for; showPlayingState stops and hides them when
        // that state is shown.
        equalizerView.animateBars();
        viewModel.playRecording();
    }

    private void onRewardedAdsClicked(View view) {
        // While UIManager reports work in progress, the request is refused with a short toast;
        // otherwise the host is asked to handle the reward.
        if (UIManager.getInstance().isInProgress()) {
            Toast.makeText(getContext(), getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
            return;
        }
        listener.onRewardRequested();
    }

    /**
     * Handles each recording emission: an error event closes the screen, and otherwise the fields
     * and controls follow the event while a view exists.
     */
    private void showEvent(Event e) {
        if (e.isError()) {
            listener.onClose();
            return;
        }
        View v = getView();
        if (v == null) {
            return;
        }
        // se l'evento esiste già
        if (eventId != 0) {
            // The count box applies only to new notes, so an existing event hides it.
            LinearLayout box = v.findViewById(R.id.voiceNoteNumberBox);
            box.setVisibility(View.GONE);
        }
        // The prompt for a new note is hidden whenever an event is shown; showVoiceNoteCount shows
        // it again only for a count of zero or less.
        LinearLayout box = v.findViewById(R.id.getNewVoiceNote);
        box.setVisibility(View.GONE);
        showDate(ChartUtils.formatDate(e.date, dateFormat));
        showTextIfEmpty(e.text);
        showDuration(e._duration);

        // Status 0 shows the ready controls, 1 stopped, 2 playing and 3 recording; any other value
        // leaves the controls as they were.
        switch (e._status) {
            case 0:
                showReadyState();
                break;
            case 1:
                showStoppedState();
                break;
            case 2:
                showPlayingState();
                break;
            case 3:
                showRecordingState();
                break;
        }
    }

    /**
     * Reacts to each coin count: a positive count shows the note box and buttons and starts the
     * event observer passed in, while zero or less hides them and shows the new-note prompt. The
     * count is also written into the number view when it is bound.
     */
    private void showVoiceNoteCount(Observer<Event> observer, Integer count) {
        AppLog.debug("TimelineVoiceFragment", "note vocali disponibili: " + count);
        View v = getView();
        if (v == null) {
            return;
        }
        LinearLayout box = v.findViewById(R.id.voiceNote);
        box.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
        box = v.findViewById(R.id.buttonWrapper);
        box.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
        if (count > 0) {
            // attiva la visualizzazione del singolo evento
            viewModel.getRecordingData().observe(getViewLifecycleOwner(), observer);
        } else {
            box = v.findViewById(R.id.getNewVoiceNote);
            box.setVisibility(View.VISIBLE);
        }
        if (voiceNoteNumberView != null) {
            voiceNoteNumberView.setText(String.valueOf(count));
        }
    }

    /**
     * Hides all three record buttons and the timer and shows the equalizer while the microphone is
     * in use.
     */
    private void showRecordingState() {
        messageView.setText(R.string.audio_note_record_listen);
        recordStartButton.setVisibility(View.INVISIBLE);
        recordStopButton.setVisibility(View.INVISIBLE);
        recordPlayButton.setVisibility(View.INVISIBLE);
        timerView.setVisibility(View.INVISIBLE);
        equalizerView.setVisibility(View.VISIBLE);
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
     * Fills the title only while it is empty, so a later emission does not overwrite what the user
     * typed.
     */
    private void showTextIfEmpty(String text) {
        if (titleView == null) {
            return;
        }
        if (titleView.getText().toString().isEmpty()) {
            titleView.setText(text);
        }
    }

    private void showDuration(int duration) {
        if (timerView != null) {
            // Pads to at least two digits: 7 shows as 07 and 125 stays 125.
            timerView.setText(String.format(
                    Locale.getDefault(), "%02d", duration));
        }
    }

    /**
     * Stops both animations; among these controls only play and submit stay visible.
     */
    private void showPlayingState() {
        recAnimationView.clearAnimation();
        recAnimationView.setVisibility(View.INVISIBLE);
        equalizerView.stopBars();
        equalizerView.setVisibility(View.INVISIBLE);

        messageView.setText(R.string.audio_note_record_play);
        recordStartButton.setVisibility(View.INVISIBLE);
        recordStopButton.setVisibility(View.INVISIBLE);
        recordPlayButton.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only the start button is offered, and submit stays hidden until the playing state.
     */
    private void showReadyState() {
        messageView.setText(R.string.audio_note_record_start);
        recordStartButton.setVisibility(View.VISIBLE);
        recordStopButton.setVisibility(View.INVISIBLE);
        recordPlayButton.setVisibility(View.INVISIBLE);
        submitButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows stop, the recording animation and the timer; submit keeps whatever visibility the
     * previous state gave it.
     */
    private void showStoppedState() {
        messageView.setText(R.string.audio_note_record_stop);
        recordStartButton.setVisibility(View.INVISIBLE);
        recordStopButton.setVisibility(View.VISIBLE);
        recAnimationView.setVisibility(View.VISIBLE);
        recordPlayButton.setVisibility(View.INVISIBLE);
        timerView.setVisibility(View.VISIBLE);
    }

    /* OnCreate
     ********************************************************************************/

    public TimelineVoiceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement TimelineVoiceListener, or attaching fails with a
        // ClassCastException that names the host.
        try {
            listener = (TimelineVoiceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTimelineVoiceFragmentListener");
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
        AppLog.verbose("TimelineVoiceFragment", this + " onCreateView " + "[" + getFragmentName() + "]");
        // Inflate the layout for this fragment

        // se ho un bundle con l'evento
        Bundle args = this.getArguments();
        if (args != null) {
            // getLong gives 0 when the key is absent, which keeps the new-note path.
            eventId = args.getLong("eventId");
        }

        // costruisce una risorsa per stringhe e immagini
        Context context = this.getActivity();
        Resources res = context.getResources();

        this.child = UIManager.getInstance().getCurrentChild();

        this.dateFormat = context.getString(R.string.date_format);

        // inizializza il layout grafico
        View parentView = inflater.inflate(R.layout.fragment_timeline_voice, container, false);

        String childName = res.getString(R.string.app_name);
        // Falls back to the app name when there is no child or its name is null or empty.
        if (child != null && child.name != null && !child.name.equals("")) {
            childName = child.name;
        }
        setActionBarTitleAndSubtitle(childName, R.string.audio_note);

        // Crea il view model e carica i dati
        if (eventId != 0) {
            // A non-zero id is passed as a string to ViewModelFactory; zero uses the provider's
            // default factory.
            viewModel = new ViewModelProvider(this, new ViewModelFactory(this.getActivity().getApplication(), String.valueOf(eventId)))
                    .get(VoiceNoteViewModel.class);
        } else {
            viewModel = new ViewModelProvider(this)
                    .get(VoiceNoteViewModel.class);
        }

        Observer<Event> observer = this::showEvent;

        // disegna oggetti particolari a seconda che sia un nuovo evento o un evento esistente
        if (eventId == 0) {
            // The count observer wraps the event observer, so showVoiceNoteCount can start it once
            // a positive count arrives.
            final Observer<Event> singleObserver = observer;
            Observer<Integer> countObserver = c -> showVoiceNoteCount(singleObserver, c);
            viewModel.getCoins().observe(getViewLifecycleOwner(), countObserver);
        } else {
            // An existing note skips the count and observes its recording straight away.
            viewModel.getRecordingData().observe(getViewLifecycleOwner(), observer);
        }

        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, which binds dateField and the record buttons used here;
        // submit, cancel and the rewarded button are looked up here instead.
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        if (v == null) {
            return;
        }
        submitButton = v.findViewById(R.id.btn_event_submit);
        submitButton.setOnClickListener(this::onSubmitClicked);
        cancelButton = v.findViewById(R.id.btn_event_cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);
        dateField.setOnClickListener(this::onDateClicked);

        recordStartButton.setOnClickListener(this::onRecordStartClicked);
        recordStopButton.setOnClickListener(this::onRecordStopClicked);
        recordPlayButton.setOnClickListener(this::onRecordPlayClicked);

        rewardedAdsButton = v.findViewById(R.id.btn_rewarded_ads);
        rewardedAdsButton.setOnClickListener(this::onRewardedAdsClicked);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        dateField = v.findViewById(R.id.et_event_date);
        dateField.setListener(this);
        titleView = v.findViewById(R.id.et_event_title);
        timerView = v.findViewById(R.id.timer);
        messageView = v.findViewById(R.id.message);
        voiceNoteBox = v.findViewById(R.id.voiceNote);
        voiceNoteNumberView = v.findViewById(R.id.voiceNoteNumber);
        recordStartButton = v.findViewById(R.id.recordStart);
        recordStopButton = v.findViewById(R.id.recordStop);
        recordPlayButton = v.findViewById(R.id.recordPlay);

        recAnimationView = v.findViewById(R.id.recAnimation);
        equalizerView = v.findViewById(R.id.equalizer_view);

        // The box background is chosen from the current child and the box_readonly name.
        setBackgroundForChildName(
                voiceNoteBox, child, "box_readonly");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops view references so nothing holds the destroyed view; the show methods that check
        // for null then skip their work.
        dateField = null;
        titleView = null;
        timerView = null;
        messageView = null;
        voiceNoteBox = null;
        voiceNoteNumberView = null;
        recordStartButton = null;
        recordStopButton = null;
        recordPlayButton = null;
        recAnimationView = null;
        equalizerView = null;
        // A configuration change keeps the view model and its recording for the new view; any
        // other teardown discards the recording.
        if (viewModel != null && !requireActivity().isChangingConfigurations()) {
            viewModel.discardRecording();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public String getFragmentName() {
        return "TimelineVoiceFragment";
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
     * Adds no items of its own, so the menu holds only what the host put there.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /* Registrazione
     ********************************************************************************/

    public void startRecording() {
        // Nothing starts while the permission check returns false; the animation and the view
        // model start only after it passes.
        if (!checkAndRequestPermissions(6)) {
            return;
        }
        // Loaded fresh on each start and kept in the field while it runs on recAnimationView.
        animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.rec_anim);
        recAnimationView.startAnimation(animation);
        viewModel.startRecording();
    }

    public void seekTo(int millis) {
        // Forwards the value to the view model's rewardCoins and does nothing before the view
        // model exists.
        if (viewModel != null) {
            viewModel.rewardCoins(millis);
        }
    }

    /**
     * Callbacks to the host: a note was saved, a reward is requested, and the screen should close.
     */
    public interface TimelineVoiceListener {
        void onVoiceNoteSaved();

        void onRewardRequested();

        void onClose();
    }
}
