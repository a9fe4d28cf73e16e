/*
 * Shared base for the app's activities: it logs each lifecycle callback through AppLog under one
 * tag, checks and requests runtime permissions per feature, hides the soft keyboard and swaps
 * fragments in a container. It also serves as the FragmentListener that BaseFragment binds in
 * onAttach. Each BaseFragment reports itself here from its onResume, so onFragmentReady runs once
 * per fragment resume.
 */
package app.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.manager.PermissionHelper;
import app.chart.helpers.AppLog;

import net.soltarel.elraton.R;

public abstract class BaseActivity extends AppCompatActivity implements FragmentListener {

    protected final String tag ="VKActivity";

    protected boolean checkPermissions(int feature) {
        // Permissions are listed by app.manager.PermissionHelper, but the request goes through the
        // same-named class in app.chart.helpers, hence the qualified name below. The result is
        // true only when every listed permission is granted, and an empty list also gives true.
        // The first missing permission triggers one request for the whole feature and returns
        // false.
        String[] permissions = PermissionHelper.getInstance().permissionsFor(feature);

        for (int i = 0; i < permissions.length; i++) {
            if(ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                app.chart.helpers.PermissionHelper.requestPermissions(this, feature, false);
                return false;
            }
        }

        return true;
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = this.getCurrentFocus();
        // The window token comes from the focused view, so with nothing focused there is no window
        // to hide the keyboard from.
        if(focusedView == null)
            return;

        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onBackPressed() {
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.verbose(tag, this + " onCreate [" + tag + "]");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        AppLog.verbose(tag, this + " onDestroy [" + tag + "]");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AppLog.verbose(tag, this + " onPause [" + tag + "]");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        AppLog.verbose(tag, this + " onRestart [" + tag + "]");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        AppLog.verbose(tag, this + " onResume [" + tag + "]");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppLog.verbose(tag, this + " onStart [" + tag + "]");
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLog.verbose(tag, this + " onStop [" + tag + "]");
        super.onStop();
    }

    /**
     * The parameter shadows the tag field, so the lookup uses the caller's fragment tag, not the
     * log tag.
     */
    protected Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }
    protected void replaceFragment(int containerId, Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag)
                .commit();
    }

    protected static void applySlideTransition(Context context) {
        if (context instanceof AppCompatActivity)
            ((AppCompatActivity) context).overridePendingTransition(R.anim.enter_slide_in_right, R.anim.exit_slide_out_left);
    }

    @Override
    public void onFragmentReady(Fragment fragment) {
        // The cast holds for fragments arriving from BaseFragment.onResume; any other Fragment
        // passed here throws ClassCastException.
        AppLog.debug(tag, "onSetCurrentFragment " + ((BaseFragment)fragment).getFragmentName());
    }
}
