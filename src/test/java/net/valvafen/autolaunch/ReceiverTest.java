/*
 * Drives the app's broadcast receivers and its activity-detection path the way Android would.
 * Boot, power, battery, Bluetooth, detection and Glob broadcasts go in. Each test then checks one
 * of three results: which start or stop intent AutoLaunchService is handed (told apart by its
 * marker extra), what was written to the state preferences, or what Play services was asked for.
 * Detections reach the app through the PendingIntent that AutoLaunchActivitiesTracker builds.
 * AutoLaunchActivitiesService is then run by hand on the recorded start. Each test turns on only
 * the setting keys it needs.
 */
package net.valvafen.autolaunch;

import static net.valvafen.autolaunch.AutoLaunchPreferences.*;
import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class ReceiverTest extends AutoLaunchTestCase {

    /**
     * The device the tests connect; the other address used below differs only in its last byte and
     * is never chosen.
     */
    private static final String DEVICE = "00:11:22:33:44:01";

    @Test
    public void bootRequestsActivityUpdatesAtTheLevelsInterval() {
        enable(KEY_ACTIVITY_DETECTION);
        settings().edit().putString(KEY_ACTIVITY_LEVEL, "1").commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The check relies on a second tracker giving back an equal PendingIntent, because Play
        // services keep requests in a map keyed by it; level "1" with detection on must lead to
        // updates every 15000 ms after boot.
        assertEquals(Long.valueOf(15000), ActivityRecognition.ActivityRecognitionApi.getDetectionInterval(
                new AutoLaunchActivitiesTracker(app, 0).getActivityDetectionPendingIntent()));
    }

    @Test
    public void failedConnectionIsRetriedTwice() {
        AutoLaunchActivitiesTracker tracker = new AutoLaunchActivitiesTracker(app, true, 0);
        tracker.buildGoogleApiClient();
        // Three failures are reported at once. Nothing is logged under the tracker's tag for 1999
        // ms, and at 2000 ms exactly two entries appear, so two retries are expected, both due
        // 2000 ms later, not three.
        for (int i = 0; i < 3; i++)
            tracker.onConnectionFailed(new ConnectionResult());
        idle(1999);
        assertEquals(0, ShadowLog.getLogsForTag("AutoLaunchActTracker").size());
        idle(1);
        assertEquals(2, ShadowLog.getLogsForTag("AutoLaunchActTracker").size());
    }

    /** The device recognises these activities and sends them to the PendingIntent that AutoLaunch asked for. */
    private void detect(int... typesAndConfidences) throws Exception {
        // Arguments come as pairs of type then confidence, so the count must be even.
        List<DetectedActivity> activities = new ArrayList<DetectedActivity>();
        for (int i = 0; i < typesAndConfidences.length; i += 2)
            activities.add(new DetectedActivity(typesAndConfidences[i], typesAndConfidences[i + 1]));
        Intent result = new Intent();
        new ActivityRecognitionResult(activities).putIn(result);
        // Sending with a fill-in intent merges the result extras into the service start, which
        // Robolectric only records. nextService then takes that start and the intent service is
        // run on it by hand.
        new AutoLaunchActivitiesTracker(app, 0).getActivityDetectionPendingIntent().send(app, 0, result);
        Robolectric.buildIntentService(AutoLaunchActivitiesService.class, nextService()).handleIntent();
        // Lets whatever the service posted to the main thread run before the test looks.
        idle(0);
    }

    private SharedPreferences state() {
        // Detection state the app writes is kept in this file, apart from the user settings.
        return app.getSharedPreferences(AutoLaunchConstants.SHARED_PREFERENCES_NAME, 0);
    }

    @Test
    public void drivingStartsGlobAndWalkingAfterItStopsIt() throws Exception {
        enable(KEY_DRIVING, KEY_DRIVING_STOP);
        // Vehicle at 75 with the default level starts Glob and marks driving. Walking at 50
        // afterwards stops it, clears the driving flag, sets the walking flag and stores a nonzero
        // walking time.
        detect(DetectedActivity.IN_VEHICLE, 75);
        assertTrue(nextService().hasExtra("StartFromActivity"));
        assertTrue(state().getBoolean(AutoLaunchConstants.ACTIVITY_DRIVING_KEY, false));
        detect(DetectedActivity.WALKING, 50);
        assertTrue(nextService().hasExtra("StopFromActivity"));
        assertTrue(state().getBoolean(AutoLaunchConstants.ACTIVITY_WALKING_KEY, false));
        assertFalse(state().getBoolean(AutoLaunchConstants.ACTIVITY_DRIVING_KEY, true));
        assertTrue(state().getLong(AutoLaunchConstants.ACTIVITY_WALKING_TIME_KEY, 0) > 0);
    }

    @Test
    public void drivingWinsOverWalkingAndWalkingStopsOnlyOnce() throws Exception {
        enable(KEY_DRIVING, KEY_DRIVING_STOP);
        // Both activities in one result: driving at 80 wins over walking at 90, so a start is
        // sent. Walking then stops Glob once, and a second walking report sends nothing more.
        detect(DetectedActivity.WALKING, 90, DetectedActivity.IN_VEHICLE, 80);
        assertTrue(nextService().hasExtra("StartFromActivity"));
        detect(DetectedActivity.WALKING, 90);
        assertTrue(nextService().hasExtra("StopFromActivity"));
        detect(DetectedActivity.WALKING, 90);
        assertNull(nextService());
    }

    @Test
    public void detectionLevelSetsTheConfidenceNeeded() throws Exception {
        enable(KEY_DRIVING, KEY_DRIVING_STOP);
        settings().edit().putString(KEY_ACTIVITY_LEVEL, "1").commit();
        // At level "1", vehicle at 89 with walking at 64 sends nothing, while vehicle at 90 starts
        // Glob. So the cutoff for driving lies between 89 and 90.
        detect(DetectedActivity.IN_VEHICLE, 89, DetectedActivity.WALKING, 64);
        assertNull(nextService());
        detect(DetectedActivity.IN_VEHICLE, 90);
        assertTrue(nextService().hasExtra("StartFromActivity"));
        settings().edit().putString(KEY_ACTIVITY_LEVEL, "2").commit();
        // After switching to level "2", walking even at 99 sends no stop.
        detect(DetectedActivity.WALKING, 99);
        assertNull(nextService());
    }

    private void power(int plugged) {
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The power-connected broadcast only hands a StartFromPower start to the service. The plug
        // type comes from the sticky battery broadcast, so that broadcast must be posted before
        // the start is delivered; 500 ms covers the launch delay.
        Intent start = nextService();
        assertTrue(start.hasExtra("StartFromPower"));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", plugged));
        startService(start);
        idle(500);
    }

    @Test
    public void acPowerLaunchesGlobAndUnplugStopsIt() {
        installGlob("net.valvafen.rttraffic16", 90);
        enable(KEY_AC, KEY_AUTO_STOP);
        // A plug value of 1 is BatteryManager.BATTERY_PLUGGED_AC, which matches the AC setting, so
        // Glob's package is launched.
        power(1);
        assertEquals("net.valvafen.rttraffic16", nextActivity().getPackage());
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(nextService().hasExtra("StopFromPower"));
    }

    @Test
    public void plugTypeMustMatchItsSetting() {
        installGlob("net.valvafen.rttraffic16", 90);
        enable(KEY_USB);
        // AC power while only the USB setting is on launches nothing.
        power(1);
        assertNull(nextActivity());
    }

    private Intent acl(String action, String address) {
        // Carries the remote device for the address as the system does when a link comes or goes.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void anyBluetoothDeviceStartsGlobWhenNoneIsChosen() {
        enable(KEY_BT, KEY_AUTO_BT_STOP);
        // With no chosen address, any device starts Glob. Turning the adapter off counts as a stop
        // even though that broadcast names no device.
        broadcast(acl(BluetoothDevice.ACTION_ACL_CONNECTED, DEVICE));
        assertTrue(nextService().hasExtra("StartFromBT"));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(nextService().hasExtra("StopFromBT"));
    }

    @Test
    public void onlyTheChosenDeviceCounts() {
        enable(KEY_BT, KEY_AUTO_BT_STOP);
        settings().edit().putString(KEY_MAC_ADDRESS, DEVICE).commit();
        // A connect and a disconnect from another address send nothing. For the chosen one, a
        // disconnect request is already enough to stop Glob.
        broadcast(acl(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:02"));
        broadcast(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, "00:11:22:33:44:02"));
        assertNull(nextService());
        broadcast(acl(BluetoothDevice.ACTION_ACL_CONNECTED, DEVICE));
        assertTrue(nextService().hasExtra("StartFromBT"));
        broadcast(acl(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, DEVICE));
        assertTrue(nextService().hasExtra("StopFromBT"));
    }

    @Test
    public void soundPlaysOnEachTriggerWhileItIsOn() {
        // Gives the app's start sound a known 100 ms length with no preparation delay, so the
        // shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                + "/" + R.raw.start), new ShadowMediaPlayer.MediaInfo(100, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects the shadow of each MediaPlayer the app creates, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        enable(KEY_AUTO_STOP);
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Sound is on by default, since only auto stop was enabled and the unplug still plays a
        // sound.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        broadcast(new Intent(AutoLaunchConstants.GLOB_TTS_STATUS));
        // Glob's TTS status broadcast makes a second player, which has been released by the time
        // the main thread is idle.
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        settings().edit().putBoolean(KEY_ACTIVITY_SOUND, false).commit();
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // With the sound setting off, another unplug creates no further player.
        assertEquals(2, players.size());
    }
}
