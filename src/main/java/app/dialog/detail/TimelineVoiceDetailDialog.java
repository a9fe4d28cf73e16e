/*
 * Shows a bottom-sheet dialog for one voice-note Event with play, edit and delete buttons. Play
 * starts playback through VoiceNoteManager. It swaps the play button for an animated equalizer and
 * changes the label until the completion callback restores the idle state. Edit and delete pass
 * the event to a VoiceActionListener that is held weakly. These two buttons are enabled only when
 * the current child is mine. show, newInstance and the target-fragment fallback in onCreateView
 * work as in the other detail dialogs, and dismissIfShowing finds the dialog by its tag.
 */
package app.dialog.detail;

import app.manager.UIManager;
import app.manager.VoiceNoteManager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.fragments.BackgroundUtils;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.lang.ref.WeakReference;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Event;

public class TimelineVoiceDetailDialog extends BottomSheetDialogFragment {
	/**
	 * Weak so the dialog does not keep the listener alive; the edit and delete handlers check
	 * get() for null.
	 */
	private WeakReference listenerRef;
	private Event event = null;
	/**
	 * Assigned in onViewCreated and read by the play handler and its completion callback, so
	 * neither may run before the view exists.
	 */
	private EqualizerView equalizer = null;

	public interface VoiceActionListener {
		void onVoiceDelete(Event event);

		void onVoiceEdit(Event event);
	}

	public static void dismissIfShowing(Context context) {
		if (context instanceof AppCompatActivity) {
			TimelineVoiceDetailDialog existingDialog = (TimelineVoiceDetailDialog) ((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("TimelineVoiceDetailDialogFragment");
			if (existingDialog != null && existingDialog.isAdded()) {
				existingDialog.dismiss();
			}
		}
	}

	public static TimelineVoiceDetailDialog newInstance(Event event) {
		Bundle args = new Bundle();
		args.putSerializable("event", event);
		TimelineVoiceDetailDialog fragment = new TimelineVoiceDetailDialog();
		fragment.setArguments(args);
		return fragment;
	}

	public static void show(Context context, Event event, VoiceActionListener listener) {
		if (context instanceof AppCompatActivity) {
			TimelineVoiceDetailDialog dialog = newInstance(event);
			dialog.listenerRef = new WeakReference(listener);
			// A recreated dialog has no listenerRef; it finds the listener again as its target,
			// which the fragment manager restores with it.
			if (listener instanceof Fragment) {
				dialog.setTargetFragment((Fragment) listener, 0);
			}
			dialog.setStyle(STYLE_NORMAL, R.style.MyBottomSheetDialogTheme);
			dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "TimelineVoiceDetailDialogFragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_voice_item_detail, container, false);
		// Restored from the arguments so that a recreated dialog plays and reports the same event.
		this.event = (Event) getArguments().getSerializable("event");
		// A dialog built by show already has a reference. A recreated one falls back to its target
		// fragment, which may be null.
		if (this.listenerRef == null) {
			this.listenerRef = new WeakReference(getTargetFragment());
		}
		// The background comes from the child that UIManager holds when the view is created.
		BackgroundUtils.setBackgroundForChild(getContext(), view, UIManager.getInstance().getCurrentChild());
		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Child currentChild = UIManager.getInstance().getCurrentChild();
		boolean isFemale = currentChild != null && currentChild.isFemale();
		boolean isMale = currentChild != null && currentChild.isMale();
		// Stays false unless a current child exists and is mine; a null child leaves edit and
		// delete disabled.
		boolean isOwner = false;
		if (currentChild != null && currentChild.isMine()) {
			isOwner = true;
		}
		this.equalizer = view.findViewById(R.id.equalizer_view);
		View button = view.findViewById(R.id.play);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The completion callback restores the idle state. It hides the equalizer, shows the play
				// button again and resets the label to listen.
				VoiceNoteManager.getInstance().playNote(TimelineVoiceDetailDialog.this.event, new VoiceNoteManager.PlaybackListener() {
					@Override
					public void onPlaybackComplete() {
						// Runs against the view captured from onViewCreated, which is why that
						// parameter is final.
						TimelineVoiceDetailDialog.this.equalizer.stopBars();
						TimelineVoiceDetailDialog.this.equalizer.setVisibility(View.GONE);
						view.findViewById(R.id.play).setVisibility(View.VISIBLE);
						((TextView) view.findViewById(R.id.playText)).setText(R.string.listen);
					}
				});
				// Switches to the playing state once playNote returns: play is hidden, the
				// equalizer is shown and animating, and the label changes.
				view.findViewById(R.id.play).setVisibility(View.GONE);
				TimelineVoiceDetailDialog.this.equalizer.setVisibility(View.VISIBLE);
				TimelineVoiceDetailDialog.this.equalizer.animateBars();
				((TextView) view.findViewById(R.id.playText)).setText(R.string.audio_note_record_listen);
			}
		});
		// Play, edit and delete each get this same background drawable.
		BackgroundUtils.setBackgroundResourceCompat(button, R.drawable.button_timeline_none);
		button = view.findViewById(R.id.edit);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looked up at click time; if the listener has been collected, the click does
				// nothing.
				VoiceActionListener listener = (VoiceActionListener) TimelineVoiceDetailDialog.this.listenerRef.get();
				if (listener != null) {
					listener.onVoiceEdit(TimelineVoiceDetailDialog.this.event);
				}
			}
		});
		BackgroundUtils.setBackgroundResourceCompat(button, R.drawable.button_timeline_none);
		// Only edit and delete depend on ownership. Play stays enabled for any child, including
		// none.
		button.setEnabled(isOwner);
		button = view.findViewById(R.id.delete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VoiceActionListener listener = (VoiceActionListener) TimelineVoiceDetailDialog.this.listenerRef.get();
				if (listener != null) {
					listener.onVoiceDelete(TimelineVoiceDetailDialog.this.event);
				}
			}
		});
		BackgroundUtils.setBackgroundResourceCompat(button, R.drawable.button_timeline_none);
		// A disabled delete button delivers no clicks, so onVoiceDelete fires only for an owner.
		button.setEnabled(isOwner);
	}
}
