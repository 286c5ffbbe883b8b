/*
 * Turns start and stop requests, each marked by an intent extra, into delayed Handler messages;
 * scheduling a message first removes any pending one of the same kind, so bursts of requests
 * collapse into one. A start launches the chosen package as a remote service or through its
 * launcher activity, but only while the shared AutoLaunchApp.isGlobStarted flag is false. A stop
 * broadcasts PLUGINS_AUTO_LAUNCH once that flag is true, and retries until it is. Each request,
 * and each battery broadcast, pushes back a self-stop message, so the service ends after
 * STOP_DELAY without activity.
 */
package net.valvafen.autolaunch;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class AutoLaunchService extends Service {

    private final String TAG = "AutoLaunchService";

    /**
     * Registered only for a StartFromPower request, and unregistered in onDestroy.
     */
    private BatteryInfo MyBatteryInfo = new BatteryInfo();
    /**
     * Stays empty when neither candidate package is installed; the start paths check for this
     * before using it.
     */
    private String PackageToLaunch = "";

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current plug state
     * at once.
     */
    public class BatteryInfo extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Get preferences
                int prefsMode = 0;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    prefsMode = Context.MODE_MULTI_PROCESS;

                SharedPreferences SP = getBaseContext().getSharedPreferences(
                        AutoLaunchConstants.PREFERENCE_FILE, prefsMode);
                boolean launch_ac = SP.getBoolean("launch_ac", false);
                boolean launch_usb = SP.getBoolean("launch_usb", false);

                // Example: with launch_ac true and an AC plug, a start is scheduled; a USB plug
                // with launch_usb false, or any other plug type, does nothing.
                int plugState = intent.getIntExtra("plugged", 0);
                /* 0 means we are discharging, anything else means charging */
                if (plugState != 0) {
                    if (((plugState == BatteryManager.BATTERY_PLUGGED_AC) && launch_ac)
                            || ((plugState == BatteryManager.BATTERY_PLUGGED_USB) && launch_usb)) {
                        if (!PackageToLaunch.equals("")) {
                            Log.i(TAG, "Launching Glob for Power connection");
                            startGlobIfPossible();
                        }
                    }
                }
            }

            // Relaunch mHandler delay
            mHandler.removeMessages(MSG_STOP);
            // This runs for every broadcast delivered here, so while battery updates keep arriving
            // within STOP_DELAY, the service does not stop itself.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_STOP),
                    STOP_DELAY);
        }

    }

    private static final int MSG_STOP = AutoLaunchConstants.STOPSERVICE_MSG;
    private static final long STOP_DELAY = AutoLaunchConstants.STOPSERVICE_TIMEOUT;

    private static final int STOPGLOB_MSG = AutoLaunchConstants.STOPGLOB_MSG;
    private static final int STARTGLOB_MSG = AutoLaunchConstants.STARTGLOB_MSG;


    /**
     * The no-argument Handler uses the looper of the thread that builds the service, so messages
     * run one at a time on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Stops the service through an explicit intent to this package, which leads to
                // onDestroy.
                case MSG_STOP:

                    Log.d(TAG, "Try to stop service");
                    try {
                        Intent i = new Intent();
                        i.setAction("net.valvafen.autolaunch.AutoLaunchService");
                        i.setPackage(getPackageName());
                        getBaseContext().stopService(i);
                    } catch (Exception e) {
                        Log.e(TAG, "Impossible to stop net.valvafen.autolaunch.AutoLaunchService");
                    }
                    break;

                // Until the flag turns true, through a StartFromTTS request, this message
                // reschedules itself every STOPGLOB_TIMEOUT. It ends only when the flag is true or
                // the service goes away.
                case STOPGLOB_MSG:
                    Log.d(TAG, "STOPGLOB_MSG " + AutoLaunchApp.isGlobStarted);
                    if (AutoLaunchApp.isGlobStarted) {
                        Intent i = new Intent();
                        i.setAction(AutoLaunchConstants.PLUGINS_AUTO_LAUNCH);
                        getBaseContext().sendBroadcast(i);
                    } else {
                        Log.d(TAG, "STOPGLOB_MSG " + AutoLaunchApp.isGlobStarted + " retrying");
                        mHandler.removeMessages(STOPGLOB_MSG);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(STOPGLOB_MSG), AutoLaunchConstants.STOPGLOB_TIMEOUT);
                    }
                    break;

                // Skipped when the flag says the target is already running.
                case STARTGLOB_MSG:
                    Log.d(TAG, "STARTGLOB_MSG " + AutoLaunchApp.isGlobStarted);
                    if (!AutoLaunchApp.isGlobStarted) {
                        // Get preferences
                        int prefsMode = 0;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                            prefsMode = Context.MODE_MULTI_PROCESS;

                        SharedPreferences SP = getBaseContext().getSharedPreferences(
                                AutoLaunchConstants.PREFERENCE_FILE, prefsMode);
                        boolean start_widget_mode = SP.getBoolean("start_widget_mode", false);

                        // Launch Glob GUI
                        if (start_widget_mode) {
                            Intent intent = new Intent();
                            intent.setAction(AutoLaunchConstants.GLOB_REMOTE_SERVICE_ACTION);
                            intent.setPackage(PackageToLaunch);
                            getBaseContext().startService(intent);
                            Log.i(TAG, "Launching Glob in widget mode");
                        } else if (!PackageToLaunch.equals("")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            // NEW_TASK is needed to start an activity from a service context;
                            // RESET_TASK_IF_NEEDED brings an existing task forward in its launch
                            // state.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            intent.setPackage(PackageToLaunch);
                            getBaseContext().startActivity(intent);
                            Log.i(TAG, "Launching Glob in map/biker mode");
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Returning null means the service can only be started, not bound.
     */
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The flag is reset each time the service is created, so the running state must be learned
        // again from a TTS reply.
        AutoLaunchApp.isGlobStarted = false;

        // Guess which version is the best one to be launched
        ApplicationInfo appinfo16 = null;
        ApplicationInfo appinfo = null;
        int glob_v16 = 0;
        int glob_v = 0;

        // Each lookup throws NameNotFoundException when the package is missing, which leaves that
        // pair at null and 0.
        try {
            appinfo16 = getPackageManager().getPackageInfo("net.valvafen.rttraffic16", 0).applicationInfo;
            glob_v16 = getPackageManager().getPackageInfo("net.valvafen.rttraffic16", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            appinfo = getPackageManager().getPackageInfo("net.valvafen.rttraffic", 0).applicationInfo;
            glob_v = getPackageManager().getPackageInfo("net.valvafen.rttraffic", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Example: with both installed at version codes 20 and 25 for the plain and 16 variants,
        // the 16 variant wins; equal codes also pick the 16 variant.
        if ((appinfo16 != null) && (appinfo != null)) {
            if (glob_v > glob_v16)
                PackageToLaunch = "net.valvafen.rttraffic";
            else
                PackageToLaunch = "net.valvafen.rttraffic16";

        } else if (appinfo16 != null)
            PackageToLaunch = "net.valvafen.rttraffic16";
        else if (appinfo != null)
            PackageToLaunch = "net.valvafen.rttraffic";

        HandlerThread thread = new HandlerThread("AutoLaunchService",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

    }

    /**
     * The extras are checked in a fixed order and the first match wins; START_NOT_STICKY keeps the
     * system from restarting the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Setting the flag lets a pending stop retry go ahead, and makes a pending start do
        // nothing.
        if (intent.hasExtra("StartFromTTS")) {
            // net.valvafen.rttraffic16.tts.STATUS

            Log.d(TAG, "Glob is running from TTS check");
            AutoLaunchApp.isGlobStarted = true;

        } else if (intent.hasExtra("StopFromBT")) {
            // if we are requested to stop the app
            Log.d(TAG, "Stop From BT " + AutoLaunchApp.isGlobStarted);

            stopGlobIfPossible();
        } else if (intent.hasExtra("StopFromPower")) {
            // if we are requested to stop the app
            Log.d(TAG, "Stop From Power " + AutoLaunchApp.isGlobStarted);

            stopGlobIfPossible();

        } else if (intent.hasExtra("StopFromActivity")) {

            // if we are requested to stop the app
            Log.d(TAG, "Stop From Activity " + AutoLaunchApp.isGlobStarted);

            stopGlobIfPossible();

        } else if (intent.hasExtra("StartFromPower")) {

            // Starting is left to BatteryInfo, which checks the plug type against the preferences.
            getApplicationContext().registerReceiver(
                    MyBatteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        } else if (intent.hasExtra("StartFromBT")) {

            // if we are requested to start the app
            Log.d(TAG, "Start From BT " + AutoLaunchApp.isGlobStarted);

            startGlobIfPossible();
        } else if (intent.hasExtra("StartFromActivity")) {

            // if we are requested to start the app
            Log.d(TAG, "Start From Activity " + AutoLaunchApp.isGlobStarted);

            startGlobIfPossible();
        }

        return Service.START_NOT_STICKY;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, and the empty catch absorbs it.
            getApplicationContext().unregisterReceiver(MyBatteryInfo);
        } catch (Exception e) {

        }
    }


    /**
     * Example: two stop requests one second apart give a single STOPGLOB_MSG, sent
     * STOPGLOB_TIMEOUT after the second request, and the self-stop timer restarts each time.
     */
    private void stopGlobIfPossible() {

        // Wait for TTS delay and send the broadcast event
        mHandler.removeMessages(STOPGLOB_MSG);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(STOPGLOB_MSG), AutoLaunchConstants.STOPGLOB_TIMEOUT);

        // Relaunch mHandler delay
        mHandler.removeMessages(MSG_STOP);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_STOP), STOP_DELAY);
    }

    /**
     * Works the same way for starts: only the latest request's STARTGLOB_MSG survives, and the
     * self-stop timer restarts.
     */
    private void startGlobIfPossible() {

        // Wait for delay and bring activity in front
        mHandler.removeMessages(STARTGLOB_MSG);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(STARTGLOB_MSG), AutoLaunchConstants.STARTGLOB_TIMEOUT);

        // Relaunch mHandler delay
        mHandler.removeMessages(MSG_STOP);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_STOP), STOP_DELAY);
    }

}
