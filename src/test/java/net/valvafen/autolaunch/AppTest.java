/*
 * Checks two app-wide helpers under Robolectric. The app keeps one analytics tracker per tracker
 * name, each with its own tracking id, and sets a screen name only on a tracker it already holds.
 * AutoLaunchConstants turns each detected-activity type into its display text.
 */
package net.valvafen.autolaunch;

import static net.valvafen.autolaunch.AutoLaunchApp.TrackerName.*;
import static org.junit.Assert.*;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;

public class AppTest extends AutoLaunchTestCase {

    @Test
    public void oneTrackerPerNameAndScreensOnlyForExistingOnes() {
        // No global tracker has been asked for yet at this point, so setting its screen gives
        // null.
        assertNull(app.setTrackerScreen(GLOBAL_TRACKER, "Map"));
        Tracker tracker = app.getTracker(APP_TRACKER);
        assertSame(tracker, app.getTracker(APP_TRACKER));
        assertEquals("UA-00000000-1", tracker.get("&tid"));
        assertEquals("UA-00000000-2", app.getTracker(GLOBAL_TRACKER).get("&tid"));
        assertEquals("UA-00000000-0", app.getTracker(ECOMMERCE_TRACKER).get("&tid"));
        assertSame(tracker, app.setTrackerScreen(APP_TRACKER, "Map"));
        assertEquals("Map", tracker.get("&cd"));
    }

    @Test
    public void activityNames() {
        int[] types = {DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
                DetectedActivity.STILL, DetectedActivity.UNKNOWN, DetectedActivity.TILTING,
                DetectedActivity.WALKING, DetectedActivity.RUNNING, 6};
        // The last pair shows the fallback: a type that the list above does not name yields a
        // message ending in the number itself.
        String[] names = {"In a vehicle", "On a bicycle", "On foot", "Still", "Unknown", "Tilting", "Walking",
                "Running", "Unidentifiable activity: 6"};
        for (int i = 0; i < types.length; i++)
            assertEquals(names[i], AutoLaunchConstants.getActivityString(app, types[i]));
    }
}
