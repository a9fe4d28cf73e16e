package net.soltarel.littlefairy.ui.onboarding;

import app.fragments.BaseActivity;

/**
 * Host of the onboarding pages (account, parent, child, birth date). With the extra
 * "Onboarding_child_only" only the child pages are shown.
 */
public class OnboardingActivity extends BaseActivity {
}
