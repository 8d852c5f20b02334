/*
 * Drives Bridge.device through each device action, with Robolectric shadows in place of settings,
 * audio, cameras, windows and the accessibility service. Each test checks the reply JSON and the
 * effect on the shadowed service. Setup builds MainActivity and takes its bridge. Teardown clears
 * the static PhoneAccessService.connected so a service from one test cannot reach the next.
 * started() first runs work posted to the main looper, because the bridge posts startActivity
 * through the main Handler. The last test calls DeviceControls.level directly for its parsing and
 * clamping rules.
 */
package dev.pelroro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AppOpsManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlsTest {

    MainActivity activity;
    MainActivity.Bridge page;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("pelroro");
    }

    @After public void serviceOff() {
        // connected is static and is set by phoneControlOn, so it must be reset after every test.
        PhoneAccessService.connected = null;
    }

    JSONObject device(String action, String args) throws Exception {
        return new JSONObject(page.device(action, args));
    }

    Intent started() {
        // Without idling, the posted startActivity has not run yet and getNextStartedActivity
        // returns null.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * With write permission, 50% of 255 is 127.5, stored as 128, and the brightness mode is
     * switched to manual.
     */
    @Test public void brightnessIsWrittenWithPermission() throws Exception {
        JSONObject reply = device("brightness", "{\"value\":\"50%\"}");
        assertEquals("Brightness set to 50% (auto-brightness off).", reply.getString("result"));
        assertEquals(128, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    /**
     * Errors the write-settings app op so DeviceControls.canWrite fails; brightness then falls
     * back to opening quick settings through the service, and allowBrightness returns false while
     * posting Android's settings screen for this package.
     */
    @Test public void withoutPermissionBrightnessOpensQuickSettingsAndAllowAsksAndroid() throws Exception {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(23 /* OP_WRITE_SETTINGS */,
            Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        PhoneAccessService phone = PageExample.phoneControlOn();
        JSONObject reply = device("brightness", "{\"value\":\"up\"}");
        assertFalse(reply.getBoolean("ok"));
        assertTrue(reply.getBoolean("needsWriteSettings"));
        assertEquals("quick_settings", reply.getString("fallback"));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS),
            shadowOf(phone).getGlobalActionsPerformed());

        assertFalse(page.allowBrightness());
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:dev.pelroro.app", settings.getDataString());
    }

    /**
     * The alarm stream's maximum is set to 15 and its volume starts at 7; "up" moves it to 9,
     * which the reply reports as 60% (9 of 15).
     */
    @Test public void volumeOfANamedStreamMutesAndSteps() throws Exception {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 7, 0);
        assertEquals("Alarm volume set to 60%.",
            device("volume", "{\"value\":\"up\",\"stream\":\"alarm\"}").getString("result"));
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // "ringer" names the ring stream; muting it leaves the music stream unmuted.
        assertEquals("Ring volume muted.", device("volume", "{\"value\":\"mute\",\"stream\":\"ringer\"}").getString("result"));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    /**
     * Camera "1" has no flash, so the first call fails. Adding rear camera "0" with a flash makes
     * the torch turn on there.
     */
    @Test public void flashlightUsesACameraWithAFlash() throws Exception {
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadowOf(cameras).addCamera("1", front);
        assertEquals("This phone has no flashlight I can use.", device("flashlight", "{\"value\":\"on\"}").getString("error"));

        PageExample.rearCameraWithFlash(activity);
        assertEquals("Flashlight on.", device("flashlight", "{\"value\":\"on\"}").getString("result"));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
    }

    /**
     * Wi-Fi is not toggled directly; the call reports ok and opens the Wi-Fi settings panel.
     */
    @Test public void wifiOpensItsPanel() throws Exception {
        assertTrue(device("wifi", "{}").getBoolean("ok"));
        assertEquals(Settings.Panel.ACTION_WIFI, started().getAction());
    }

    /**
     * Global actions need the connected service. Each action also shows a Stop overlay that clears
     * stopped; tapping it removes the view and sets stopped again, and the next action shows a new
     * one.
     */
    @Test public void globalActionsNeedTheServiceAndShowStop() throws Exception {
        assertEquals("Android's Phone control service isn't on. Turn it on in Settings → Phone control.",
            device("lock_screen", "{}").getString("error"));

        PhoneAccessService phone = PageExample.phoneControlOn();
        assertEquals("Screen locked.", device("lock_screen", "{}").getString("result"));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(phone).getGlobalActionsPerformed());
        assertFalse(phone.stopped);
        stopControl(phone).performClick();
        assertTrue(phone.stopped);
        assertNull(stopControl(phone));

        assertEquals("Opened the notification shade.", device("notifications", "{}").getString("result"));
        assertFalse(phone.stopped);
        assertNotNull(stopControl(phone));
    }

    static Button stopControl(PhoneAccessService phone) {
        // Looks through the shadow window manager's views for a Button labelled "Stop"; null means
        // no Stop control is showing.
        ShadowWindowManagerImpl windows = Shadow.extract(phone.getSystemService(WindowManager.class));
        for (View v : windows.getViews())
            if (v instanceof Button && "Stop".contentEquals(((Button) v).getText())) return (Button) v;
        return null;
    }

    /**
     * 80% of 255 is 204; " Up " is trimmed and matched regardless of case, adding 20% of 255 (51)
     * to 128 for 179; moves clamp at the maximum and at 0; "up" from 0 with a maximum of 3 still
     * reaches 1; -1 marks rejected input such as empty, null, 150 or an unknown word.
     */
    @Test public void levelRules() {
        assertEquals(204, DeviceControls.level("80%", 0, 255, 20));
        assertEquals(179, DeviceControls.level(" Up ", 128, 255, 20));
        assertEquals(255, DeviceControls.level("brighter", 250, 255, 20));
        assertEquals(0, DeviceControls.level("down", 1, 15, 10));
        assertEquals(15, DeviceControls.level("max", 3, 15, 10));
        assertEquals(0, DeviceControls.level("min", 3, 15, 10));
        assertEquals(1, DeviceControls.level("up", 0, 3, 10));
        assertEquals(-1, DeviceControls.level("", 3, 15, 10));
        assertEquals(-1, DeviceControls.level(null, 3, 15, 10));
        assertEquals(-1, DeviceControls.level("150", 3, 15, 10));
        assertEquals(-1, DeviceControls.level("loud", 3, 15, 10));
    }
}
