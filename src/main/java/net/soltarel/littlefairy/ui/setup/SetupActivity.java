/*
 * Shows one row per name in the setup_steps array and colours the rows as UIManager reports sync
 * progress through goToStep, goBackStep, onStepChanged and proceedToNextStep. The rows are built
 * before the activity registers with UIManager and starts sync, so an early report already finds
 * them. The activity only displays progress and leaves once told the first load is done.
 */
package net.soltarel.littlefairy.ui.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.fragments.BaseActivity;
import app.manager.UIManager;
import net.soltarel.elraton.R;
import net.soltarel.littlefairy.ui.MainActivity;
import settings.AccountSettings;

/**
 * Shown after sign-in while the account's data comes down: it starts the sync manager and ticks
 * off the start-up sync steps as UIManager reports them (1 children, 2 teeth, 3 followers, 4
 * timeline, 5 photos). When the first load is done it goes on to the main screen.
 */
public class SetupActivity extends BaseActivity {

    private LinearLayout stepsView;
    private TextView messageView;
    /**
     * Counts finished rows: 0 means none are done, and 2 means rows 0 and 1 are done.
     */
    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        stepsView = findViewById(R.id.setup_steps);
        messageView = findViewById(R.id.setup_message);
        for (String name : getResources().getStringArray(R.array.setup_steps)) {
            TextView stepView = new TextView(this);
            stepView.setText(name);
            stepView.setPadding(0, 8, 0, 8);
            stepsView.addView(stepView);
        }
        showStep(0);

        // Steps reach this screen only while it is UIManager's visible activity.
        UIManager.getInstance().setVisibleActivity(this, R.layout.activity_setup);
        // the sync knows the user by the signed-in e-mail
        UIManager.getInstance().setDeviceTag(AccountSettings.getInstance().getLogin());
        UIManager.getInstance().startSync(this);
    }

    /**
     * Steps before the given one are done.
     */
    private void showStep(int step) {
        // Clamped at zero, so goBackStep at 0 stays at 0. There is no upper bound, and a step past
        // the row count marks every row done.
        this.step = Math.max(0, step);
        for (int i = 0; i < stepsView.getChildCount(); i++) {
            TextView stepView = (TextView) stepsView.getChildAt(i);
            // For step 3, rows 0 to 2 get the done colour and the rest stay pending. The selected
            // state follows the same rule.
            stepView.setTextColor(ContextCompat.getColor(this, i < this.step ? R.color.setup_step_done : R.color.setup_step_pending));
            stepView.setSelected(i < this.step);
        }
    }

    public void goToStep(int step) {
        showStep(step);
    }

    public void goBackStep() {
        showStep(step - 1);
    }

    /**
     * The start-up load failed (1: no database, 2: the first local query failed).
     */
    public void onStepChanged(int code) {
        // The code is formatted into the message, which stays visible while the step rows keep
        // their colours.
        messageView.setText(getString(R.string.setup_step_failed, code));
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * The first load is done: the main screen takes over.
     */
    public void proceedToNextStep() {
        // UIManager is told setup is done before MainActivity starts, and CLEAR_TOP drops anything
        // above an existing MainActivity.
        UIManager.getInstance().setSetupDone(true);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
