package net.soltarel.littlefairy.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.fragments.BaseActivity;

import app.chart.helpers.ConsentHelper;

import net.soltarel.elraton.R;

/**
 * Hosts SettingsFragment and handles its request to reset privacy consent.
 */
public class SettingsActivity extends BaseActivity implements
        SettingsFragment.OnSettingsFragmentListener {

    private SettingsFragment settingsFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.my_toolbar);

        setSupportActionBar(toolbar);

        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The fragment is added only on first creation. After recreation the FragmentManager
        // restores it, and adding it again would stack a second copy: the restored one is kept.
        if (savedInstanceState == null) {
            settingsFragment = SettingsFragment.newInstance();

            // Place the fragment in the 'container' view
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, settingsFragment)
                    .commit();
        } else {
            settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    // [ SettingsFragment.OnSettingsFragmentListener ]
    @Override
    public void onPrivacyPolicyRequested() {
        // Consent is reset first, then the user is told, then the "privacy" preference is disabled
        // so it can't be triggered again.
        ConsentHelper.getInstance().resetConsent(this);

        DialogHelper.showAlert(this, getString(R.string.pref_privacy_deleted));

        settingsFragment.disablePreference("privacy");
    }

}
