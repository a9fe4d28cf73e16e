package net.soltarel.littlefairy.ui.setup;

import android.content.Intent;
import android.os.Bundle;

import app.chart.helpers.AppLog;
import app.fragments.BaseActivity;
import app.manager.UIManager;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.ui.MainActivity;

/**
 * After sign-in: follows the start-up sync steps UIManager reports, then goes on to the main
 * screen.
 */
public class SetupActivity extends BaseActivity {

    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        UIManager.getInstance().setVisibleActivity(this, R.layout.activity_setup);
    }

    /**
     * 1 children, 2 teeth, 3 followers, 4 events, 5 pictures synced.
     */
    public void goToStep(int step) {
        this.step = step;
        AppLog.debug("SetupActivity", "step " + step);
    }

    public void goBackStep() {
        if (step > 0) {
            step--;
        }
    }

    public void onStepChanged(int code) {
        AppLog.debug("SetupActivity", "step changed (code = " + code + ")");
    }

    /**
     * The first load is done.
     */
    public void proceedToNextStep() {
        UIManager.getInstance().setSetupDone(true);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
