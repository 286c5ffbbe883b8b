/*
 * Builds and drives a preference screen for launch triggers, Bluetooth device choice and activity
 * detection, stored in a shared preferences file opened in multi-process mode where the platform
 * supports it. onCreate creates the activity tracker and its Google API client, asks for privacy
 * acceptance on first run, and greys out options based on which companion packages and versions
 * are installed. It also fills the Bluetooth device list, or asks the user to turn Bluetooth on.
 * Results from the privacy and Bluetooth requests arrive in onActivityResult, and preference
 * changes made while the screen is resumed go to onSharedPreferenceChanged, which starts, stops or
 * reschedules activity recognition through the tracker's client.
 */
package net.valvafen.autolaunch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.location.ActivityRecognition;

import java.util.Iterator;
import java.util.Set;

/**
 * Listens to its own preference store so that device-list summaries and activity recognition
 * follow the user's edits while the screen is in the foreground.
 */
public class AutoLaunchPreferences extends PreferenceActivity
implements OnSharedPreferenceChangeListener{

  /**
   * Created in onCreate and used for the whole life of the screen: its client is connected in
   * onStart and disconnected in onDestroy, and its pending intent and result callback serve every
   * recognition request.
   */
  protected AutoLaunchActivitiesTracker MyActivityTracker;
	private static final String TAG = "AutoLaunchPreference";

    public static final String KEY_AL_ROOT_PREF_ROOT = "autolaunch_pref_root";
    public static final String KEY_GENERAL = "general_category";
    public static final String KEY_MARKET_RATE = "market_rate";
    public static final String KEY_VERSION = "version";
    public static final String KEY_AUTO_STOP = "auto_stop";
    public static final String KEY_DRIVING = "launch_driving";
    public static final String KEY_DRIVING_STOP = "auto_driving_stop";
    public static final String KEY_AC = "launch_ac";
    public static final String KEY_USB = "launch_usb";
    public static final String KEY_BT = "launch_bt";
    public static final String KEY_ACTIVITY_DETECTION = "activity_detection";
    public static final String KEY_ACTIVITY_LEVEL = "activity_detection_level";
    public static final String KEY_ACTIVITY_SOUND = "activity_detection_sound";
    public static final String KEY_AUTO_BT_STOP = "auto_bt_stop";
    public static final String KEY_MAC_ADDRESS = "mac_address";
    public static final String KEY_MARKET_PLUGINS = "market_plugins";
    public static final String KEY_PRIVACY = "privacy";
    public static final String KEY_START_WIDGET = "start_widget_mode";
    public static final String KEY_ADS = "ads";
    /**
     * Request codes let onActivityResult tell the Bluetooth-enable answer apart from the privacy
     * answer.
     */
    private static int REQUEST_ENABLE_BT = 1000;
    private static final int REQUEST_PRIVACY = 1001;
    private static final int DIALOG_GOTO_MARKET = 1;

    private PreferenceScreen mALPrefScreen;
    private PreferenceCategory mGeneralPrefCategory;
    private Preference mMarketRate;
    private Preference mVersion;
    private Preference mMarketPlugins;
    private CheckBoxPreference mAutoStopCheckBox;
    private CheckBoxPreference mACCheckBox;
    private CheckBoxPreference mUSBCheckBox;
    private CheckBoxPreference mBTCheckBox;
    private CheckBoxPreference mAutoBTStopCheckBox;
    private ListPreference mBTList;
    /**
     * Filled only by SetBTDevice, so it stays null until Bluetooth has been found on at creation
     * or has been switched on afterwards.
     */
    private Set<BluetoothDevice> pairedDevices;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it hears adapter state changes for
     * as long as the screen exists.
     */
    private BTReceiver BTEvent = new BTReceiver();
    /**
     * Stays true unless Bluetooth was already on in onCreate; the receiver reads it to decide
     * whether the device list still needs filling when the adapter reports it is on.
     */
    private boolean BTWasOff = true;
    
   @Override
    protected void onDestroy() {
    	// Mirrors the connect in onStart, and the receiver is released before the activity goes
    	// away.
    	MyActivityTracker.mGoogleApiClient.disconnect();
        unregisterReceiver(BTEvent);
        // Only when the screen is left for good, not when it is recreated, e.g. on rotation.
        if (isFinishing())
            android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
      // Only DIALOG_GOTO_MARKET is built here; any other id returns null, so showDialog must not
      // be called with another value.
      switch (id) {
      case DIALOG_GOTO_MARKET:
        AlertDialog alert = new AlertDialog.Builder(this)
          .setTitle(R.string.Preferences)
          .setMessage(R.string.alert_goto_market)
          .setPositiveButton(R.string.alert_dialog_yes,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // "Yes" opens a store search through the system's view intent; "No" just closes
                // the dialog.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                  "market://search?q=valvafen")));
              }
            })
          .setNegativeButton(R.string.alert_dialog_no,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // do nothing
              }
            }).create();
        return alert;
      }
      return null;
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preference manager must get its file name and mode before
        // addPreferencesFromResource, or the screen would bind to the default store.
        super.onCreate(savedInstanceState);

        // We want to set the Preferences to be seen globally by all the AutoLaunch processes
        // On Android 3.0 or later the preferences are opened in multi-process mode
        final PreferenceManager pManager = getPreferenceManager();
        final int mPrefMode;

        // Multi-process mode exists only from Honeycomb on; older releases fall back to a private
        // file.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
             mPrefMode = Context.MODE_MULTI_PROCESS;
        } else
        	mPrefMode = Context.MODE_PRIVATE;

        pManager.setSharedPreferencesName(AutoLaunchConstants.PREFERENCE_FILE);
        pManager.setSharedPreferencesMode(mPrefMode);

        // The privacy flag is read from, and written to, the default preferences, not the named
        // file the screen uses, so both places must keep to that same store.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Maps the stored level string to an interval: "0" gives LOW, "1" gives MED and any other
        // number, e.g. "2", gives HI; text that is not a number would throw in Integer.parseInt.
        Long DetectIntv = 0L;
    	if (Integer.parseInt(pManager.getSharedPreferences().getString(KEY_ACTIVITY_LEVEL, "0")) == 0)
    		DetectIntv = AutoLaunchConstants.DETECTION_INTERVAL_LOW;
    	else if (Integer.parseInt(pManager.getSharedPreferences().getString(KEY_ACTIVITY_LEVEL, "0")) == 1)
    		DetectIntv = AutoLaunchConstants.DETECTION_INTERVAL_MED;
    	else
    		DetectIntv = AutoLaunchConstants.DETECTION_INTERVAL_HI;
    	
    	// Initialize the AutoLaunchActivitiesTracker
    	MyActivityTracker = new AutoLaunchActivitiesTracker(getBaseContext(), DetectIntv);
    	// Register ConnectionCallbacks and OnConnectionFailedListener for service to base context 
    	// and start tracking
    	MyActivityTracker.buildGoogleApiClient();
    	
        // First run ask for user privacy
        Integer Ver = prefs.getInt(KEY_PRIVACY, 0);
        // Any stored value above zero counts as accepted; onActivityResult writes 1 when the user
        // agrees, so the question is asked only until then.
        if (Ver > 0){
        	Log.i(TAG, "Privacy has been accepted with version: "+Ver);
        }
        else{
        	// no preferences about privacy yet
        	Log.i(TAG, "Privacy has been not be accepted yet ask user");
	        // The answer comes back through onActivityResult with REQUEST_PRIVACY; setup below
	        // goes on at once without waiting for it.
	        Intent PrivacyIntent = new Intent().setClass(this, GlobPrivacy.class);
	        startActivityForResult(PrivacyIntent, REQUEST_PRIVACY);
        }

        // Get the Analytics Tracker to track AutoLaunch preferences page view
        ((AutoLaunchApp) getApplication()).getTracker(AutoLaunchApp.TrackerName.APP_TRACKER);
        ((AutoLaunchApp) getApplication()).setTrackerScreen(AutoLaunchApp.TrackerName.APP_TRACKER, "AutoLaunch Preference Screen");
        // Reference in preferences XML file
        this.addPreferencesFromResource(R.xml.autolaunch_preferences);
        // The casts assume the XML declares each key with the matching preference type; a
        // different type would throw ClassCastException here.
        mGeneralPrefCategory = (PreferenceCategory) getPreferenceScreen().findPreference(KEY_GENERAL);
        mALPrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference(KEY_AL_ROOT_PREF_ROOT);
        mACCheckBox = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_AC);
        mUSBCheckBox = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_USB);
        mMarketRate = getPreferenceScreen().findPreference(KEY_MARKET_RATE);
        mVersion = getPreferenceScreen().findPreference(KEY_VERSION);
        mAutoStopCheckBox = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_AUTO_STOP);
        mBTCheckBox = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_BT);
        mAutoBTStopCheckBox = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_AUTO_BT_STOP);
        mMarketPlugins = getPreferenceScreen().findPreference(KEY_MARKET_PLUGINS);
        mBTList = (ListPreference) getPreferenceScreen().findPreference(KEY_MAC_ADDRESS);


        // Check RT Traffic installed and its version
        int correctpkg = 0; // pro version
        int correctpkglite = 0; // free version
        // A missing package leaves its version at 0, which is below both thresholds.
        int correctversion = 87; // before that pro version no AutoStop allowed for widget mode
        int correctversionlite = 86; // before that free version no AutoStop allowed for widget mode
        ApplicationInfo rttrafficinfo;
        ApplicationInfo rttrafficinfolite;
        rttrafficinfo = null;
        rttrafficinfolite = null;

        // Each lookup is separate, so finding only one of the two packages is fine; the
        // ApplicationInfo stays null for the one not found.
        try {    
			rttrafficinfo = getPackageManager().getPackageInfo("net.valvafen.rttraffic16", 0).applicationInfo;
			correctpkg = getPackageManager().getPackageInfo("net.valvafen.rttraffic16", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	correctpkg = 0;
        }
    	try {
    		rttrafficinfolite = getPackageManager().getPackageInfo("net.valvafen.rttraffic", 0).applicationInfo;
    		correctpkglite = getPackageManager().getPackageInfo("net.valvafen.rttraffic", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
    	
    	// Auto-stop is disabled only when both packages are too old or missing: e.g. versions 90
    	// and none passes, since 90 is at least 87, while 80 and 85 disables both auto-stop boxes.
    	if (correctpkg < correctversion && correctpkglite < correctversionlite){
    			// Wrong RT or RT traffic version disable AutoStop list item
    			mAutoStopCheckBox.setEnabled(false);
    			mAutoStopCheckBox.setSummaryOn(getText(R.string.auto_stop_wrong_version));
    			mAutoStopCheckBox.setSummaryOff(getText(R.string.auto_stop_wrong_version));
    			mAutoBTStopCheckBox.setEnabled(false);
    			mAutoBTStopCheckBox.setSummaryOn(getText(R.string.auto_stop_wrong_version));
    			mAutoBTStopCheckBox.setSummaryOff(getText(R.string.auto_stop_wrong_version));
    	}

    	// if RT Traffic is not installed disable AutoLaunch feature
        if (rttrafficinfo == null && rttrafficinfolite == null) {
        	// With neither package installed, the three launch triggers cannot be turned on and
        	// the user is offered the store search dialog.
        	mACCheckBox.setEnabled(false);
        	mUSBCheckBox.setEnabled(false);
        	mBTCheckBox.setEnabled(false);
        	showDialog(DIALOG_GOTO_MARKET);
        }
        
        // Tapping the rate item opens this app's own store page, built from the package name so it
        // follows any rename.
        Intent ratePage = new Intent();
        ratePage.setAction(Intent.ACTION_VIEW);
        ratePage.setData(Uri.parse("market://details?id="+getPackageName())); 
        mMarketRate.setIntent(ratePage); 

		// The plugins item opens a store search instead of a single page.
		Intent pluginsPage = new Intent();
		pluginsPage.setAction(Intent.ACTION_VIEW);
		pluginsPage.setData(Uri.parse("market://search?q=\"plugin glob\""));
		mMarketPlugins.setIntent(pluginsPage);
       
        // Registered before the adapter check, so a switch-on caused by the enable request below
        // still reaches BTReceiver.
        registerReceiver(BTEvent,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)); 
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the device list is disabled and never filled, so pairedDevices stays
        // null.
        if (mBluetoothAdapter == null) {
        	Toast.makeText(
        			getBaseContext(), 
        			"Your device does not support BT",
        			Toast.LENGTH_LONG).show();
            Log.d(TAG,"Your device does not support BT");
            mBTList.setEnabled(false);
        }
        else if (!mBluetoothAdapter.isEnabled()) {
            // The list is filled later: by BTReceiver when the adapter reports STATE_ON, since
            // this flag stays true.
            BTWasOff = true;
        	Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        	startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
        }
        else {
        	// Clearing the flag keeps a later STATE_ON broadcast from rebuilding a list that is
        	// already filled.
        	BTWasOff = false;
        	SetBTDevice();
        }
        
        // Display our app name and current version in preferences summary version item
        String appName = "Unknown";
        // The summary falls back to "Unknown" if the package info cannot be read.
        try {
            ComponentName comp = new ComponentName(getBaseContext(), getPackageName());
            PackageInfo pinfo = getBaseContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            appName = pinfo.versionName+" Version Code "+pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        mVersion.setSummary(appName);
        
        // An explicit intent: the class name is looked up inside this app's own package, so the
        // service must be declared in this app.
        Intent intent = new Intent();
        intent.setAction("anagog.pd.service.MobilityService");
        intent.setClassName(getPackageName(), "anagog.pd.service.MobilityService");
        startService(intent);
    }


	/**
	 * Connecting here pairs with the disconnect in onDestroy; recognition requests made from
	 * onSharedPreferenceChanged use this client.
	 */
	@Override 
    protected void onStart() { 
		super.onStart(); 
		// Connect the client.
        MyActivityTracker.mGoogleApiClient.connect();
        // Start and stop reports are paired in onStart and onStop so analytics counts only the
        // time the screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this); 
	} 
	
	@Override 
    protected void onStop() { 
		GoogleAnalytics.getInstance(this).reportActivityStop(this); 
        super.onStop(); 
	} 

	
    /**
     * Handles both request codes from onCreate; any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_ENABLE_BT) {
            // Disable the BT items if the request was not successful
            if (resultCode != RESULT_OK) {
            	// A refused or cancelled enable disables everything that needs Bluetooth: the
            	// device list, the trigger box and the auto-stop box.
            	Log.d(TAG,"REQUEST_ENABLE_BT resultCode: "+resultCode+ " = -1 or 0");
            	mBTList.setEnabled(false);
            	mBTCheckBox.setEnabled(false);
            	mAutoBTStopCheckBox.setEnabled(false);
            }
        } else if (requestCode == REQUEST_PRIVACY) {
            // Only RESULT_OK counts as agreement; back or cancel closes the screen, so it cannot
            // be used before acceptance.
            if (resultCode == RESULT_OK) {
            	// Save the pref about user accept privacy so we don't have to ask him again
            	Log.i(TAG,"User accepted user agreements");
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            	SharedPreferences.Editor editor = prefs.edit();
                // Writing 1 makes the "> 0" test in onCreate pass from now on.
                editor.putInt(KEY_PRIVACY, 1); // User accepted Privacy
                editor.commit();
            } else {
            	Log.e(TAG,"User didn't accept user agreements");
            	this.finish();
            }
        }
    }

    /**
     * Registration here pairs with the removal in onPause, so change callbacks arrive only while
     * the screen is in the foreground.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	// The activity must register on each shared preference in order to be 
    	// called when on of them change
    	getPreferenceScreen().getSharedPreferences()
    	.registerOnSharedPreferenceChangeListener(this);
    }    

    /**
     * Edits made while paused are not seen here; onResume registers again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // preferences are not visible so it is safe to unregister 
        // the listener
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Three keys are handled: device choice, the detection switch, and the detection level, the
     * last only while detection is on. Other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The summary is first reset to the "any device" text and then replaced by the name of the
        // paired device whose address matches the stored value; with no match the reset text
        // stays.
        if (key.equals(KEY_MAC_ADDRESS)) {
        	mBTList.setSummary(getResources().getText(R.string.any_bt_device));
    		String macValue = sharedPreferences.getString(key,"");
    		BluetoothDevice btDevice;
    		// Relies on SetBTDevice having filled pairedDevices before the list can be changed.
    		if (pairedDevices.size() > 0) {
    			// There are paired devices. Get the name and address of each paired device.
    			for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext();) {
    				btDevice = iterator.next();
    				if (macValue.equals(btDevice.getAddress())){
    					mBTList.setSummary(btDevice.getName());
    					break;
    				}
    			}
    		}
        } else if (key.equals(KEY_ACTIVITY_DETECTION)) {
        	// Turning detection on asks for updates at the interval for the current level; turning
        	// it off removes them, while the client itself stays connected.
        	boolean detectMotion = sharedPreferences.getBoolean(key, false); 
        	if (detectMotion) {
        		Long NotifyIntv = 0L;
            	// Same level-to-interval mapping as in onCreate: "0" LOW, "1" MED, anything else
            	// HI.
            	if (Integer.parseInt(sharedPreferences.getString(KEY_ACTIVITY_LEVEL, "0")) == 0)
                    NotifyIntv = AutoLaunchConstants.DETECTION_INTERVAL_LOW;
                else if (Integer.parseInt(sharedPreferences.getString(KEY_ACTIVITY_LEVEL, "0")) == 1)
                	NotifyIntv = AutoLaunchConstants.DETECTION_INTERVAL_MED;
                else 
                	NotifyIntv = AutoLaunchConstants.DETECTION_INTERVAL_HI;
            	
            	// The tracker is the result callback, so success or failure of the request is
            	// reported to it and not here.
            	ActivityRecognition.ActivityRecognitionApi
                        .requestActivityUpdates(MyActivityTracker.mGoogleApiClient,
                        		NotifyIntv, MyActivityTracker.getActivityDetectionPendingIntent())
            	        .setResultCallback(MyActivityTracker);
        		Log.i(TAG,"Request start activity recognition ("+ NotifyIntv/1000 +")");
        	} else {
        		// Disable user motion detection but framework remain active
            	ActivityRecognition.ActivityRecognitionApi
		                .removeActivityUpdates(MyActivityTracker.mGoogleApiClient,
		                	    MyActivityTracker.getActivityDetectionPendingIntent())
            	        .setResultCallback(MyActivityTracker);
        		Log.i(TAG,"Request stop activity recognition");
        	}
        } else if (key.equals(KEY_ACTIVITY_LEVEL) && sharedPreferences.getBoolean(KEY_ACTIVITY_DETECTION, false)) {
        	// Stop existing activity framework
        	// While detection is on, a level change removes the current updates and then requests
        	// them again with the new interval. Both results go to the tracker as its result callback.
        	ActivityRecognition.ActivityRecognitionApi
	                .removeActivityUpdates(MyActivityTracker.mGoogleApiClient,
	                		MyActivityTracker.getActivityDetectionPendingIntent())
        	        .setResultCallback(MyActivityTracker);
    		Log.i(TAG,"Request stop activity recognition");

    		// Start activity framework with new intervall
        	Long NotifyIntv = 0L;
        	// Here the key is the level itself, so the new value is read straight from it.
        	if (Integer.parseInt(sharedPreferences.getString(key, "0")) == 0)
                NotifyIntv = AutoLaunchConstants.DETECTION_INTERVAL_LOW;
            else if (Integer.parseInt(sharedPreferences.getString(key, "0")) == 1)
            	NotifyIntv = AutoLaunchConstants.DETECTION_INTERVAL_MED;
            else 
            	NotifyIntv = AutoLaunchConstants.DETECTION_INTERVAL_HI;
        	
        	// Asked only after the remove call is issued above; the log shows the interval in
        	// seconds, e.g. 30000 ms logs as 30.
        	ActivityRecognition.ActivityRecognitionApi
                    .requestActivityUpdates(MyActivityTracker.mGoogleApiClient,
                    		NotifyIntv, MyActivityTracker.getActivityDetectionPendingIntent())
        	        .setResultCallback(MyActivityTracker);
    		Log.i(TAG,"Request start activity recognition frequency update ("+ NotifyIntv/1000 +")");
        }
    }    
    
    
	/**
	 * Rebuilds the device list's entries from the adapter's bonded devices and sets the summary to
	 * the stored device's name when one matches.
	 */
	public void SetBTDevice() {   
        pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        // Default list for when nothing is paired: one "no device" entry whose value is an empty
        // string.
        CharSequence[] entries = new CharSequence[1];
        CharSequence[] entryValues = new CharSequence[1];
		SharedPreferences prefs = this.getPreferenceScreen().getSharedPreferences();
		String macValue = prefs.getString(KEY_MAC_ADDRESS,"");
    	
        entries[0] = this.getResources().getText(R.string.no_bt_device);
        entryValues[0] = "";
        // With N paired devices both arrays are rebuilt at size N+1: slot 0 is "any device" and
        // slots 1..N hold names and addresses, e.g. two devices give three entries.
        if (pairedDevices.size() > 0) {
        	entries = new CharSequence[1+pairedDevices.size()];
        	entryValues = new CharSequence[1+pairedDevices.size()];
        	entries[0] = this.getResources().getText(R.string.any_bt_device);
       		entryValues[0] = "";
			BluetoothDevice device;
			// The index starts at 1 because slot 0 is taken by the "any device" entry.
			int i=1;
			for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext();) {
			    device = iterator.next();
			    // Add the name and address to the list entries
			    entries[i] = device.getName();
			    entryValues[i] = device.getAddress();
			    // If no bonded address equals the stored value, the summary is left as it was.
			    if (macValue.equals(device.getAddress())){
        			mBTList.setSummary(device.getName());
			    }
           		i++;
			}
        }
        // Entries and values must stay the same length and order, since ListPreference matches
        // them by index.
        mBTList.setEntries(entries);
        mBTList.setEntryValues(entryValues);
	}

    /**
     * Inner class so it can read BTWasOff and call SetBTDevice on the enclosing screen.
     */
    public class BTReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Of the four states only STATE_ON does work; off and turning-on states only log or
            // pass.
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch(state){
                case(BluetoothAdapter.STATE_OFF):
                    Log.d(TAG,"BT Disabled");
                    break;
                case(BluetoothAdapter.STATE_TURNING_OFF):
                    break;
                case(BluetoothAdapter.STATE_ON):
                    Log.d(TAG,"BT Enabled. BTWasOff: "+BTWasOff);
                    // Fills the device list once Bluetooth comes on, if it was off when the screen
                    // was created.
                    if (BTWasOff) {
                    	SetBTDevice();
                    }
                    break;
                case(BluetoothAdapter.STATE_TURNING_ON):
                    break;
                 }
            }
        }
    }
   
}
