package common;

import app.morph.AppUtils;

import com.calroren.facemorphing.MainActivity;

/**
 * Actions of MainActivity's own buttons.
 */
public final class MainActivityActions {
    private MainActivityActions() {
    }

    /**
     * The feedback button: opens a mail to the developer.
     */
    public static void handleClick(MainActivity activity) {
        AppUtils.sendFeedbackEmail(activity);
    }
}
