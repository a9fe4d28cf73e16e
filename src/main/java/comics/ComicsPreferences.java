/*
 * Keeps one lazily made instance, whose getters read PrefsStore on every call, so changes made
 * elsewhere show at once.
 */
package comics;

import app.chart.helpers.PrefsStore;

/**
 * Which helpers the main screen offers, kept in the default preferences through PrefsStore. Both
 * buttons are on unless switched off; the status tooltip stops once the user has opened the info,
 * which tells the same.
 */
public class ComicsPreferences {

    private static final String FAB_OFF = "comics_fab_off";
    private static final String ANIMATIONS_FAB_OFF = "comics_animations_fab_off";
    private static final String INFO_OPENED = "comics_info_opened";

    private static ComicsPreferences instance;

    /**
     * synchronized, so two threads cannot each create an instance.
     */
    public static synchronized ComicsPreferences getInstance() {
        if (instance == null) {
            instance = new ComicsPreferences();
        }
        return instance;
    }

    public void notifyInfoOpened() {
        // Counts the openings instead of setting a flag; any count above zero turns the status
        // tooltip off.
        PrefsStore.getInstance().putInt(INFO_OPENED, PrefsStore.getInstance().getInt(INFO_OPENED) + 1);
    }

    public boolean isFabEnabled() {
        return !PrefsStore.getInstance().getBoolean(FAB_OFF);
    }

    public boolean isAnimationsFabEnabled() {
        return !PrefsStore.getInstance().getBoolean(ANIMATIONS_FAB_OFF);
    }

    public boolean isStatusTooltipDisabled() {
        return PrefsStore.getInstance().getInt(INFO_OPENED) > 0;
    }
}
