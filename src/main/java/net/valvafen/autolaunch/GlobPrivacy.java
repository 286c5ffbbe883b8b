/*
 * Shows the privacy layout without a title bar, reports the screen to the app tracker, and returns
 * RESULT_OK or RESULT_CANCELED to the caller depending on which button handler runs.
 */
package net.valvafen.autolaunch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class GlobPrivacy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.glob_privacy);
        // Obtain the shared Tracker instance.
        AutoLaunchApp application = (AutoLaunchApp) getApplication();
        application.getTracker(AutoLaunchApp.TrackerName.APP_TRACKER);
        application.setTrackerScreen(AutoLaunchApp.TrackerName.APP_TRACKER, "AutoLaunch Agreements Screen");
    }

    /**
     * The single View parameter fits the signature Android requires for a layout onClick handler.
     */
    public void onAcceptPrivacy(View v) {
        setResult(RESULT_OK);
        finish();
    }

    public void onRefusePrivacy(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
