/*
 * Runs AutoLaunchService directly with marker extras and checks what it starts. The tests cover
 * which installed Glob it launches and when, when it hands launching to Glob's remote service, and
 * when it launches nothing. They also check how stopping waits for Glob's answer and when the
 * service stops itself. Time passes only by idling the main looper, so checks sit just before and
 * at each expected delay.
 */
package net.valvafen.autolaunch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class ServiceTest extends AutoLaunchTestCase {

    /**
     * The two Glob packages; which one is launched depends on their installed version codes.
     */
    private static final String PRO = "net.valvafen.rttraffic16";
    private static final String LITE = "net.valvafen.rttraffic";

    @Test
    public void startsTheHigherGlobHalfASecondLater() {
        installGlob(PRO, 90);
        installGlob(LITE, 95);
        startService("StartFromBT");
        // Nothing at 499 ms, then the launch at 500 ms. With versions 90 and 95, the higher one,
        // LITE, is launched.
        idle(499);
        assertNull(nextActivity());
        idle(1);
        Intent glob = nextActivity();
        assertEquals(LITE, glob.getPackage());
        assertTrue(glob.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void proWinsATie() {
        // With equal version codes, PRO is chosen.
        installGlob(PRO, 90);
        installGlob(LITE, 90);
        startService("StartFromActivity");
        idle(500);
        assertEquals(PRO, nextActivity().getPackage());
    }

    @Test
    public void nothingStartsWithoutGlob() {
        enable(AutoLaunchPreferences.KEY_AC);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1));
        startService("StartFromPower");
        idle(500);
        assertNull(nextActivity());
        // With this switch, starting an activity that no installed package resolves would throw.
        // The second start passing with nothing launched shows the service does not even try
        // without Glob.
        shadowOf(app).checkActivities(true);
        startService("StartFromBT");
        idle(500);
        assertNull(nextActivity());
    }

    @Test
    public void widgetModeStartsGlobsRemoteService() {
        installGlob(PRO, 90);
        enable(AutoLaunchPreferences.KEY_START_WIDGET);
        startService("StartFromBT");
        idle(500);
        assertNull(nextActivity());
        Intent remote = nextService();
        assertEquals(AutoLaunchConstants.GLOB_REMOTE_SERVICE_ACTION, remote.getAction());
        assertEquals(PRO, remote.getPackage());
    }

    @Test
    public void noStartOnceGlobHasAnswered() {
        installGlob(PRO, 90);
        // Glob's answer makes the receiver hand a start to the service. Once that start is
        // delivered, a Bluetooth start launches nothing.
        broadcast(new Intent(AutoLaunchConstants.GLOB_TTS_STATUS));
        startService(nextService());
        startService("StartFromBT");
        idle(500);
        assertNull(nextActivity());
    }

    @Test
    public void aBurstOfTriggersStartsGlobOnce() {
        installGlob(PRO, 90);
        // Starts come at 0, 400 and 800 ms and are checked at 900 ms: exactly one launch is
        // recorded.
        for (int i = 0; i < 3; i++) {
            startService("StartFromBT");
            idle(400);
        }
        idle(100);
        assertNotNull(nextActivity());
        assertNull(nextActivity());
    }

    @Test
    public void stopWaitsUntilGlobHasAnswered() {
        enable(AutoLaunchPreferences.KEY_AUTO_STOP);
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // An auto-stop unplug first asks whether Glob's TTS is available. No plugin stop broadcast
        // goes out in 3000 ms without an answer, and it goes out within 1000 ms once the status
        // answer is delivered.
        assertTrue(broadcastSent(AutoLaunchConstants.GLOB_TTS_IS_AVAILABLE));
        startService(nextService());
        idle(3000);
        assertFalse(broadcastSent(AutoLaunchConstants.PLUGINS_AUTO_LAUNCH));
        broadcast(new Intent(AutoLaunchConstants.GLOB_TTS_STATUS));
        startService(nextService());
        idle(1000);
        assertTrue(broadcastSent(AutoLaunchConstants.PLUGINS_AUTO_LAUNCH));
    }

    @Test
    public void serviceStopsItselfTenSecondsAfterTheLastEvent() {
        startService("StopFromBT");
        // Events arrive at 0 and 9000 ms. The service is still running at 18999 ms and stops at
        // 19000, ten seconds after the last event, so each event restarts the countdown.
        idle(9000);
        startService("StopFromPower");
        idle(9999);
        assertNull(shadowOf(app).getNextStoppedService());
        idle(1);
        assertEquals(AutoLaunchConstants.PACKAGE_NAME, shadowOf(app).getNextStoppedService().getPackage());
    }
}
