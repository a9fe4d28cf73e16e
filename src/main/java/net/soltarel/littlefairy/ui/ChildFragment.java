/*
 * Shows and edits one child's details (name, birth date and time, weight, height, gender and a
 * teeth-erupted switch) together with a grid of the child's pictures. The child is UIManager's
 * current child, unless the fragment was created for a new child, in which case the form starts
 * empty. The lifecycle callbacks split the work: onCreateView reads the date formats and sets the
 * titles, onViewCreated fills the fields and locks them for a child that is not the user's own,
 * and onActivityCreated wires the buttons and pickers and asks the host to load pictures. Those
 * pictures come back through setPictures. Saving, cancelling, photo requests and picture taps all
 * go out through ChildFragmentListener, which the host activity must implement.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.fairy.db.ApiCallback;
import app.fairy.db.SyncManager;
import app.fragments.BaseFragment;
import app.chart.helpers.AppLog;
import app.chart.helpers.ChartUtils;
import app.manager.UIManager;
import app.ui.adapters.PictureGridAdapter;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Picture;
import net.soltarel.littlefairy.ui.custom.ClearableEditText;
import net.soltarel.littlefairy.ui.custom.VKGridView;

public class ChildFragment extends BaseFragment {

    private static final String TAG = "ChildFragment";

    private LinearLayout childBox = null;
    private EditText nameField = null;
    private ClearableEditText birthDateField = null;
    private ClearableEditText birthTimeField = null;
    private ClearableEditText weightField = null;
    private ClearableEditText heightField = null;
    private EditText genderField = null;
    /**
     * Starts as undefined and changes only through onGenderChosen or when onViewCreated loads an
     * existing child, so a new child with no choice is saved as undefined.
     */
    private Child.GenderType genderType = Child.GenderType.UNDEFINDED;
    private SwitchCompat teethErupted = null;
    private VKGridView pictureGrid = null;
    private PictureGridAdapter pictureAdapter = null;
    private ProgressBar progressBar = null;
    /**
     * The array last given to setPictures; onPictureClick indexes into it by grid position, so it
     * must stay the same array the adapter shows.
     */
    private Picture[] pictures = null;
    /**
     * Read from the "new" argument in onCreate. When true, the current child in UIManager is
     * ignored everywhere and the form edits a fresh child.
     */
    private boolean isNewChild = false;
    /**
     * Read from the "edit" argument. Only the value "timeline" changes behaviour: submit then
     * saves locally through SyncManager instead of through the listener.
     */
    private String editMode = null;
    /**
     * Both formats are loaded in onCreateView, before onViewCreated and the pickers use them to
     * display and parse dates.
     */
    private String dateFormat = null;
    private String shortDateFormat = null;
    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker reports months from 0, which is also what GregorianCalendar expects, so
            // the value is passed through unchanged; picking 3 March gives monthOfYear 2.
            GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
            String date = sdf.format(cal.getTime());
            birthDateField.setText(date);
            // The picked date is sent as ISO. The switch is updated only on the UI thread, so the
            // result is posted there first. Once the user has left the screen, or its views are
            // gone, there is no switch to update.
            SyncManager.getInstance().requestMonthsSince(ChartUtils.toIsoDate(date, dateFormat), new ApiCallback() {

                @Override
                public void onResult(int erupted) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (teethErupted != null) {
                                // The switch is turned on when the returned value is below 39, so
                                // 12 checks it and 39 clears it.
                                teethErupted.setChecked(erupted < 39);
                            }
                        }
                    });
                }
            });
        }
    };
    /**
     * Forwards to onTimeSet so the formatting logic lives in one named method.
     */
    private final TimePickerDialog.OnTimeSetListener timeSetListener = (timeView, hours, mins) -> onTimeSet(timeView, hours, mins);
    private ChildFragmentListener listener;

    public ChildFragment() {
    }

    public static ChildFragment newInstance() {
        return new ChildFragment();
    }

    /**
     * Only this factory sets the "new" argument; newInstance leaves the arguments empty, so that
     * fragment edits the current child.
     */
    public static ChildFragment newInstanceForNew(boolean isNew) {
        ChildFragment fragment = new ChildFragment();
        Bundle args = new Bundle();
        args.putBoolean("new", isNew);
        fragment.setArguments(args);
        return fragment;
    }

    private void onTimeSet(TimePicker view, int hours, int mins) {
        // Pads single digits to two places, so 9 hours and 5 minutes give "09:05" and 14, 30 give
        // "14:30", matching the HH:mm pattern showTimePicker parses.
        String time = (hours < 10 ? "0" + hours : hours) + ":" + (mins < 10 ? "0" + mins : mins);
        birthTimeField.setText(time);
    }

    /**
     * A failed save does nothing here, leaving the form open. On success the saved child becomes
     * the current child before the host is told, so the host sees the updated child.
     */
    private void handleSaveResult(boolean success, Child child) {
        if (success) {
            if (child != null) {
                UIManager.getInstance().setCurrentChild(child);
            }
            listener.onChildSaved();
        }
    }

    private void submit(View view) {
        String name = "";
        String birthdate = "";
        String birthtime = "";
        String weight = "";
        String height = "";
        if (nameField != null) {
            name = nameField.getText().toString();
        }
        if (birthDateField != null) {
            birthdate = birthDateField.getText().toString();
            // The birth date is the only mandatory field; an empty one puts an error mark on the
            // field and nothing is saved.
            if (birthdate.isEmpty()) {
                birthDateField.setError("");
                return;
            }
        }
        if (birthTimeField != null) {
            birthtime = birthTimeField.getText().toString();
        }
        if (weightField != null) {
            weight = weightField.getText().toString();
        }
        if (heightField != null) {
            height = heightField.getText().toString();
        }
        // A new child always gets id 0, and an existing child keeps its id, which lets the
        // receiver tell an insert from an update.
        Child currentChild = isNewChild ? null : UIManager.getInstance().getCurrentChild();
        Child newChild = new Child();
        newChild.id = currentChild == null ? 0L : currentChild.id;
        newChild.name = name;
        // The field shows the date in the display format, so it is converted back to ISO before
        // saving.
        newChild.birthDate = ChartUtils.toIsoDate(birthdate, dateFormat);
        newChild.birthTime = birthtime;
        try {
            // Empty or non-numeric text, such as "" or "3.5", fails to parse and is stored as 0.
            // onViewCreated shows 0 as an empty field, so the value round-trips.
            int weightInt = Integer.parseInt(weight);
            newChild.weight = weightInt;
        } catch (NumberFormatException e) {
            newChild.weight = 0;
        }
        try {
            int heightInt = Integer.parseInt(height);
            newChild.height = heightInt;
        } catch (NumberFormatException e) {
            newChild.height = 0;
        }
        newChild.gender = genderType.getValue();
        newChild.showErupted = teethErupted.isChecked() ? 1 : 0;
        if (editMode != null && editMode.equals("timeline")) {
            // In timeline mode the save happens locally and the result comes back through
            // handleSaveResult; otherwise the host does the saving.
            SyncManager.getInstance().childUpdateLocal(newChild, (result, child) -> handleSaveResult(result, child));
        } else {
            listener.saveChild(newChild);
        }
    }

    private void cancel(View view) {
        listener.onChildCancelled();
    }

    private void addPhoto(View view) {
        listener.onAddPhoto();
    }

    private void showDatePicker(View view) {
        final Calendar c = Calendar.getInstance();
        // The picker opens on the stored birth date of an existing child, and on today for a new
        // child or when there is no current child.
        Child currentChild = isNewChild ? null : UIManager.getInstance().getCurrentChild();
        if (currentChild != null) {
            c.setTime(ChartUtils.parseDate(currentChild.birthDate));
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), R.style.MyPickerDialogTheme,
                dateSetListener,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        datePickerDialog.show();
        if (birthDateField != null) {
            // Showing the picker clears any error left by a submit with an empty date.
            birthDateField.setError(null);
        }
    }

    private void showTimePicker(View view) {
        Child currentChild = isNewChild ? null : UIManager.getInstance().getCurrentChild();
        int hours = 0;
        int mins = 0;
        if (currentChild != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(Objects.requireNonNull(sdf.parse(currentChild.birthTime)));
                hours = c.get(Calendar.HOUR_OF_DAY);
                mins = c.get(Calendar.MINUTE);
            } catch (ParseException | NullPointerException e) {
                // missing or invalid time: the picker opens at 00:00
            }
        }
        new TimePickerDialog(getActivity(),
                R.style.MyPickerDialogTheme, timeSetListener, hours, mins, true).show();
    }

    private void onGenderChosen(DialogInterface dialog, int which) {
        // The indices follow the item order of the gender_menu array: 0 male, 1 female, anything
        // else undefined.
        if (which == 0) {
            genderType = Child.GenderType.MALE;
            genderField.setText(R.string.male);
        } else if (which == 1) {
            genderType = Child.GenderType.FEMALE;
            genderField.setText(R.string.female);
        } else {
            genderType = Child.GenderType.UNDEFINDED;
            genderField.setText(R.string.undefined);
        }
        dialog.dismiss();
    }

    private void showGenderMenu(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.gender)
                .setItems(R.array.gender_menu, (dialog, which) -> onGenderChosen(dialog, which));
        builder.create();
        builder.show();
    }

    private void onPictureClick(AdapterView<?> adapter, View view, int idx, long id) {
        // idx is a grid position, which maps straight into pictures because the adapter was built
        // from that same array.
        AppLog.debug(TAG, "click on " + pictures[idx].name);
        listener.onPictureSelected(pictures[idx].id, pictures[idx].date);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so the field references used for the click handlers below are
        // already set.
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        if (v == null) {
            return;
        }
        Button button = v.findViewById(R.id.btn_submit);
        button.setOnClickListener(v2 -> submit(v2));
        Button cancelButton = v.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(v2 -> cancel(v2));
        Button addPhotoButton = v.findViewById(R.id.btn_add_photo);
        addPhotoButton.setOnClickListener(v2 -> addPhoto(v2));
        birthDateField.setOnClickListener(v2 -> showDatePicker(v2));
        birthTimeField.setOnClickListener(v2 -> showTimePicker(v2));
        genderField.setOnClickListener(v2 -> showGenderMenu(v2));
        pictureGrid = v.findViewById(R.id.gridview);
        pictureGrid.setOnItemClickListener((view, view2, position, id) -> onPictureClick(view, view2, position, id));
        progressBar = v.findViewById(R.id.loading_progress);
        // Hides the grid behind the progress bar and asks the host to load pictures. setPictures
        // later hides the bar and fills the grid.
        showLoading(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ChildFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnChildFragmentListener");
        }
    }

    /**
     * Toggles the grid off and the progress bar on; only a true argument also triggers a load
     * request, so false just shows the loading state.
     */
    public void showLoading(boolean isMyPicture) {
        if (pictureGrid != null) {
            pictureGrid.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (isMyPicture) {
            listener.onLoadRequested();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing "new" argument reads as false, so the fragment edits the current child.
            isNewChild = args.getBoolean("new");
        }
        setHasOptionsMenu(true);
    }

    public void hideGrid() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (pictureGrid != null) {
            pictureGrid.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.child_detail, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        AppLog.verbose(TAG, this + " onCreateView [" + getFragmentName() + "]");
        Bundle args = getArguments();
        if (args != null) {
            editMode = args.getString("edit");
        }
        View root = inflater.inflate(R.layout.fragment_child, container, false);
        Child child = isNewChild ? null : UIManager.getInstance().getCurrentChild();
        setBackgroundColorRes(root, R.color.window_background_light);
        LinearLayout switchContainer = root.findViewById(R.id.switchContainer);
        switchContainer.removeAllViews();
        View switchLayout = getLayoutInflater().inflate(R.layout.child_switch_show_erupted_undefined, switchContainer, false);
        switchContainer.addView(switchLayout);

        // Must run before onViewCreated, which formats the stored birth date with this pattern.
        dateFormat = getActivity().getString(R.string.date_format);
        shortDateFormat = getActivity().getString(R.string.date_format_short);

        int subTitleResource = R.string.title_child;
        // An existing child gets its name as title, with the following subtitle when it is not the
        // user's own. A new child gets the add-child titles. With neither, the titles stay as they
        // were.
        if (child != null) {
            String title = UIManager.getInstance().getChildName(child, true);
            if (!child.isMine()) {
                subTitleResource = R.string.following;
            }
            setActionBarTitleAndSubtitle(title, subTitleResource);
        } else if (isNewChild) {
            setActionBarTitles(R.string.action_add_child, R.string.title_child);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so the asynchronous date callback and later calls find null
        // and skip the gone views.
        childBox = null;
        nameField = null;
        birthDateField = null;
        birthTimeField = null;
        weightField = null;
        heightField = null;
        genderField = null;
        teethErupted = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the host is not held after detaching; listener calls after this point would
        // find null.
        listener = null;
    }

    public void setPictures(Picture[] newPictures) {
        View v = getView();
        if (v == null) {
            return;
        }
        // The empty-gallery placeholder is shown only when the array has no pictures.
        v.findViewById(R.id.childgallery_none).setVisibility(newPictures.length == 0 ? View.VISIBLE : View.GONE);
        pictures = newPictures;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        Child child = isNewChild ? null : UIManager.getInstance().getCurrentChild();
        // A new child, or one whose uniqueID is empty, gets no grid: the progress bar is already
        // hidden and the grid stays hidden.
        if (child == null || child.uniqueID.equals("")) {
            return;
        }
        File sdCard = new File(UIManager.getInstance().getPictureFolder());
        if (sdCard.isDirectory()) {
            Resources res = requireContext().getResources();
            for (Picture p : newPictures) {
                // Without a birth date each picture is labelled with its date in the short format;
                // otherwise it is labelled with the child's age on that date.
                if (child.birthDate == null || child.birthDate.equals("")) {
                    p._label = ChartUtils.formatDate(p.date, shortDateFormat);
                } else {
                    AppLog.debug(TAG, "Picture: " + p.name + " --> " + p.date + " MAIN = " + p.main);
                    p._label = ChartUtils.formatAgeUpperCase(child.birthDate, p.date);
                    // Longer placeholders are replaced before their shorter prefixes: if "YEAR"
                    // went first, "YEARS" would become the localized year word followed by a stray
                    // "S".
                    p._label = p._label.replace("YEARS", res.getString(R.string.years));
                    p._label = p._label.replace("YEAR", res.getString(R.string.year));
                    p._label = p._label.replace("MONTHS", res.getString(R.string.months));
                    p._label = p._label.replace("MONTH", res.getString(R.string.month));
                    p._label = p._label.replace("DAYS", res.getString(R.string.days));
                    p._label = p._label.replace("DAY", res.getString(R.string.day));
                    // The gender value is passed as the quantity, so the plural form chosen
                    // depends on the child's gender rather than on a count.
                    p._label = p._label.replace("BORN", res.getQuantityString(R.plurals.born, child.getGenderType()
                            .getValue()));
                }
            }
            // The adapter is rebuilt on every call, so the grid always reflects the latest array.
            pictureAdapter = new PictureGridAdapter(getActivity(), pictures);
            pictureGrid.setVisibility(View.VISIBLE);
            pictureGrid.setAdapter(pictureAdapter);
        }
    }

    public void refresh() {
        showLoading(true);
    }

    public void showGrid() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (pictureGrid != null) {
            pictureGrid.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the menu items that do not apply on this screen.
        menu.findItem(R.id.action_person).setVisible(false);
        menu.findItem(R.id.action_animations).setVisible(false);
        menu.findItem(R.id.action_timeline).setVisible(false);
        menu.findItem(R.id.action_list_dentists).setVisible(false);
        menu.findItem(R.id.action_account).setVisible(false);
        menu.findItem(R.id.action_add_person).setVisible(false);
        menu.findItem(R.id.action_privacy_policy).setVisible(false);
        menu.findItem(R.id.action_store).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(false);
        // Discard and add-photo appear only for an existing child. Followers additionally requires
        // the current child to be the user's own and to have a valid unique ID.
        boolean visible = !isNewChild;
        menu.findItem(R.id.action_discard_child).setVisible(visible);
        menu.findItem(R.id.action_add_photo).setVisible(visible);
        Child currentChild = UIManager.getInstance().getCurrentChild();
        menu.findItem(R.id.action_followers).setVisible(visible && currentChild != null && currentChild.isMine() && currentChild.isValidUniqueID());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Child child = isNewChild ? null : UIManager.getInstance().getCurrentChild();
        // A new child is always editable; an existing child is read-only when it is not the user's
        // own.
        boolean readOnly = child == null ? false : !child.isMine();
        AppLog.debug(TAG, "follower = " + (readOnly ? "si" : "no"));
        nameField = requireView().findViewById(R.id.children_name);
        nameField.setText(child == null ? "" : child.name);
        nameField.setEnabled(!readOnly);
        nameField.setFocusable(!readOnly);
        if (!readOnly && isNewChild) {
            int len = nameField.getText().length();
            if (len > 0) {
                nameField.setSelection(len);
            } else {
                nameField.requestFocus();
            }
        }
        String date = "";
        Resources resources = getResources();
        if (child != null) {
            date = ChartUtils.formatDate(child.birthDate, dateFormat);
        }
        birthDateField = view.findViewById(R.id.et_children_birthdate);
        birthDateField.setText(date);
        birthDateField.setEnabled(!readOnly);
        birthDateField.setFocusable(!readOnly);
        if (!readOnly) {
            birthDateField.setClearIconDrawable(DialogHelper.getChildDrawable(resources, child));
            // The clear icon is set only for editable fields and is shown only when the field
            // starts with text.
            birthDateField.setClearIconVisible(!date.isEmpty());
        }
        String time = "";
        if (child != null && child.birthTime != null) {
            time = child.birthTime;
        }
        birthTimeField = view.findViewById(R.id.et_children_birthtime);
        birthTimeField.setText(time);
        birthTimeField.setEnabled(!readOnly);
        birthTimeField.setFocusable(!readOnly);
        if (!readOnly) {
            birthTimeField.setClearIconDrawable(DialogHelper.getChildDrawable(resources, child));
            birthTimeField.setClearIconVisible(!time.isEmpty());
        }
        String weight = "";
        // A stored 0 weight or height is shown as an empty field rather than "0".
        if (child != null && child.weight > 0) {
            weight = String.valueOf(child.weight);
        }
        weightField = view.findViewById(R.id.et_child_weight);
        weightField.setText(weight);
        weightField.setEnabled(!readOnly);
        weightField.setFocusable(!readOnly);
        if (!readOnly) {
            weightField.setClearIconDrawable(DialogHelper.getChildDrawable(resources, child));
            weightField.setClearIconVisible(!weight.isEmpty());
        }
        String height = "";
        if (child != null && child.height > 0) {
            height = String.valueOf(child.height);
        }
        heightField = view.findViewById(R.id.et_child_height);
        heightField.setText(height);
        heightField.setEnabled(!readOnly);
        heightField.setFocusable(!readOnly);
        if (!readOnly) {
            heightField.setClearIconDrawable(DialogHelper.getChildDrawable(resources, child));
            heightField.setClearIconVisible(!height.isEmpty());
        }
        genderField = view.findViewById(R.id.et_child_gender);
        genderField.setEnabled(!readOnly);
        // Never focusable, so a tap opens the gender menu instead of a keyboard; enabling still
        // follows read-only.
        genderField.setFocusable(false);
        if (child != null) {
            if (child.gender == Child.GenderType.FEMALE.getValue()) {
                genderType = Child.GenderType.FEMALE;
                genderField.setText(R.string.female);
            } else if (child.gender == Child.GenderType.MALE.getValue()) {
                genderType = Child.GenderType.MALE;
                genderField.setText(R.string.male);
            } else {
                genderType = Child.GenderType.UNDEFINDED;
                genderField.setText(R.string.undefined);
            }
        }
        teethErupted = view.findViewById(R.id.switchTeethErupted);
        teethErupted.setEnabled(!readOnly);
        // A new child starts with the switch on; an existing child starts with its stored setting.
        teethErupted.setChecked(child == null || child.isTeethEruptedToShow());
        childBox = view.findViewById(R.id.child_box);
        setBackgroundForChildName(childBox, child, "box_readonly");
        LinearLayout buttonWrapper = view.findViewById(R.id.buttonWrapper);
        if (buttonWrapper != null) {
            // In read-only mode the buttons are hidden, so no submit or cancel is possible from
            // the form.
            buttonWrapper.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    /**
     * Implemented by the host activity; onAttach enforces this with a ClassCastException.
     */
    public interface ChildFragmentListener {

        void onLoadRequested();

        void saveChild(Child newChild);

        void onPictureSelected(long id, String date);

        void onAddPhoto();

        void onChildCancelled();

        void onChildSaved();
    }
}
