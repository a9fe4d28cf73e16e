/*
 * Shows a bottom-sheet dialog for one text timeline Event, whose edit and delete buttons hand that
 * event back to a TextActionListener. show creates it through newInstance, which stores the event
 * in the arguments. It holds the listener weakly and also sets it as the target when it is a
 * Fragment. onCreateView restores the event, recovers the listener from the target if needed, and
 * paints the background for the current child. onViewCreated wires both buttons and enables them
 * only when the current child is marked as mine.
 */
package app.dialog.detail;

import app.manager.UIManager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.fragments.BackgroundUtils;

import java.lang.ref.WeakReference;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Event;

public class TimelineTextDetailDialog extends BottomSheetDialogFragment {
	/**
	 * Weak so the dialog never keeps the listener alive; each click handler checks the result of
	 * get() for null.
	 */
	private WeakReference listenerRef;
	private Event event = null;

	public interface TextActionListener {
		void onTextDelete(Event event);

		void onTextEdit(Event event);
	}

	public static void dismissIfShowing(Context context) {
		if (context instanceof AppCompatActivity) {
			TimelineTextDetailDialog existingDialog = (TimelineTextDetailDialog) ((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("TimelineTextDetailDialogFragment");
			if (existingDialog != null && existingDialog.isAdded()) {
				existingDialog.dismiss();
			}
		}
	}

	/**
	 * The listener is looked up at click time, so once it has been collected a click does nothing.
	 */
	private void onEditClicked(View v) {
		TextActionListener listener = (TextActionListener) this.listenerRef.get();
		if (listener != null) {
			listener.onTextEdit(this.event);
		}
	}

	private void onDeleteClicked(View v) {
		TextActionListener listener = (TextActionListener) this.listenerRef.get();
		if (listener != null) {
			listener.onTextDelete(this.event);
		}
	}

	public static TimelineTextDetailDialog newInstance(Event event) {
		Bundle args = new Bundle();
		args.putSerializable("event", event);
		TimelineTextDetailDialog fragment = new TimelineTextDetailDialog();
		fragment.setArguments(args);
		return fragment;
	}

	public static void show(Context context, Event event, TextActionListener listener) {
		if (context instanceof AppCompatActivity) {
			TimelineTextDetailDialog dialog = newInstance(event);
			dialog.listenerRef = new WeakReference(listener);
			// A recreated dialog has no listenerRef; it finds the listener again as its target,
			// which the fragment manager restores with it.
			if (listener instanceof Fragment) {
				dialog.setTargetFragment((Fragment) listener, 0);
			}
			dialog.setStyle(STYLE_NORMAL, R.style.MyBottomSheetDialogTheme);
			dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "TimelineTextDetailDialogFragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_text_item_detail, container, false);
		// Reading from the arguments gives a recreated dialog the same event that show passed in.
		this.event = (Event) getArguments().getSerializable("event");
		// Covers recreation. The target fragment may be null, and then clicks reach no one.
		if (this.listenerRef == null) {
			this.listenerRef = new WeakReference(getTargetFragment());
		}
		// The background follows whatever child UIManager holds when the view is created, not the
		// event itself.
		BackgroundUtils.setBackgroundForChild(getContext(), view, UIManager.getInstance().getCurrentChild());
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// isOwner starts as true and is cleared when there is no current child or it is not mine,
		// so a null child disables both buttons.
		boolean isOwner = true;
		super.onViewCreated(view, savedInstanceState);
		Child currentChild = UIManager.getInstance().getCurrentChild();
		if (currentChild == null || !currentChild.isMine()) {
			isOwner = false;
		}
		View button = view.findViewById(R.id.edit);
		button.setOnClickListener(v -> onEditClicked(v));
		// The click listener stays attached even when the button is disabled; a disabled button
		// delivers no clicks, so the listener never fires.
		button.setEnabled(isOwner);
		button = view.findViewById(R.id.delete);
		button.setOnClickListener(v -> onDeleteClicked(v));
		button.setEnabled(isOwner);
	}
}
