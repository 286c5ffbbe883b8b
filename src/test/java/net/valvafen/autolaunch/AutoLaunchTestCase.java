package net.valvafen.autolaunch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The app as Android runs it, with Glob installed or not, and what the app asked of Android. */
@RunWith(RobolectricTestRunner.class)
public abstract class AutoLaunchTestCase {

    protected final AutoLaunchApp app = (AutoLaunchApp) RuntimeEnvironment.getApplication();

    protected SharedPreferences settings() {
        return app.getSharedPreferences(AutoLaunchConstants.PREFERENCE_FILE, 0);
    }

    /** Turns on each of these settings. */
    protected void enable(String... keys) {
        for (String key : keys)
            settings().edit().putBoolean(key, true).commit();
    }

    protected void installGlob(String packageName, int versionCode) {
        PackageInfo glob = new PackageInfo();
        glob.packageName = packageName;
        glob.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(glob);
    }

    /** Sends a broadcast as the system or Glob would, and lets the main thread run. */
    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle(0);
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ServiceController<AutoLaunchService> service;

    /** Hands a start intent to AutoLaunchService, created on the first one as Android does. */
    protected void startService(Intent intent) {
        if (service == null)
            service = Robolectric.buildService(AutoLaunchService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    protected void startService(String marker) {
        startService(new Intent().putExtra(marker, "y"));
    }

    protected Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }
}
