/*
 * Shows the current child's photo and then plays a chain of text animations over it. onCreateView
 * inflates the layout and sets either the photo, resized, or a placeholder image.
 * onActivityCreated stores the resources and calls startSequence, which fades the image in with
 * this fragment as the animation listener. Each onAnimationEnd raises step and starts the next
 * text animation with the same listener, so the chain runs through steps 1 to 5. The callbacks
 * share rootView, animationText, resources and step, and they need onCreateView and
 * onActivityCreated to have run first.
 */
package app.fragments;

import app.manager.UIManager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.chart.helpers.AppLog;
import app.setup.ActivitySetup;

import net.soltarel.elraton.R;

public class BabyBigFragment extends BaseFragment implements Animation.AnimationListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; startSequence reads it, so the sequence
     * can only start while the view exists.
     */
    private View rootView = null;
    private UIManager uiManager = null;
    /**
     * Counts finished animations since startSequence: 1 to 5 pick the next text, and any higher
     * value matches no branch, so the chain stops.
     */
    private int step = 0;
    /**
     * Assigned only in startSequence; the same-named local in onCreateView does not set this
     * field.
     */
    private TextView animationText = null;
    private ImageView childrenImage = null;
    private Animation animation = null;
    /**
     * Set in onActivityCreated before startSequence, so onAnimationEnd can read strings from it.
     */
    private Resources resources = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before startSequence, because the animation callbacks use resources.
        resources = getActivity().getResources();
        ActivitySetup.apply((AppCompatActivity) getActivity());
        startSequence();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because onCreateView, which runs after onCreate, reads the photo from it.
        uiManager = UIManager.getInstance();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        AppLog.verbose("BabyBigFragment", this + " onCreateView [" + getFragmentName() + "]");
        rootView = inflater.inflate(R.layout.fragment_babybig, container, false);
        setFragmentBackgroundForChild(rootView, UIManager.getInstance().getCurrentChild());

        final ImageView children = rootView.findViewById(R.id.children);
        if (children != null) {
            final Bitmap photo = uiManager.getCurrentChildPhoto();
            // A null photo keeps the layout's default size with the placeholder; otherwise the
            // view is resized to the configured dimensions, truncated from float pixels to int.
            if(photo == null){
                children.setImageResource(R.drawable.applogo_undefined);
            }else {
                final ViewGroup.LayoutParams params = children.getLayoutParams();
                final Resources resources = getActivity().getResources();
                params.width = (int)resources.getDimension(R.dimen.photo_children_width);
                params.height = (int)resources.getDimension(R.dimen.photo_children_height);
                children.setLayoutParams(params);
                children.setImageBitmap(photo);
            }
        }

        // This local shadows the field, so only the colour is applied here.
        final TextView animationText = rootView.findViewById(R.id.animationText);
        if (animationText != null) {
            animationText.setTextColor(ContextCompat.getColor(getActivity(), R.color.AppAccentColor));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each item must exist in the menu, because findItem's result is used without a null
        // check.
        menu.findItem(R.id.action_person).setVisible(false);
        menu.findItem(R.id.action_animations).setVisible(false);
        menu.findItem(R.id.action_timeline).setVisible(false);
        menu.findItem(R.id.action_list_dentists).setVisible(false);
        menu.findItem(R.id.action_add_person).setVisible(false);
        menu.findItem(R.id.action_account).setVisible(false);
        menu.findItem(R.id.action_store).setVisible(false);
        menu.findItem(R.id.action_privacy_policy).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(false);
        menu.findItem(R.id.action_capture_screen).setVisible(false);
        menu.findItem(R.id.action_force_crash).setVisible(false);
        menu.findItem(R.id.action_privacy_policy).setVisible(false);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Incrementing first means the end of the photo fade gives step 1. For example: photo fade
        // ends, step 1 shows the smile text, its end gives step 2 with the name, and so on up to
        // step 5.
        step++;
        AppLog.debug("BabyBigFragment", "ANIMATION END (step = " + step + ")");
        if(step == 1){
            this.animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out2);
            // Registering this fragment again on each new animation is what chains the steps
            // together.
            this.animation.setAnimationListener(this);
            animationText.setText(resources.getString(R.string.anim_smile));
            // Only step 1 makes the text visible, and later steps rely on it staying visible.
            animationText.setVisibility(View.VISIBLE);
            animationText.startAnimation(this.animation);
        }else if(step == 2){
            // The display name comes straight from UIManager and is set as the text unchanged.
            final String name = uiManager.getCurrentDisplayName();
            this.animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out2);
            this.animation.setAnimationListener(this);
            animationText.setText(name);
            animationText.startAnimation(this.animation);
        }else if(step == 3){
            this.animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out3);
            this.animation.setAnimationListener(this);
            animationText.setText(resources.getString(R.string.anim_you_are));
            animationText.startAnimation(this.animation);
        }else if(step == 4){
            this.animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out3);
            this.animation.setAnimationListener(this);
            // Picks the female or male text from the current child's flag.
            animationText.setText(uiManager.isCurrentChildFemale() ? resources.getString(R.string.anim_grow_female) : resources.getString(R.string.anim_grow_male));
            animationText.startAnimation(this.animation);
        }else if(step == 5){
            // After this animation ends, step becomes 6 and no branch runs, so the sequence ends
            // here.
            this.animation = AnimationUtils.loadAnimation(getActivity(), R.anim.together);
            this.animation.setAnimationListener(this);
            animationText.setText(resources.getString(R.string.anim_big));
            animationText.startAnimation(this.animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public String getFragmentName() { return "BabyBigFragment"; }

    public void startSequence(){
        // Resetting step lets a repeat call start again from the first text.
        step = 0;
        this.animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out1);
        this.animation.setAnimationListener(this);
        this.childrenImage = rootView.findViewById(R.id.children);
        // The first animation runs on the image, and its end starts the text steps.
        this.childrenImage.startAnimation(animation);
        // Fetched after the image animation starts; the text is first used in the end callback.
        this.animationText = rootView.findViewById(R.id.animationText);
    }
}
