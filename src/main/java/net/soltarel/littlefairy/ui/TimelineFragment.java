/*
 * Shows the current child's timeline events in a list and routes taps, adds, edits and deletes to
 * the host activity through OnTimelineFragmentListener. onCreateView builds an EventListAdapter
 * that starts empty and a LoadingListViewModel. The view model's list and loading LiveData drive
 * the adapter, the empty-list text and the progress view. A row tap looks up the event by position
 * in the view model's current list, then either calls the host or opens a detail dialog that calls
 * back into this fragment's edit and delete handlers. Deletes pass through a confirmation dialog
 * and SyncManager; a successful delete refreshes the view model and notifies the host through
 * onEventsChanged.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.adapters.EventListAdapter;
import app.dialog.detail.TimelineHeightDetailDialog;
import app.dialog.detail.TimelineTextDetailDialog;
import app.dialog.detail.TimelineVoiceDetailDialog;
import app.dialog.detail.TimelineWeightDetailDialog;
import app.fragments.BackgroundUtils;
import app.fragments.BaseFragment;
import app.chart.helpers.AppLog;
import app.manager.UIManager;
import app.fairy.db.StatusCallback;
import app.fairy.db.SyncManager;
import viewmodel.LoadingListViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Event;
import net.soltarel.littlefairy.ui.custom.RecyclerItemClickListener;

public class TimelineFragment extends BaseFragment implements EventListAdapter.ItemActionListener, TimelineVoiceDetailDialog.VoiceActionListener, TimelineTextDetailDialog.TextActionListener, TimelineWeightDetailDialog.WeightActionListener, TimelineHeightDetailDialog.HeightActionListener {

    /**
     * The host activity must implement this; onAttach throws ClassCastException otherwise.
     */
    public interface OnTimelineFragmentListener {
        void onEventsChanged();
        void onAddHeight(long aChildId);
        void onAddWeight(long aChildId);
        void onAddAudioNote(long aChildId);
        void onAddTextNote(long aChildId);
        void onOpenChild(Child aChild);
        void onAddWithoutPermission();
        void onEditTextNote(long aEventId);
        void onEditEventDate(long aEventId, String date);
        void onEditHeight(long aEventId);
        void onEditWeight(long aEventId);
        void onEditVoiceNote(long aEventId);
        void onOpenTooth(long aEventId);
    }

    private static final String LOG_TAG = "TimelineFragment";
    private RecyclerView recyclerView = null;
    /**
     * Declared as the raw RecyclerView.Adapter but only ever created as an EventListAdapter in
     * onCreateView; the list observer casts it back to hand over new events.
     */
    private RecyclerView.Adapter adapter = null;
    private View progressView = null;

    /**
     * Scoped to this fragment through ViewModelProvider(this) in onCreateView and null before
     * that, which is why clearViewModel checks it.
     */
    private LoadingListViewModel viewModel;

    /**
     * Set in onAttach and cleared in onDetach. The edit handlers and delete completions check it
     * for null; the add menu and row taps call it directly.
     */
    private OnTimelineFragmentListener listener;
    public TimelineFragment() {}

    public static TimelineFragment newInstance() {
        return new TimelineFragment();
    }

    /**
     * Shows either the list or the progress view, never both. Both fields are assigned in onCreateView, so
     * this must not run before onCreateView.
     */
    private void setProgressVisible(boolean aVisible) {
        recyclerView.setVisibility(aVisible ? View.GONE : View.VISIBLE);
        progressView.setVisibility(aVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The add button is wired only for a child whose isMine() is true; for any other child it is
     * hidden, so no events can be added. With no current child, or when getView() yields null, the
     * method returns early and leaves the button as it is.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIManager manager = UIManager.getInstance();
        Child currentChild = manager.getCurrentChild();
        if (currentChild == null) {
            AppLog.warn(LOG_TAG, "null child in onActivityCreated");
            return;
        }
        // Handle the FAB to add new event
        View view = getView();
        if (view == null) return;
        FloatingActionButton fab = view.findViewById(R.id.fab);
        if (currentChild.isMine()) {
            fab.setOnClickListener(v -> {
                // Show menu to select type of event
                showAddEventMenu(v);
            });
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the entries of R.array.events_menu and hands the chosen index to onAddEventChoice, so
     * the array's order must match the 0 to 3 branches there.
     */
    private void showAddEventMenu(View anchor) {
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(res.getString(R.string.add_event));
        builder.setItems(R.array.events_menu, (dialog, which) -> onAddEventChoice(dialog, which));
        builder.show();
    }

    /**
     * Maps the chosen index to a host call for the current child: 0 is a text note, 1 a voice
     * note, 2 height and 3 weight, and any other index does nothing. For example, picking the
     * second entry (which == 1) while hasVoiceNotes() is false calls onAddWithoutPermission
     * instead of onAddAudioNote.
     */
    private void onAddEventChoice(DialogInterface dialog, int which) {
        UIManager manager = UIManager.getInstance();
        long currentChildId = manager.getCurrentChildId();
        if (which == 0) {
            listener.onAddTextNote(currentChildId);
        } else if (which == 1) {
            if (!manager.hasVoiceNotes()) {
                listener.onAddWithoutPermission();
                return;
            }
            listener.onAddAudioNote(currentChildId);
        } else if (which == 2) {
            listener.onAddHeight(currentChildId);
        } else if (which == 3) {
            listener.onAddWeight(currentChildId);
        }
    }

    /**
     * Looks up the tapped row by position in the view model's current list value, so the adapter
     * must show that same list in the same order. A null entry maps to TYPE_UNDEFINED, which
     * matches no case and does nothing. Picture and free-text events react only for a child whose
     * isMine() is true; birth, tooth, voice, height and weight taps act for any child.
     */
    private void onEventItemClick(Child aChild, View view, int position) {
        Event event = viewModel.getList().getValue().get(position);
        int eventType = event == null ? Event.TYPE_UNDEFINED : event.type;
        switch (eventType) {
            case Event.TYPE_BORN:
                listener.onOpenChild(aChild);
                break;
            case Event.TYPE_PICTURE: {
                if (aChild.isMine()) {
                    // A picture tap asks the host to edit only the date, passing the stored date
                    // string unchanged.
                    listener.onEditEventDate(event.id, event.date);
                }
                break;
            }
            case Event.TYPE_COME_IN:
            case Event.TYPE_FALL_OUT: {
                // Both tooth event types open the same tooth screen, keyed by the event id.
                listener.onOpenTooth(event.id);
                break;
            }
            case Event.TYPE_FREE_TEXT: {
                // Text note entry
                if (aChild.isMine()) {
                    TimelineTextDetailDialog.show(getActivity(), event, this);
                }
                break;
            }
            case Event.TYPE_VOICE:
                // Audio note
                TimelineVoiceDetailDialog.show(getActivity(), event, this);
                break;
            case Event.TYPE_LENGTH: {
                TimelineHeightDetailDialog.show(getActivity(), event, this);
                break;
            }
            case Event.TYPE_WEIGHT: {
                TimelineWeightDetailDialog.show(getActivity(), event, this);
            }
        }
    }

    /**
     * Fails fast unless the activity implements OnTimelineFragmentListener, so listener is
     * non-null from here until onDetach clears it.
     */
    @Override
    public void onAttach(Activity activity) {
        AppLog.debug(LOG_TAG, "onAttach");
        super.onAttach(activity);
        if (activity instanceof OnTimelineFragmentListener) {
            listener = (OnTimelineFragmentListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTimelineFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notify that the fragment has a menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the shared timeline menu; onPrepareOptionsMenu then hides the items this screen
        // does not use.
        inflater.inflate(R.menu.timeline, menu);
    }

    /**
     * The adapter starts empty; the list observer below fills it. child is read here again and may
     * be null, because only onActivityCreated checks it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.verbose(LOG_TAG, this + " onCreateView [" + getFragmentName() + "]");
        UIManager manager = UIManager.getInstance();
        Child child = manager.getCurrentChild();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_timeline, container, false);
        setActionBarTitleAndSubtitle(manager.getChildName(child, true), R.string.title_timeline);
        setDefaultBackground(view);
        FloatingActionButton fab = view.findViewById(R.id.fab);
        styleAddButton(getResources(), fab, child);
        final Context context = view.getContext();
        progressView = view.findViewById(R.id.progress);
        // The same rotating drawable serves both the determinate and the indeterminate mode, so
        // the spinner looks the same whichever mode the bar is in.
        ProgressBar progressBar = progressView.findViewById(R.id.loading_progress);
        progressBar.setProgressDrawable(BackgroundUtils.getDrawableCompat(getResources(), R.drawable.progressbar_rotate));
        progressBar.setIndeterminateDrawable(BackgroundUtils.getDrawableCompat(getResources(), R.drawable.progressbar_rotate));

        // Create adapter
        ArrayList<Event> emptyList = new ArrayList<Event>();
        // Passing this fragment as the ItemActionListener lets the adapter call back into it.
        adapter = new EventListAdapter(getActivity().getApplicationContext(), child, emptyList, this);
        recyclerView = view.findViewById(R.id.list);
        // improve performance
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The click listener captures the child read above, so row taps use the child that was
        // current when the view was created, even if UIManager's current child changes later.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, (view1, position) -> onEventItemClick(child, view1, position)));

        viewModel = new ViewModelProvider(this).get(LoadingListViewModel.class);
        Observer<List<Event>> eventListObserver = new Observer<List<Event>>() {
            @Override
            public void onChanged(List<Event> events) {
                View view = getView();
                if (view == null) {
                    return;
                }
                // A null or empty list counts as having no events: an empty list shows the
                // noEvents text and hides the list.
                boolean visible = events != null && events.size() > 0;
                TextView noEvents = view.findViewById(R.id.noEvents);
                if (noEvents != null) {
                    noEvents.setText(R.string.event_list_none);
                    noEvents.setVisibility(visible ? View.GONE : View.VISIBLE);
                }
                // The list is looked up again from getView() rather than through the field, so the
                // observer works on the view that is attached now.
                RecyclerView recyclerView = view.findViewById(R.id.list);
                recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
                // Update the adapter list
                ((EventListAdapter) adapter).setEvents(events);
            }
        };
        // Both observers are bound to the view's lifecycle owner, so they stop when the view is
        // destroyed and are registered anew with each new view.
        viewModel.getList().observe(getViewLifecycleOwner(), eventListObserver);
        // This observer and the list observer both set the list's visibility, so whichever of the
        // two fires last decides whether the list is shown.
        viewModel.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean> () {
            @Override
            public void onChanged(Boolean loading) {
                setProgressVisible(loading);
            }
        });
        return view;
    }

    /**
     * Does nothing until onCreateView has created the view model; otherwise asks it to refresh the list.
     */
    public void clearViewModel()
    {
        if (viewModel != null) viewModel.refresh();
    }

    @Override
    public void onDetach() {
        // Disconnect listener
        super.onDetach();
        listener = null;
    }

    /**
     * Every id below must exist in the menu, because findItem's result is used without a null
     * check; this screen hides ten items, including the capture-screen action that the height
     * screen leaves alone.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        AppLog.debug(LOG_TAG, "onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
        // Hide person
        menu.findItem(R.id.action_person).setVisible(false);
        // Hide animations
        menu.findItem(R.id.action_animations).setVisible(false);
        // Hide the timeline
        menu.findItem(R.id.action_timeline).setVisible(false);
        menu.findItem(R.id.action_account).setVisible(false);
        menu.findItem(R.id.action_list_dentists).setVisible(false);
        menu.findItem(R.id.action_add_person).setVisible(false);
        menu.findItem(R.id.action_capture_screen).setVisible(false);
        // Hide privacy option
        menu.findItem(R.id.action_privacy_policy).setVisible(false);
        // Hide store option
        menu.findItem(R.id.action_store).setVisible(false);
        // Hide settings option
        menu.findItem(R.id.action_settings).setVisible(false);
    }

    @Override
    public String getFragmentName() {
        return "TimelineFragment";
    }

    /**
     * Dismisses the height detail dialog before the confirmation opens, so only the confirmation
     * is on screen. The message fills the template's placeholder with the word for an event.
     * Cancel does nothing; OK deletes the event for the child that is current at the moment of the
     * tap.
     */
    @Override
    public void onHeightDelete(Event aEvent)
    {
        TimelineHeightDetailDialog.dismissIfShowing(getActivity());
        String entityName = getString(R.string.event);
        String template = getString(R.string.alert_discard_event_confirm);
        String title = getString(R.string.app_name);
        String message = String.format(template, entityName);

        // After the deletion the list is refreshed and the host is notified (onDeleteFinished).
        DialogInterface.OnClickListener onDiscard = (dialog, which) -> confirmDiscardEvent(aEvent, dialog, which);
        DialogInterface.OnClickListener onStay = (dialog, which) -> cancelDiscardEvent(dialog, which);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.cancel, onStay);
        builder.setPositiveButton(android.R.string.ok, onDiscard);
        builder.show();
    }

    /**
     * Negative-button handler; AlertDialog closes itself on a button click, so no event is
     * touched.
     */
    private static void cancelDiscardEvent(DialogInterface dialog, int which) {
        // Do nothing
    }

    /**
     * The child is read from UIManager when OK is tapped, not when the dialog was opened.
     */
    private void confirmDiscardEvent(Event aEvent, DialogInterface dialog, int which) {
        // Delete the event
        SyncManager.getInstance().deleteChildEvent(UIManager.getInstance().getCurrentChild(), aEvent, this::onDeleteFinished);
    }

    /**
     * Shared completion for the height, weight and text deletes. A failed delete leaves the list
     * and the host untouched; success refreshes the view model so the observer redraws, then
     * notifies the host if it is still attached.
     */
    private void onDeleteFinished(boolean aSuccess) {
        if (!aSuccess) {
            return;
        }
        clearViewModel();
        if (listener != null) listener.onEventsChanged();
    }

    /**
     * Same flow as onHeightDelete, except that the weight dialog is dismissed first and the OK
     * step runs through confirmDiscardEntry.
     */
    @Override
    public void onWeightDelete(Event aEvent)
    {
        TimelineWeightDetailDialog.dismissIfShowing(getActivity());
        String entityName = getString(R.string.event);
        String template = getString(R.string.alert_discard_event_confirm);
        String title = getString(R.string.app_name);
        String message = String.format(template, entityName);

        DialogInterface.OnClickListener onDiscard = (dialog, which) -> confirmDiscardEntry(aEvent, dialog, which);
        DialogInterface.OnClickListener onStay = (dialog, which) -> cancelDiscardEntry(dialog, which);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.cancel, onStay);
        builder.setPositiveButton(android.R.string.ok, onDiscard);
        builder.show();
    }

    private static void cancelDiscardEntry(DialogInterface dialog, int which) {
        // Do nothing
    }

    private void confirmDiscardEntry(Event aEvent, DialogInterface dialog, int which) {
        // Delete the event
        SyncManager.getInstance().deleteChildEvent(UIManager.getInstance().getCurrentChild(), aEvent, this::onDeleteFinished);
    }


    @Override
    public void onTextDelete(Event aEvent)
    {
        TimelineTextDetailDialog.dismissIfShowing(getActivity());
        // Here the template's placeholder gets the text_note string instead of the event string,
        // so the message names a text note.
        String entityName = getString(R.string.text_note);
        String template = getString(R.string.alert_discard_event_confirm);
        String title = getString(R.string.app_name);
        String message = String.format(template, entityName);

        DialogInterface.OnClickListener onDiscard = (dialog, which) -> confirmDiscardTextNote(aEvent, dialog, which);
        DialogInterface.OnClickListener onStay = (dialog, which) -> cancelDiscardTextNote(dialog, which);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.cancel, onStay);
        builder.setPositiveButton(android.R.string.ok, onDiscard);
        builder.show();
    }

    private static void cancelDiscardTextNote(DialogInterface dialog, int which) {
        // Do nothing
    }

    private void confirmDiscardTextNote(Event aEvent, DialogInterface dialog, int which) {
        // Delete the event
        SyncManager.getInstance().deleteChildEvent(UIManager.getInstance().getCurrentChild(), aEvent, this::onDeleteFinished);
    }

    /**
     * Each edit handler dismisses its detail dialog first and then passes only the event id to the
     * host, which opens the editor; nothing happens if the host has already detached.
     */
    @Override
    public void onHeightEdit(Event aEvent) {
        TimelineHeightDetailDialog.dismissIfShowing(getActivity());
        if (listener != null) listener.onEditHeight(aEvent.id);
    }

    @Override
    public void onWeightEdit(Event aEvent) {
        TimelineWeightDetailDialog.dismissIfShowing(getActivity());
        if (listener != null) listener.onEditWeight(aEvent.id);
    }

    /**
     * Unlike the other deletes, this one passes a callback. On failure nothing else happens; on
     * success the sound file is removed, the list is refreshed and the host, if still attached, is
     * notified.
     */
    @Override
    public void onVoiceDelete(Event aEvent) {
        TimelineVoiceDetailDialog.dismissIfShowing(getActivity());
        String entityName = getString(R.string.audio_note);
        String template = getString(R.string.alert_discard_event_confirm);
        String title = getString(R.string.app_name);
        String message = String.format(template, entityName);

        new AlertDialog.Builder(getActivity())
                .setTitle(title).setMessage(message)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SyncManager.getInstance().deleteChildEvent(UIManager.getInstance().getCurrentChild(), aEvent,
                                new StatusCallback() {
                                    @Override
                                    public void onStatus(boolean aSuccess) {
                                        if (!aSuccess) {
                                            return;
                                        }
                                        // Delete the file also
                                        String path;
                                        // Events with no uniqueId keep their own stored path;
                                        // otherwise the name is rebuilt, so uniqueId "n1" gives
                                        // the voice-note folder, a separator and "n1.3gp".
                                        if (aEvent.uniqueId == null) {
                                            path = aEvent.path;
                                        } else {
                                            path = UIManager.getInstance().getVoiceNoteFolder() + File.separator + aEvent.uniqueId + ".3gp";
                                        }
                                        // Delete the sound file
                                        new File(path).delete();
                                        // The outcome of the file delete is not checked; the list
                                        // is refreshed and the host notified either way.
                                        clearViewModel();
                                        if (listener != null) listener.onEventsChanged();
                                    }
                                });
                        }
                })
                        .show();
    }

    @Override
    public void onTextEdit(Event aEvent) {
        TimelineTextDetailDialog.dismissIfShowing(getActivity());
        if (listener != null) listener.onEditTextNote(aEvent.id);
    }

    @Override
    public void onVoiceEdit(Event aEvent) {
        TimelineVoiceDetailDialog.dismissIfShowing(getActivity());
        if (listener != null) listener.onEditVoiceNote(aEvent.id);
    }
}
