/*
 * Shows a bottom-sheet dialog for one StoreItem and passes the status values of its view model on
 * to a Listener. show builds the fragment through newInstance, which puts the item into the
 * arguments bundle. It keeps the listener in a weak reference and, when the listener is a
 * Fragment, also sets it as the target. onCreateView reads the item back and falls back to the
 * target fragment when no listener reference was set. onViewCreated hands the item to the view
 * model and the binding, then observes the status for the life of the view. dismissIfShowing looks
 * the dialog up by the same tag that show uses.
 */
package app.dialog.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import viewmodel.StoreItemViewModel;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.lang.ref.WeakReference;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.StoreItem;

import databinding.DialogStoreItemDetailBinding;

public class StoreItemDetailDialog extends BottomSheetDialogFragment {
	private DialogStoreItemDetailBinding binding;
	private StoreItemViewModel viewModel;
	private StoreItem item = null;
	/**
	 * Weak so the dialog does not keep the listener alive; get() may return null, and the observer
	 * checks for that before each call.
	 */
	private WeakReference listenerRef;

	public interface Listener {
		void onCompleted();

		void onStatusChanged(boolean success);
	}

	/**
	 * Does nothing when the context is not an AppCompatActivity or no dialog with this tag is
	 * currently added.
	 */
	public static void dismissIfShowing(Context context) {
		if (context instanceof AppCompatActivity) {
			StoreItemDetailDialog existingDialog = (StoreItemDetailDialog) ((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("StoreItemDetailDialogFragment");
			if (existingDialog != null && existingDialog.isAdded()) {
				existingDialog.dismiss();
			}
		}
	}

	public static StoreItemDetailDialog newInstance(StoreItem item) {
		Bundle args = new Bundle();
		// Storing the item in the arguments lets it come back with the fragment after recreation,
		// so StoreItem must be Serializable.
		args.putSerializable("item", item);
		StoreItemDetailDialog fragment = new StoreItemDetailDialog();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * When the context is not an AppCompatActivity, nothing is shown and the listener is never
	 * referenced.
	 */
	public static void show(Context context, Listener listener, StoreItem item) {
		if (context instanceof AppCompatActivity) {
			StoreItemDetailDialog dialog = newInstance(item);
			dialog.listenerRef = new WeakReference(listener);
			// A recreated dialog has no listenerRef; it finds the listener again as its target,
			// which the fragment manager restores with it.
			if (listener instanceof Fragment) {
				dialog.setTargetFragment((Fragment) listener, 0);
			}
			dialog.setStyle(STYLE_NORMAL, R.style.MyBottomSheetDialogTheme);
			dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "StoreItemDetailDialogFragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = DataBindingUtil.inflate(inflater, R.layout.dialog_store_item_detail, container, false);
		item = (StoreItem) getArguments().getSerializable("item");
		// Only a dialog built by show has listenerRef set. A recreated one uses its target
		// fragment here, which may itself be null; the result is then a reference whose get()
		// returns null.
		if (listenerRef == null) {
			listenerRef = new WeakReference(getTargetFragment());
		}
		return binding.getRoot();
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The provider is scoped to this fragment, so one view model instance serves the dialog
		// across configuration changes.
		viewModel = new ViewModelProvider(this).get(StoreItemViewModel.class);
		viewModel.setItem(item);
		binding.setItem(item);
		binding.setViewModel(viewModel);
		viewModel.getStatus().observe(getViewLifecycleOwner(), new Observer() {
			@Override
			public void onChanged(Object result) {
				int status = (Integer) result;
				// -1 is ignored and 2 calls onCompleted. Any other value calls onStatusChanged,
				// with true only for 0; for example 1 gives onStatusChanged(false).
				if (status != -1) {
					Listener listener = (Listener) StoreItemDetailDialog.this.listenerRef.get();
					if (listener != null) {
						if (status == 2) {
							listener.onCompleted();
						} else {
							listener.onStatusChanged(status == 0);
						}
					}
				}
			}
		});
	}
}
