/*
 * On every broadcast, reads the user's switches from a multi-process preferences file, maps the
 * detection level to an interval and confidence thresholds, and optionally prepares a start sound.
 * It then acts on the intent action: boot, the TTS status reply, activity recognition results,
 * Bluetooth connect, disconnect or adapter off, and power connect or disconnect. Each branch that
 * fires sends an explicit intent to AutoLaunchService carrying one marker extra, such as
 * StartFromBT or StopFromPower, and the service decides from that extra whether to start or stop.
 * Driving and walking state lives in a separate private preferences file, so it survives between
 * broadcasts.
 */
package net.valvafen.autolaunch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class AutoLaunchReceiver extends BroadcastReceiver {


    /**
     * Set at the start of each onReceive and only used within that call.
     */
    private Context mContext = null;
    private MediaPlayer mediaPlayer;
    /**
     * These defaults are overwritten on every onReceive from the stored detection level. The two
     * confidences are compared against DetectedActivity.getConfidence(), which ranges from 0 to
     * 100.
     */
    private Long detectionInterval = AutoLaunchConstants.DETECTION_INTERVAL_LOW;
    private int drivingConfidence = AutoLaunchConstants.DRIVING_CONFIDENCE_LOW;
    private int walkingConfidence = AutoLaunchConstants.WALKING_CONFIDENCE_LOW;
    private static final String TAG = "AutoLaunchReceiver";

    /**
     * Created only on boot when detection is enabled; nothing here reads it after connect() is
     * called.
     */
    private AutoLaunchActivitiesTracker MyActivityTracker;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;

        int prefsMode = 0;
        // On API 11 and later, MODE_MULTI_PROCESS makes the file be reread from disk, so values
        // saved by another process are seen rather than a cached copy.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            prefsMode = Context.MODE_MULTI_PROCESS;

        SharedPreferences SP = context.getSharedPreferences(AutoLaunchConstants.PREFERENCE_FILE, prefsMode);
        boolean launch_ac = SP.getBoolean("launch_ac", false);
        boolean launch_usb = SP.getBoolean("launch_usb", false);
        boolean autostop = SP.getBoolean("auto_stop", false);
        boolean launch_bt = SP.getBoolean("launch_bt", false);
        boolean autobtstop = SP.getBoolean("auto_bt_stop", false);
        boolean auto_driving_stop = SP.getBoolean("auto_driving_stop", false);
        boolean launch_driving = SP.getBoolean("launch_driving", false);
        boolean activitiesDetection = SP.getBoolean("activity_detection", false);
        boolean activitiesSoundsDetection = SP.getBoolean("activity_detection_sound", true);
        // The level is stored as a string, so a non-numeric value makes parseInt throw. In the
        // branches below, 0 selects LOW, 1 selects MED, and any other number, including negatives,
        // selects HI.
        int activitiesDetectionLevel = Integer.parseInt(SP.getString("activity_detection_level", "0"));

        // An empty address means any Bluetooth device matches in the checks below.
        String mac_address_to_match = SP.getString("mac_address", "");

        // Example: a stored level of "1" gives the MED interval and MED thresholds for both
        // driving and walking.
        if (activitiesDetectionLevel == 0) {
            detectionInterval = AutoLaunchConstants.DETECTION_INTERVAL_LOW;
            drivingConfidence = AutoLaunchConstants.DRIVING_CONFIDENCE_LOW;
            walkingConfidence = AutoLaunchConstants.WALKING_CONFIDENCE_LOW;
        } else if (activitiesDetectionLevel == 1) {
            // Every 15 seconds
            detectionInterval = AutoLaunchConstants.DETECTION_INTERVAL_MED;
            drivingConfidence = AutoLaunchConstants.DRIVING_CONFIDENCE_MED;
            walkingConfidence = AutoLaunchConstants.WALKING_CONFIDENCE_MED;
        } else {
            // Every 45 seconds
            detectionInterval = AutoLaunchConstants.DETECTION_INTERVAL_HI;
            drivingConfidence = AutoLaunchConstants.DRIVING_CONFIDENCE_HI;
            walkingConfidence = AutoLaunchConstants.WALKING_CONFIDENCE_HI;
        }

        // A new player is built on each broadcast. The completion listener stops and releases it
        // once playback ends, so a player that was started frees itself.
        if (activitiesSoundsDetection) {
            mediaPlayer = MediaPlayer.create(mContext, R.raw.start);
            // MediaPlayer.create returns null when it fails, which is why every later start() is
            // guarded by a null check.
            if (mediaPlayer != null)
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.stop();
                        mp.release();
                    }
                });

        }


        String action = intent.getAction();
        Log.i(TAG, "Glob Auto Launch Event (Power, Bluetooth or Driving) trapped with action '" + action);

        // Any action except the TTS status reply sends an availability query; the reply comes back
        // to this receiver as GLOB_TTS_STATUS.
        if (!action.equals(AutoLaunchConstants.GLOB_TTS_STATUS)) {
            Intent tts_req = new Intent();
            tts_req.setAction(AutoLaunchConstants.GLOB_TTS_IS_AVAILABLE);
            mContext.sendBroadcast(tts_req);
        }

        // Check if we rebooted
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            // If detection is activated
            if (activitiesDetection) {

                // Create GoogleApiClient

                MyActivityTracker = new AutoLaunchActivitiesTracker(mContext, activitiesDetection, detectionInterval);

                // The client must be built before mGoogleApiClient can be connected; the tracker
                // receives the interval chosen above.
                MyActivityTracker.buildGoogleApiClient();
                MyActivityTracker.mGoogleApiClient.connect();
            }
        }


        // TTS REQUEST
        if (action.equals(AutoLaunchConstants.GLOB_TTS_STATUS)) {
            Intent intent2 = new Intent();
            intent2.putExtra("StartFromTTS", "y");
            intent2.setAction("net.valvafen.autolaunch.AutoLaunchService");
            intent2.setPackage(mContext.getPackageName());
            mContext.startService(intent2);
        }

        // ACTIVITY ACTION

        if (AutoLaunchConstants.ACTIVITY_ACTION.equals(action)) {

            // Each entry carries an activity type and a confidence; the list is matched against
            // the thresholds set above.
            ArrayList<DetectedActivity> detectedActivities = intent.getParcelableArrayListExtra(AutoLaunchConstants.ACTIVITY_EXTRA);

            // The reference to the Shared Preferences for Driving


            SharedPreferences mAppSharedPreference = mContext.getSharedPreferences(
                    AutoLaunchConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            // These flags hold the state decided by earlier batches; they let the branches below
            // tell a transition apart from a repeat.
            boolean ActivityDriving = mAppSharedPreference.getBoolean(AutoLaunchConstants.ACTIVITY_DRIVING_KEY,
                    false);

            boolean ActivityWalking = mAppSharedPreference.getBoolean(AutoLaunchConstants.ACTIVITY_WALKING_KEY,
                    false);

            Long ActivityDrivingTime = mAppSharedPreference.getLong(
                    AutoLaunchConstants.ACTIVITY_DRIVING_TIME_KEY, 0);

            Long ActivityWalkingTime = mAppSharedPreference.getLong(
                    AutoLaunchConstants.ACTIVITY_WALKING_TIME_KEY, 0);

            // One timestamp serves every matching entry in this batch.
            Long now = System.currentTimeMillis();

            boolean drivingDetected = false;
            boolean walkingDetected = false;


            // Only IN_VEHICLE and WALKING entries count, and each entry that qualifies writes the
            // time synchronously with commit(). Example: with drivingConfidence 70, IN_VEHICLE at
            // 75 sets drivingDetected, while IN_VEHICLE at 60 is ignored.
            for (DetectedActivity ThisResult : detectedActivities) {

                if (ThisResult.getType() == DetectedActivity.IN_VEHICLE) {
                    if (ThisResult.getConfidence() >= drivingConfidence) {
                        ActivityDrivingTime = now;
                        mAppSharedPreference.edit().putLong(AutoLaunchConstants.ACTIVITY_DRIVING_TIME_KEY,
                                ActivityDrivingTime).commit();
                        drivingDetected = true;

                    }
                } else if (ThisResult.getType() == DetectedActivity.WALKING) {

                    if (ThisResult.getConfidence() >= walkingConfidence) {
                        ActivityWalkingTime = now;
                        mAppSharedPreference.edit().putLong(AutoLaunchConstants.ACTIVITY_WALKING_TIME_KEY,
                                ActivityWalkingTime).commit();
                        walkingDetected = true;
                    }
                }

            }

            // Driving is tested before walking, so a batch that holds both counts as driving. Both
            // driving branches send the same start request, so a start goes out on every driving
            // batch; the service drops a start still waiting its delay before it schedules a new
            // one.
            if ((drivingDetected) && (!ActivityDriving)) {
                // If we detected we are driving, and we're not already stored as driving

                // Start Glob if ask for
                if (launch_driving) {
                    // Send sounds
                    if (activitiesSoundsDetection) {
                        if (mediaPlayer != null)
                            mediaPlayer.start();
                    }

                    Intent mintent = new Intent();
                    mintent.putExtra("StartFromActivity", "y");
                    mintent.setAction("net.valvafen.autolaunch.AutoLaunchService");
                    mintent.setPackage(mContext.getPackageName());
                    mContext.startService(mintent);
                }
                // Driving is set and walking cleared, so the next walking batch counts as a
                // transition and can request a stop.
                mAppSharedPreference.edit().putBoolean(AutoLaunchConstants.ACTIVITY_DRIVING_KEY,
                        true).putBoolean(AutoLaunchConstants.ACTIVITY_WALKING_KEY,
                        false).commit();

            } else if (drivingDetected) {

                // Start Glob if ask for
                if (launch_driving) {
                    // Send sounds
                    if (activitiesSoundsDetection) {
                        if (mediaPlayer != null)
                            mediaPlayer.start();
                    }

                    Intent mintent = new Intent();
                    mintent.putExtra("StartFromActivity", "y");
                    mintent.setAction("net.valvafen.autolaunch.AutoLaunchService");
                    mintent.setPackage(mContext.getPackageName());
                    mContext.startService(mintent);
                }

                mAppSharedPreference.edit().putBoolean(AutoLaunchConstants.ACTIVITY_DRIVING_KEY,
                        true).putBoolean(AutoLaunchConstants.ACTIVITY_WALKING_KEY,
                        false).commit();

            } else if ((walkingDetected) && (!ActivityWalking)) {

                // Stop Glob by activity detection
                if (auto_driving_stop) {
                    // Send sounds
                    if (activitiesSoundsDetection) {
                        if (mediaPlayer != null)
                            mediaPlayer.start();
                    }
                    Log.i(TAG, "Stopping Glob as stopped driving");
                    Intent mintent = new Intent();
                    mintent.putExtra("StopFromActivity", "y");
                    mintent.setAction("net.valvafen.autolaunch.AutoLaunchService");
                    mintent.setPackage(mContext.getPackageName());
                    mContext.startService(mintent);
                }

                // Walking is set and driving cleared, so the next driving batch takes the
                // transition branch again.
                mAppSharedPreference.edit().putBoolean(AutoLaunchConstants.ACTIVITY_WALKING_KEY,
                        true).putBoolean(AutoLaunchConstants.ACTIVITY_DRIVING_KEY,
                        false).commit();

            }
        }


        // BLUETOOTH

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && (launch_bt)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // The device matches when no address is stored, or when the stored string equals the
            // device's getAddress() exactly, case included.
            if ((mac_address_to_match.equals("")) || (mac_address_to_match.equals(device.getAddress()))) {
                Log.d(TAG, device.getAddress() + " matchs");
                if (activitiesSoundsDetection) {
                    if (mediaPlayer != null)
                        mediaPlayer.start();
                }
                Intent intent2 = new Intent();
                intent2.putExtra("StartFromBT", "y");
                intent2.setAction("net.valvafen.autolaunch.AutoLaunchService");
                intent2.setPackage(mContext.getPackageName());
                mContext.startService(intent2);
            } else {
                Log.d(TAG, device.getAddress() + " doesn't matchs or glob already running");
            }
        }

        // Both the disconnect request and the disconnect itself lead here, so one disconnection
        // can send two stop requests. The service drops a stop still waiting its delay before it
        // schedules a new one, so the two collapse into one.
        if (((BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action))
                || (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))) && (autobtstop)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if ((mac_address_to_match.equals("")) || (mac_address_to_match.equals(device.getAddress()))) {
                Log.d(TAG, device.getAddress() + " matchs");
                Log.i(TAG, "Stopping Glob for BT disconnection");
                if (activitiesSoundsDetection) {
                    if (mediaPlayer != null)
                        mediaPlayer.start();
                }
                Intent intent2 = new Intent();
                intent2.putExtra("StopFromBT", "y");
                intent2.setAction("net.valvafen.autolaunch.AutoLaunchService");
                intent2.setPackage(mContext.getPackageName());
                mContext.startService(intent2);
            } else {
                Log.d(TAG, device.getAddress() + " doesn't matchs");
            }
        }

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // If the extra is missing, the value is ERROR, which matches no case, so nothing
            // happens.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                // Only STATE_OFF is handled, and without an address check, since the adapter going
                // off is not tied to one device.
                case BluetoothAdapter.STATE_OFF:
                    if (autobtstop) {
                        Log.i(TAG, "Stopping Glob for BT disconnection");
                        if (activitiesSoundsDetection) {
                            if (mediaPlayer != null)
                                mediaPlayer.start();
                        }
                        Intent intent2 = new Intent();
                        intent2.putExtra("StopFromBT", "y");
                        intent2.setAction("net.valvafen.autolaunch.AutoLaunchService");
                        intent2.setPackage(mContext.getPackageName());
                        mContext.startService(intent2);
                    }
                    break;
            }
        }

        // POWER

        if (Intent.ACTION_POWER_CONNECTED.equals(action) && (launch_ac || launch_usb)) {
            if (activitiesSoundsDetection) {
                if (mediaPlayer != null)
                    mediaPlayer.start();
            }
            Intent intent2 = new Intent();
            intent2.putExtra("StartFromPower", "y");
            intent2.setAction("net.valvafen.autolaunch.AutoLaunchService");
            intent2.setPackage(mContext.getPackageName());
            mContext.startService(intent2);
        }

        // This uses the auto_stop switch alone, whatever the plug type was.
        if (Intent.ACTION_POWER_DISCONNECTED.equals(action) && (autostop)) {
            if (activitiesSoundsDetection) {
                if (mediaPlayer != null)
                    mediaPlayer.start();
            }
            Log.i(TAG, "Stopping Glob for Power disconnection");
            Intent intent2 = new Intent();
            intent2.putExtra("StopFromPower", "y");
            intent2.setAction("net.valvafen.autolaunch.AutoLaunchService");
            intent2.setPackage(mContext.getPackageName());
            mContext.startService(intent2);
        }

        // A player that no branch started is released here; a started one releases itself.
        if (mediaPlayer != null && !mediaPlayer.isPlaying())
            mediaPlayer.release();
    }
}
