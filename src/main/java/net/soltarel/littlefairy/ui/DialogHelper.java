/*
 * Builds the app's alert dialogs, each titled with the app name: a plain alert, a message that
 * closes itself after a countdown, and a confirm dialog whose positive button reports an option
 * code to the showing activity through OnOptionSelectedListener. It also picks icon drawables for
 * a child and hides the soft keyboard. The instance methods are reached through the shared
 * instance from getInstance, while the drawable, alert and keyboard helpers are static and use no
 * fields.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import app.fragments.BackgroundUtils;

/**
 * Shared helper for the app's alert dialogs. getInstance reuses one instance, so the listener
 * field holds whichever activity called showConfirmDialog last; each dialog answers the activity
 * that showed it.
 */
public class DialogHelper {

	/**
	 * Created on the first getInstance call and never replaced afterwards.
	 */
	private static DialogHelper instance = null;
	private OnOptionSelectedListener listener = null;

	public static Drawable getDefaultDrawable(Resources res) {
		return BackgroundUtils.getDrawableCompat(res, R.drawable.ic_clear_undefined_24dp);
	}
	
	public static Drawable getGenderDrawable(Resources res, Child.GenderType genderType) {
		return BackgroundUtils.getDrawableCompat(res, R.drawable.ic_clear_undefined_24dp);
	}
	
	public static Drawable getChildDrawable(Resources res, Child child) {
		// A null child falls back to the UNDEFINDED gender type instead of being dereferenced.
		return getGenderDrawable(res, child == null ? Child.GenderType.UNDEFINDED : child.getGenderType());		
	}
	
	public static DialogHelper getInstance() {
		if (instance == null) {
			instance = new DialogHelper();
		}

		return instance;
	}	
	
	public void showTimedMessage(final Activity activity, int message, final int seconds, final boolean finishOnClose) {	
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(activity.getString(R.string.app_name));
		alertDialogBuilder.setMessage(activity.getString(message));

		// OK closes the dialog and, when finishOnClose is set, also ends the activity.
		alertDialogBuilder.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (finishOnClose) {
							activity.finish();
						}
					}
				});

		final AlertDialog dialog = alertDialogBuilder.show();

		// This value serves as both the total time and the tick interval, so the timer does no
		// periodic work; for example, seconds = 5 gives 5000 ms, and 0 makes onFinish run almost
		// at once.
		int millisInFuture = seconds * 1000;

		// Closes the dialog on its own once the given number of seconds has passed
		new CountDownTimer(millisInFuture, millisInFuture) {
			public void onTick(long millisUntilFinished) {}
			public void onFinish() {
				dialog.dismiss();

				if (finishOnClose) {
					activity.finish();
				}
			}
		}.start();		
	}

	/**
	 * Resolves the message string resource and hands over to showConfirmDialog, so the same
	 * listener requirement holds here.
	 */
	public void showMessage(final Activity activity, final int option, int message, int positiveButton) {	
		showConfirmDialog(activity, option, activity.getString(message), positiveButton);
	}

	/**
	 * The activity must implement OnOptionSelectedListener, or the cast throws ClassCastException.
	 * The positive click reaches the activity that showed this dialog.
	 */
	public void showConfirmDialog(final Activity activity, final int option, String message, int positiveButton) { 
		listener  = (OnOptionSelectedListener) activity;

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(activity.getString(R.string.app_name));
		alertDialogBuilder.setMessage(message);

		// Cancel has an empty listener, so the dialog just closes and no option is reported.
		alertDialogBuilder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		// A positiveButton of 0 means no label was given, so the platform OK text is used; any
		// other value is treated as a string resource id.
		alertDialogBuilder.setPositiveButton(positiveButton == 0 ? android.R.string.ok : positiveButton, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						((OnOptionSelectedListener) activity).onOptionSelected(option);
					}
				});

		alertDialogBuilder.show();
	}
	
	/**
	 * Static and independent of the listener field; its single OK button only dismisses the
	 * dialog.
	 */
	public static void showAlert(Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
        builder.setTitle(activity.getString(R.string.app_name));
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
        public void onClick(DialogInterface dialog, int whichButton) {
        	}
        });
        builder.show();
    }
	
	public static void hideKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = 
				(InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		// With nothing focused there is no window token to pass, so the method returns without
		// hiding anything.
		if (view == null) { return; }
		// HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public interface OnOptionSelectedListener {
		/**
		 * Receives the option value that was given to showConfirmDialog or showMessage for the
		 * dialog whose positive button was pressed.
		 */
		public void onOptionSelected(int option);
	}
	
}
