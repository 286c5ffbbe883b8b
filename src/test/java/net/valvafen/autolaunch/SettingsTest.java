/*
 * Opens the AutoLaunchPreferences screen under Robolectric and checks how its items depend on
 * installed Glob versions, the Bluetooth adapter, the privacy agreement and activity detection. It
 * also checks what the screen records on the app tracker and does to the process. Before each test
 * the privacy agreement is marked accepted and Bluetooth is on. Only tests that undo these see the
 * privacy screen or the enable request. open keeps the controller, so find, recreate and destroy
 * all act on the screen opened last.
 */
package net.valvafen.autolaunch;

import static net.valvafen.autolaunch.AutoLaunchPreferences.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognition;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class SettingsTest extends AutoLaunchTestCase {

    /**
     * The last screen opened; find and every lifecycle call go through it.
     */
    private ActivityController<AutoLaunchPreferences> controller;

    @Before
    public void privacyAcceptedAndBluetoothOn() {
        // The privacy flag lives in the default preferences, not the app's settings file;
        // answerPrivacy clears it to bring the privacy screen back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(KEY_PRIVACY, 1).commit();
        adapter().setEnabled(true);
    }

    private ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    /** Opens the settings as the launcher does. */
    private AutoLaunchPreferences open() {
        // setup runs the screen through create, start and resume; idle(0) then runs what was
        // posted meanwhile.
        controller = Robolectric.buildActivity(AutoLaunchPreferences.class).setup();
        idle(0);
        return controller.get();
    }

    private Preference find(String key) {
        return controller.get().findPreference(key);
    }

    @Test
    public void settingsScreenShowsEveryOption() {
        installGlob("net.valvafen.rttraffic16", 90);
        // With a Glob installed every item is enabled and the version summary and store links are
        // set. Checking AC writes straight to the settings file, no store dialog is shown, and the
        // screen name is recorded on the app tracker.
        open();
        assertNotNull(find(KEY_GENERAL));
        for (String key : Arrays.asList(KEY_MARKET_RATE, KEY_VERSION, KEY_AUTO_STOP, KEY_DRIVING,
                KEY_DRIVING_STOP, KEY_AC, KEY_USB, KEY_BT, KEY_ACTIVITY_DETECTION, KEY_ACTIVITY_LEVEL,
                KEY_ACTIVITY_SOUND, KEY_AUTO_BT_STOP, KEY_MAC_ADDRESS, KEY_MARKET_PLUGINS, KEY_START_WIDGET))
            assertTrue(key, find(key).isEnabled());
        assertEquals("1.0 Version Code 1", find(KEY_VERSION).getSummary());
        assertEquals("market://details?id=net.valvafen.autolaunch", find(KEY_MARKET_RATE).getIntent().getDataString());
        assertEquals(Intent.ACTION_VIEW, find(KEY_MARKET_PLUGINS).getIntent().getAction());
        ((CheckBoxPreference) find(KEY_AC)).setChecked(true);
        assertTrue(settings().getBoolean(KEY_AC, false));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("AutoLaunch Preference Screen",
                app.getTracker(AutoLaunchApp.TrackerName.APP_TRACKER).get("&cd"));
    }

    @Test
    public void oldGlobDisablesAutoStop() {
        // Versions 86 and 85 both leave the two stop items disabled, with the Bluetooth one
        // showing why, while AC stays usable.
        installGlob("net.valvafen.rttraffic16", 86);
        installGlob("net.valvafen.rttraffic", 85);
        open();
        assertFalse(find(KEY_AUTO_STOP).isEnabled());
        assertFalse(find(KEY_AUTO_BT_STOP).isEnabled());
        assertEquals(app.getText(R.string.auto_stop_wrong_version), ((CheckBoxPreference) find(KEY_AUTO_BT_STOP)).getSummaryOff());
        assertTrue(find(KEY_AC).isEnabled());
    }

    @Test
    public void withoutGlobTheStoreIsOffered() {
        // Without Glob the three trigger items are off and a dialog offers the store; its positive
        // button opens a store search.
        open();
        assertFalse(find(KEY_AC).isEnabled());
        assertFalse(find(KEY_USB).isEnabled());
        assertFalse(find(KEY_BT).isEnabled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://search?q=valvafen", nextActivity().getDataString());
    }

    private BluetoothDevice pair(String address, String name) {
        // A bonded device with a display name for the list.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void pairedDevicesFillTheListAndTheChosenOneNamesIt() {
        // The set keeps insertion order, so the list shows Car then Headset after the leading "Any
        // device" entry. The summary names the chosen address and follows a new choice.
        adapter().setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(
                pair("00:11:22:33:44:01", "Car"), pair("00:11:22:33:44:02", "Headset"))));
        settings().edit().putString(KEY_MAC_ADDRESS, "00:11:22:33:44:02").commit();
        open();
        ListPreference devices = (ListPreference) find(KEY_MAC_ADDRESS);
        assertArrayEquals(new CharSequence[] {"Any device", "Car", "Headset"}, devices.getEntries());
        assertEquals("Headset", devices.getSummary());
        devices.setValue("00:11:22:33:44:01");
        idle(0);
        assertEquals("Car", devices.getSummary());
    }

    @Test
    public void bluetoothOffIsAskedForAndTheListFillsWhenItComesOn() {
        adapter().setEnabled(false);
        // With the adapter off, the screen asks to enable it through startActivityForResult. The
        // STATE_ON broadcast rebuilds the list, which with no bonded devices holds only "No
        // device".
        open();
        IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        adapter().setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        assertArrayEquals(new CharSequence[] {"No device"}, ((ListPreference) find(KEY_MAC_ADDRESS)).getEntries());
    }

    @Test
    public void refusingBluetoothDisablesItsItems() {
        adapter().setEnabled(false);
        open();
        IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
        // Cancelling the enable request turns off the device list and both Bluetooth items.
        shadowOf(controller.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(find(KEY_MAC_ADDRESS).isEnabled());
        assertFalse(find(KEY_BT).isEnabled());
        assertFalse(find(KEY_AUTO_BT_STOP).isEnabled());
    }

    @Test
    public void noAdapterDisablesTheList() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Without a Bluetooth adapter a toast says so and the device list is off.
        open();
        assertEquals("Your device does not support BT", ShadowToast.getTextOfLatestToast());
        assertFalse(find(KEY_MAC_ADDRESS).isEnabled());
    }

    /** Opens the settings without privacy accepted, answers the privacy screen and returns the settings. */
    private AutoLaunchPreferences answerPrivacy(int button) {
        // Clearing the default preferences removes the accepted privacy that the setup method
        // stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        AutoLaunchPreferences screen = open();
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // The privacy activity is built from the very intent the settings started, so it sees that
        // intent's extras.
        GlobPrivacy privacy = Robolectric.buildActivity(GlobPrivacy.class, asked.intent).setup().get();
        assertEquals("AutoLaunch Agreements Screen",
                app.getTracker(AutoLaunchApp.TrackerName.APP_TRACKER).get("&cd"));
        // The clicked button finishes the privacy screen with a result code that is handed back to
        // the settings as their activity result.
        privacy.findViewById(button).performClick();
        assertTrue(privacy.isFinishing());
        shadowOf(screen).receiveResult(asked.intent, shadowOf(privacy).getResultCode(), null);
        return screen;
    }

    @Test
    public void acceptedPrivacyIsNotAskedAgain() {
        // After accepting, the settings stay open, and opening them again asks for nothing.
        assertFalse(answerPrivacy(R.id.privacy_accept).isFinishing());
        assertNull(shadowOf(open()).getNextStartedActivityForResult());
    }

    @Test
    public void refusedPrivacyClosesTheSettings() {
        assertTrue(answerPrivacy(R.id.privacy_refuse).isFinishing());
    }

    @Test
    public void detectionSwitchRequestsAndRemovesUpdates() {
        // The screen's own tracker; its PendingIntent is the key Play services keep the request
        // under.
        AutoLaunchActivitiesTracker tracker = open().MyActivityTracker;
        PendingIntent detections = tracker.getActivityDetectionPendingIntent();
        ((CheckBoxPreference) find(KEY_ACTIVITY_DETECTION)).setChecked(true);
        idle(0);
        assertEquals(Long.valueOf(0), ActivityRecognition.ActivityRecognitionApi.getDetectionInterval(detections));
        ((ListPreference) find(KEY_ACTIVITY_LEVEL)).setValue("2");
        idle(0);
        assertEquals(Long.valueOf(45000), ActivityRecognition.ActivityRecognitionApi.getDetectionInterval(detections));
        ((CheckBoxPreference) find(KEY_ACTIVITY_DETECTION)).setChecked(false);
        idle(0);
        assertNull(ActivityRecognition.ActivityRecognitionApi.getDetectionInterval(detections));
        ((ListPreference) find(KEY_ACTIVITY_LEVEL)).setValue("1");
        idle(0);
        assertNull(ActivityRecognition.ActivityRecognitionApi.getDetectionInterval(detections));
        assertTrue(tracker.mGoogleApiClient.isConnected());
        controller.destroy();
        assertFalse(tracker.mGoogleApiClient.isConnected());
    }

    @Test
    public void rotationKeepsTheAppRunning() {
        open();
        // Recreating the screen, as on rotation, leaves the process alive; finishing and
        // destroying it kills the app's own process.
        controller.recreate();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        controller.get().finish();
        controller.destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
