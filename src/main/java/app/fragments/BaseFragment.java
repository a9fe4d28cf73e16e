/*
 * Shared base for the app's fragments: it logs lifecycle callbacks under a fixed tag, binds the
 * host activity as its FragmentListener in onAttach and notifies it on each resume. It also offers
 * helpers for backgrounds, floating button styling, permission checks and action bar texts. The
 * listener set in onAttach is read in onResume, which relies on Android running attach before
 * resume. Action bar helpers cast getActivity() to AppCompatActivity and so need an attached
 * fragment hosted by one, while the color background helpers return quietly when no activity is
 * attached.
 */
package app.fragments;

import app.manager.PermissionHelper;
import app.manager.UIManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.chart.helpers.AppLog;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;

public abstract class BaseFragment extends Fragment {

    /**
     * Host activity cast to FragmentListener; it stays null until onAttach runs.
     */
    private FragmentListener listener =  null;

    public abstract String getFragmentName();
    


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.verbose("VKFragment", this + " onActivityCreated [VKFragment]");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        AppLog.verbose("VKFragment", this + " onAttach [VKFragment]");
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        FragmentActivity activity = getActivity();
        // The host comes from getActivity() rather than the context parameter. A host that is not
        // a FragmentListener fails here with a ClassCastException carrying its name.
        try {
            listener = (FragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLittleFairyFragmentsListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.verbose("VKFragment", this + " onCreate [VKFragment]");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        AppLog.verbose("VKFragment", this + " onDestroy [VKFragment]");
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        AppLog.verbose("VKFragment", this + " onDestroyView [VKFragment]");
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        AppLog.verbose("VKFragment", this + " onDetach [VKFragment]");
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        AppLog.verbose("VKFragment", this + " onPause [VKFragment]");
        super.onPause();
    }

    @Override
    public void onResume()
    {
        AppLog.verbose("VKFragment", this + " onResume [VKFragment]");
        super.onResume();
        // Called on every resume, not only the first, so the host hears about the fragment again
        // each time it returns to the foreground.
        listener.onFragmentReady(this);
    }

    @Override
    public void onStart()
    {
        AppLog.verbose("VKFragment", this + " onStart [VKFragment]");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        AppLog.verbose("VKFragment", this + " onStop [VKFragment]");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppLog.verbose("VKFragment", this + " onViewCreated [VKFragment]");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Uses window_background for any gender type. When getActivity() gives null, the view is left unchanged.
     */
    protected void setFragmentBackgroundByGender(View fragmentView, Child.GenderType genderType) {
        FragmentActivity activity = getActivity();
        if(activity==null)
            return;
        
        fragmentView.setBackgroundColor(ContextCompat.getColor(activity, R.color.window_background));
    }

    protected void setFragmentBackgroundForChild(View fragmentView, Child c) {
        // A null child becomes UNDEFINDED before delegating.
        Child.GenderType genderType = (c==null ? Child.GenderType.UNDEFINDED : c.getGenderType());
        setFragmentBackgroundByGender(fragmentView, genderType);
    }

    public void setDefaultBackground(View fragmentView) {
        // Uses AppMainColorLight, unlike the gender helpers, which use window_background; with no
        // activity attached nothing changes.
        setBackgroundColorRes(fragmentView, R.color.AppMainColorLight);
    }

    public void setBackgroundColorRes(View fragmentView, int id) {
        FragmentActivity activity = getActivity();
        if(activity==null)
            return;
        fragmentView.setBackgroundColor(ContextCompat.getColor(activity, id));
    }

    public void setBackgroundByGenderName(View fragmentView, Child.GenderType genderType, String bkgName) {
        // -1 marks a lookup that threw; both it and getIdentifier's 0 mean no drawable is set.
        int drawableId = -1;
        // Only the "_none" variant is looked up, and genderType does not alter the name. For
        // bkgName "main" the drawable searched is "main_none", and when it is missing the view
        // keeps its current background.
        String name = bkgName + "_none";
        // Resources come from UIManager's context, not from getActivity(), so this path has no
        // attached-activity check.
        Context appContext = UIManager.getInstance().getContext();
        try {
            drawableId = appContext.getResources().getIdentifier(name, "drawable", appContext.getPackageName());
        } catch (Exception x) {

        }
        // getIdentifier returns 0 when no such drawable exists
        if(drawableId!=-1 && drawableId!=0) {
            fragmentView.setBackgroundResource(drawableId);
        }
    }

    public void setBackgroundForChildName(View fragmentView, Child c, String bkgName) {

        Child.GenderType genderType = (c==null ? Child.GenderType.UNDEFINDED : c.getGenderType());
        setBackgroundByGenderName(fragmentView, genderType, bkgName);
    }

    /**
     * The child argument does not influence styling. The accent tint and lighter accent ripple
     * match styleTimelineButton, and only the icon differs. A null button is ignored.
     */
    protected void styleAddButton(Resources res, FloatingActionButton button, Child c) {
        if(button==null)
            return;

        button.setBackgroundTintList(ColorStateList.valueOf(res.getColor(R.color.AppAccentColor)));
        button.setRippleColor(res.getColor(R.color.AppAccentColorLight));

        button.setImageResource(R.drawable.ic_action_add_24px);
    }

    protected void styleTimelineButton(Resources res, FloatingActionButton button, Child c) {
        if (button == null)
            return;

            button.setBackgroundTintList(ColorStateList.valueOf(res.getColor(R.color.AppAccentColor)));
            button.setRippleColor(res.getColor(R.color.AppAccentColorLight));

        button.setImageResource(R.drawable.ic_action_timeline_24dp);
    }

    /**
     * Same rule as BaseActivity.checkPermissions, requesting at the first missing permission. The
     * cast requires getActivity() to be an AppCompatActivity.
     */
    protected boolean checkAndRequestPermissions(int feature) {
        String[] permissions = PermissionHelper.getInstance().permissionsFor(feature);

        for (int i = 0; i < permissions.length; i++) {
            // getActivity() is used for both the check and the request, so this must run while the
            // fragment is attached.
            if(ContextCompat.checkSelfPermission(getActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                app.chart.helpers.PermissionHelper.requestPermissions((AppCompatActivity) getActivity(), feature, false);
                return false;
            }
        }

        return true;
    }

    protected void setActionBarTitles(int title, int subtitle) {
        // Requires an attached AppCompatActivity host, because the cast and getSupportActionBar()
        // are not guarded. A missing action bar is tolerated and nothing changes.
        AppCompatActivity act = (AppCompatActivity)getActivity();
        ActionBar toolbar = act.getSupportActionBar();
        if(toolbar!=null) {
            // Both ids are applied unconditionally, unlike the String variants below, which skip
            // null texts.
            toolbar.setTitle(title);
            toolbar.setSubtitle(subtitle);
        }
    }

    protected void setActionBarTitle(int title, String subtitle) {
        AppCompatActivity act = (AppCompatActivity)getActivity();
        ActionBar toolbar = act.getSupportActionBar();
        if(toolbar!=null) {
            toolbar.setTitle(title);
            // A null subtitle leaves that text as it was.
            if(subtitle!=null)
                toolbar.setSubtitle(subtitle);
        }
    }

    protected void setActionBarTitleAndSubtitle(String title, int subtitle) {
        AppCompatActivity act = (AppCompatActivity)getActivity();
        ActionBar toolbar = act.getSupportActionBar();
        if(toolbar!=null) {
            // A null title leaves that text as it was, while subtitle is always applied.
            if(title!=null)
                toolbar.setTitle(title);
            toolbar.setSubtitle(subtitle);
        }
    }

    /**
     * Each null argument keeps the current text. An empty string is not null, so it still replaces
     * the text.
     */
    protected void setActionBarTexts(String title, String subtitle) {
        AppCompatActivity act = (AppCompatActivity)getActivity();
        ActionBar toolbar = act.getSupportActionBar();
        if(toolbar!=null) {
            if(title!=null)
                toolbar.setTitle(title);
            if(subtitle!=null)
                toolbar.setSubtitle(subtitle);
        }
    }
}
