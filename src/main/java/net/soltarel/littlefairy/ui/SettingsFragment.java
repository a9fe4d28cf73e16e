/*
 * Shows the app settings from the preferences XML resource and turns the host's action bar into an
 * up-navigable Settings title. Taps on the privacy preference go to the host activity through
 * OnSettingsFragmentListener; the listener is taken in onAttach and used by the click handler set
 * in onActivityCreated.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import net.soltarel.elraton.R;
import app.chart.helpers.AppLog;

public class SettingsFragment extends PreferenceFragmentCompat {
	private Preference privacyPreference = null;
	private OnSettingsFragmentListener listener = null;

    public SettingsFragment() {}

    public static SettingsFragment newInstance() {
    	SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * Keys with no matching preference are ignored; a preference that is found gets disabled and
     * its view is drawn disabled too.
     */
    public void disablePreference(String key) {
    	Preference pref = findPreference(key);
    	if (pref != null) {
    		pref.setEnabled(false);
    		pref.setShouldDisableView(true);
    	}
    }
    
    @Override
    public void onAttach(Activity activity) {   
        AppLog.debug("SettingsFragment", "onAttach");
    	super.onAttach(activity);
        
        // Turns a failed cast into a ClassCastException whose message names the host activity.
        try {
            listener = (OnSettingsFragmentListener) activity;

         } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
              + " must implement OnSettingsFragmentListener");
         }
    } 
    
    // Runs once the host has set up its action bar, which after a recreation is only after the
    // fragment itself was created again.
    @Override
    public void onActivityCreated(Bundle savedInstanceState)  {
        super.onActivityCreated(savedInstanceState);
        
    	// Requires an AppCompatActivity host that has a support action bar set.
    	ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setHomeButtonEnabled(true);
    	actionBar.setTitle(R.string.title_settings);      
        
    	// The preferences were inflated in onCreatePreferences during onCreate, so the privacy key
    	// can be looked up here; if the XML has no such key, no handler is set.
    	privacyPreference = findPreference("privacy");
    	if (privacyPreference != null) {
			privacyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (listener != null) {
						listener.onPrivacyPolicyRequested();
						return true;
					} else {
						// Returning false leaves the click to the preference's default handling.
						return false;
					}
				}
			});
    	}
    }
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    	setPreferencesFromResource(R.xml.preferences, rootKey);
    }

	public interface OnSettingsFragmentListener {
        void onPrivacyPolicyRequested();
    }     
    
}
