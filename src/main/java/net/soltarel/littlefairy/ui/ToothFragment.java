/*
 * Edits one tooth's eruption or loss record: a date, a comment and, for a loss only, a money
 * amount. onCreateView reads the tooth and the action from the fragment arguments, and
 * onViewCreated fills the fields from the tooth. The submit handler writes the field values back
 * into that same tooth object and reports it to the host activity through OnToothFragmentListener,
 * with a state code from 1 to 4. The first submit with an empty date is refused through
 * showDateError, unless the date field was cleared first; a second submit with the date still
 * empty goes through. The host activity must implement OnToothFragmentListener, because onAttach
 * throws otherwise.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import app.fragments.BaseFragment;
import app.chart.helpers.AppLog;
import app.chart.helpers.ChartUtils;
import app.manager.UIManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Tooth;
import net.soltarel.littlefairy.ui.custom.ClearableEditText;

/**
 * Implements OnClearListener so that clearing the date field counts as choosing an empty date,
 * which lets a later submit pass without the date error.
 */
public class ToothFragment extends BaseFragment implements ClearableEditText.OnClearListener {

    /**
     * Date pattern from resources, used to display the stored date and to read the typed or picked
     * date back through ChartUtils.toIsoDate.
     */
    private String dateFormat = null;
    /**
     * These three view references are set in onViewCreated and set back to null in onDestroyView,
     * so any code running after the view is gone must check them.
     */
    private ClearableEditText dateField = null;
    private EditText commentField = null;
    private EditText moneyField = null;

    public interface OnToothFragmentListener {
        /**
         * Callback to notify tooth saved
         * @param tooth the edited tooth
         * @param action - 1 for erupted with a date, 2 for erupted without a date,
         *               - 3 for lost with a date, 4 for lost without a date
         */
        void onToothSaved(Tooth tooth, int action);

        /**
         * Callback to notify tooth save cancelled
         */
        void onCancel();

        /**
         * Callback to notify a date error
         * @param lost - true for lost date, false for erupted date
         */
        void showDateError(boolean lost);
    }

    /**
     * This is the host activity, attached in onAttach and set back to null in onDetach.
     */
    private OnToothFragmentListener listener = null;

    /**
     * Read from the "tooth" argument; submit changes this object in place and then hands the same
     * object to the listener.
     */
    private Tooth tooth = null;

    // This action describes which processing we need to do
    // with this tooth object
    // 0 for erupting one tooth date and comment
    // 1 for losing one tooth date and comment
    private int action = 0;

    /**
     * Current child from UIManager, used for the action bar title and for the clear icon drawable.
     */
    private Child child = null;

    /**
     * Set by onCleared or by the first refused submit for the matching action; once set, an empty
     * date for that action is accepted.
     */
    private boolean lostDateChanged = false;
    private boolean eruptedDateChanged = false;

    /**
     * Created only for a loss (action other than 0); it stays null for an eruption.
     */
    private InputFilter moneyFilter = null;

    public ToothFragment() { }

    /**
     * Runs after onViewCreated, so dateField is already assigned when its click listener is
     * attached below.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view == null) {
            return;
        }

        view.findViewById(R.id.btn_children_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateStr = dateField.getText().toString();
                dateStr = ChartUtils.toIsoDate(dateStr, dateFormat);
                // The date is stored in the tooth before validation, so a refused submit still
                // leaves the empty value in the tooth.
                if (action == 0) {
                    tooth.eruptedDate = dateStr;
                } else {
                    tooth.lostDate = dateStr;
                }

                boolean showError = false;
                // Example: action 1, empty field, lostDateChanged false: the error is shown, the
                // flag is set and the method returns; a second tap skips this branch and saves
                // with state 4.
                if (dateStr.equals("") && ((action == 0 && !eruptedDateChanged)
                        || (action == 1 && !lostDateChanged))) {
                    showError = true;
                    listener.showDateError(action != 0);
                    if (action == 0) {
                        eruptedDateChanged = true;
                    }
                    if (action == 1) {
                        lostDateChanged = true;
                    }
                } else {
                    // This local lookup shadows the commentField field and reads the same view by
                    // id.
                    EditText commentField = view.findViewById(R.id.et_tooth_comment);
                    if (action == 0) {
                        tooth.eruptedComment = commentField.getText().toString();
                    } else {
                        tooth.lostComment = commentField.getText().toString();
                    }
                    EditText moneyField = view.findViewById(R.id.et_tooth_money);
                    // Money is read only for a loss, where the money field is visible and
                    // filtered.
                    if (action != 0) {
                        tooth.money = moneyField.getText().toString();
                    }
                }
                if (showError) {
                    return;
                }
                // Action 0 gives 1 with a date and 2 without one; action 1 gives 3 or 4; any other
                // action leaves 0.
                int state = 0;
                if (action == 0) {
                    if (dateStr.isEmpty()) {
                        state = 2;
                    } else {
                        state = 1;
                    }
                } else if (action == 1) {
                    if (dateStr.isEmpty()) {
                        state = 4;
                    } else {
                        state = 3;
                    }
                }
                listener.onToothSaved(tooth, state);
            }
        });

        view.findViewById(R.id.btn_children_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker at the date already stored in the tooth for the current action,
                // not at the text shown in the field.
                Calendar cal = Calendar.getInstance();
                Date date = ChartUtils.parseDate(
                        action == 0 ? tooth.eruptedDate : tooth.lostDate);
                cal.setTime(date);
                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        R.style.MyPickerDialogTheme,
                        dateSetListener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                // Hides the calendar view inside the picker.
                dialog.getDatePicker().setCalendarViewShown(false);
                dialog.show();
                // After the picker opens, an empty comment field takes focus so that it is ready
                // once a date is chosen.
                if (commentField != null
                        && commentField.getText().toString().isEmpty()) {
                    commentField.requestFocus();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast enforces the contract: a host without the interface fails here with a
            // message naming it.
            listener = (OnToothFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnToothFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Adds no menu items of its own. Inherited items are hidden in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Reads its state from the arguments here; the arguments must be set, and a missing "action"
     * reads as 0 under Bundle.getInt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.verbose("ToothFragment", this + " onCreateView [" + getFragmentName() + "]");
        Context context = getActivity();
        Resources res = context.getResources();

        child = UIManager.getInstance().getCurrentChild();
        dateFormat = context.getString(R.string.date_format);

        View rootView = inflater.inflate(R.layout.fragment_tooth,
                container, false);
        setDefaultBackground(rootView);

        tooth = (Tooth) getArguments().getSerializable("tooth");
        action = getArguments().getInt("action");
        String title = res.getString(R.string.app_name);
        // Falls back to the app name when there is no current child or its name is null or empty.
        if (child != null && child.name != null && !child.name.equals("")) {
            title = child.name;
        }
        // The subtitle shows which record is edited: eruption for action 0, loss otherwise.
        setActionBarTitleAndSubtitle(title, action == 0 ?
                R.string.erupt_tooth : R.string.lost_tooth);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets updateDateField detect a late picker result and skip it.
        dateField = null;
        commentField = null;
        moneyField = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Every id here must exist in the menu the host builds, because each findItem result is used
     * without a check.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // hide those items when on ToothFragment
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
    public void onStart() {
        super.onStart();
    }

    /**
     * Fills the views from the tooth, choosing the eruption or loss values by action.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ImageView) view.findViewById(R.id.iv_tooth_img)).setImageResource(
                UIManager.toothDrawableId(tooth, false, false));
        ((TextView) view.findViewById(R.id.tv_tooth)).setText(tooth.name);
        ((TextView) view.findViewById(R.id.tv_tooth_position)).setText(
                tooth.description);
        ((TextInputLayout) view.findViewById(R.id.til_tooth_date)).setHint(
                getString(action == 0 ?
                R.string.tooth_label_erupt_onthe : R.string.tooth_label_loss_onthe));

        dateField = view.findViewById(R.id.et_tooth_date);
        // The stored date is shown in the display pattern; the submit handler converts it back.
        String date = ChartUtils.formatDate(
                action == 0 ? tooth.eruptedDate : tooth.lostDate, dateFormat);
        updateDateField(date);
        // Registers this fragment so that onCleared runs when the clear icon is touched.
        dateField.setListener(this);
        commentField = view.findViewById(R.id.et_tooth_comment);
        commentField.setText(action == 0 ?
                tooth.eruptedComment : tooth.lostComment);
        if (action == 0) {
            // Eruptions record no money, so the whole money input is removed from the layout.
            view.findViewById(R.id.money).setVisibility(View.GONE);
        } else {
            ((TextInputLayout) view.findViewById(R.id.money)).setHint(String.format(getString(R.string.tooth_label_money), getString(R.string.currency)));
            // Money allows up to three integer digits and two decimals, e.g. "123" or "12.34".
            moneyFilter = new DecimalInputFilter(3, 2);
            moneyField = view.findViewById(R.id.et_tooth_money);
            // The amount already recorded is shown as it was saved; the filter limits what is typed.
            moneyField.setText(tooth.money);
            moneyField.setFilters(new InputFilter[] { moneyFilter });
        }
    }

    @Override
    public void onCleared(ClearableEditText view) {
        // Only the date field is registered, but the check keeps the flags tied to that field.
        if (view == dateField) {
            if (action == 0) {
                eruptedDateChanged = true;
            }
            if (action == 1) {
                lostDateChanged = true;
            }
        }
    }

    /**
     * DatePicker and GregorianCalendar both count months from zero, so monthOfYear is passed on
     * unchanged; March gives 2 in both.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    // Formats with the same pattern the submit handler uses when it converts the
                    // field text back.
                    DateFormat fmt = new SimpleDateFormat(dateFormat, Locale.getDefault());
                    Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                    updateDateField(fmt.format(cal.getTime()));
                }
            };

    private void updateDateField(String date) {
        // A picker result can arrive after onDestroyView has cleared the view.
        if (dateField == null) {
            return;
        }
        // The drawable must be set before setClearIconVisible, because that call is what applies
        // it.
        Resources res = getResources();
        dateField.setText(date);
        dateField.setClearIconDrawable(DialogHelper.getChildDrawable(res, child));
        // The clear icon appears only when the field holds a date.
        dateField.setClearIconVisible(!date.isEmpty());
    }

    @Override
    public String getFragmentName() {
        return "ToothFragment";
    }

    /**
     * Accepts an edit only when the field text it would produce matches the pattern.
     */
    private static class DecimalInputFilter implements InputFilter {
        Pattern pattern;

        public DecimalInputFilter(int significand, int scale) {
            // With (3, 2) this gives "[0-9]{0,3}+((\.[0-9]{0,2})?)||(\.)?". The empty middle
            // alternative accepts an empty field. The text as it would read after the edit is
            // checked against it.
            pattern = Pattern.compile("[0-9]{0," + significand
                    + "}+((\\.[0-9]{0," + scale + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence cs, int start, int stop,
                                   Spanned spanned, int dStart, int dStop) {

            // This matches the text the edit would give. "12" accepts one more digit, giving
            // "123", which accepts no fourth digit; a pasted "12345" is refused whole.
            Matcher matcher = pattern.matcher(spanned.subSequence(0, dStart).toString()
                    + cs.subSequence(start, stop) + spanned.subSequence(dStop, spanned.length()));

            // An empty replacement drops the inserted text; null keeps the edit as typed.
            if (!matcher.matches()) {
                return "";
            }
            return null;
        }
    }
}
