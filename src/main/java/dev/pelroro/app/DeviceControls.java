/*
 * Runs a small set of device actions and reports outcomes as JSON objects with ok plus result or
 * error. run reads the value or target argument and dispatches by action name: brightness writes
 * system settings, volume goes through AudioManager, flashlight through CameraManager, Wi-Fi and
 * Bluetooth post a settings screen to the main handler, and the rest become accessibility global
 * actions on PhoneAccessService. level turns words or percentages into an absolute level for
 * brightness and volume. The only state this class keeps across calls is the torch flag that
 * flashlight toggles from.
 */
package dev.pelroro.app;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** The quick phone controls an agent can run on its own: slider levels, the
 *  flashlight, and the feature panels. */
final class DeviceControls {

    /**
     * The nine names accepted by handles; run handles brightness, volume, flashlight, wifi and
     * bluetooth itself and passes the other four to global.
     */
    static final List<String> ACTIONS = Arrays.asList("brightness", "volume",
        "flashlight", "notifications", "quick_settings", "lock_screen",
        "take_screenshot", "wifi", "bluetooth");

    static boolean handles(String action) {
        return ACTIONS.contains(action);
    }

    // Last torch state set here.
    private static volatile boolean torchOn = false;

    /**
     * put can throw JSONException, and an empty object is returned in that case; err is built the
     * same way.
     */
    private static JSONObject ok(String result) {
        try { return new JSONObject().put("ok", true).put("result", result); }
        catch (Exception e) { return new JSONObject(); }
    }

    private static JSONObject err(String error) {
        try { return new JSONObject().put("ok", false).put("error", error); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Parse a level request: a percentage (0-100), 'up'/'down' words, or
     *  'max'/'min'. Returns the new absolute level, clamped to [0, fullRange],
     *  or -1 on an empty or unrecognized value. */
    static int level(String raw, int current, int fullRange, int defaultStepPct) {
        // String.valueOf turns a null raw into the text null, which matches no word and fails
        // parsing, so it gives -1; every percent sign is removed, so 80% parses as 80.
        String v = String.valueOf(raw).trim().toLowerCase(Locale.ROOT).replace("%", "");
        // The step is a share of the range, never below 1: for brightness 255 * 20 / 100 = 51, so
        // up from 128 gives 179; a volume range of 15 at 10% gives 1.5, which rounds to 2.
        int step = Math.max(1, Math.round(fullRange * defaultStepPct / 100f));
        // The empty case shares this test only to return -1 before any step is applied.
        if (v.isEmpty() || v.equals("up") || v.equals("raise") || v.equals("increase") || v.equals("higher") || v.equals("brighter") || v.equals("louder")) return v.isEmpty() ? -1 : Math.min(fullRange, current + step);
        if (v.equals("down") || v.equals("lower") || v.equals("decrease") || v.equals("dimmer") || v.equals("quieter") || v.equals("softer")) return Math.max(0, current - step);
        if (v.equals("max") || v.equals("full")) return fullRange;
        if (v.equals("min")) return 0;
        try {
            // Any number from 0 to 100 is a percentage of the range: 80 on brightness gives
            // round(204.0) = 204, while 150 or -5 give -1.
            float p = Float.parseFloat(v); // "80" or "80%"
            if (p < 0 || p > 100) return -1;
            return Math.round(fullRange * p / 100f);
        } catch (Exception e) { return -1; }
    }

    /**
     * phone may be null; brightness and global check it before use.
     */
    static JSONObject run(Activity c, Handler main, PhoneAccessService phone, String action, JSONObject args) throws Exception {
        // value wins over target; with neither, the empty string reaches the handlers, where
        // brightness and volume reject it as an unrecognized level and flashlight treats it as a
        // toggle.
        String value = args.optString("value", args.optString("target", ""));
        switch (action) {
            case "brightness": return brightness(c, phone, value);
            case "volume": return volume(c, value, args.optString("stream", "media"));
            case "flashlight": return flashlight(c, value);
            // From Android 10 (Q) the Wi-Fi panel is used; older versions open the full Wi-Fi
            // settings screen.
            case "wifi": return panel(c, main, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new Intent(Settings.Panel.ACTION_WIFI) : new Intent(Settings.ACTION_WIFI_SETTINGS), "Wi-Fi");
            case "bluetooth": return panel(c, main, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), "Bluetooth");
            default: return global(phone, action); // notifications / quick_settings / lock_screen / take_screenshot
        }
    }

    static boolean canWrite(Context c) {
        return Settings.System.canWrite(c);
    }

    private static JSONObject brightness(Activity c, PhoneAccessService phone, String value) throws Exception {
        ContentResolver cr = c.getContentResolver();
        // Without the Modify system settings grant nothing is written: if the accessibility
        // service exists it is started when stopped and asked to open quick settings, and the
        // fallback field tells the caller whether that panel opened.
        if (!canWrite(c)) {
            boolean openedPanel = false;
            if (phone != null) {
                if (phone.stopped) phone.begin();
                openedPanel = phone.global(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
            }
            return err("Changing brightness directly needs “Modify system settings” for pelroRo"
                    + " (tap Allow brightness control)." + (openedPanel
                    ? " I opened quick settings: use its brightness slider." : ""))
                .put("needsWriteSettings", true).put("fallback", openedPanel ? "quick_settings" : "");
        }
        // 128 is used when the current brightness can't be read, so up and down still have a
        // starting point.
        int current = 128;
        try { current = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS); } catch (Exception ignored) {}
        int next = level(value, current, 255, 20);
        if (next < 0) return err("Say up, down or a percent (0-100) for brightness.");
        // Clamped to at least 1, so min or 0% leaves the screen at 1 rather than 0.
        int v = Math.max(1, Math.min(255, next));
        // Manual mode is set before the level, matching the auto-brightness off message.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, v);
        // The reported percent is v * 100 / 255 rounded: 204 shows as 80%, 1 as 0%.
        return ok("Brightness set to " + Math.round(v * 100f / 255) + "% (auto-brightness off).");
    }

    private static JSONObject volume(Activity c, String value, String whichRaw) {
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return err("Volume control isn't available on this phone.");
        String w = String.valueOf(whichRaw).toLowerCase(Locale.ROOT);
        int stream = AudioManager.STREAM_MUSIC;
        // Names starting with ring, plus call and notification, map to the ring stream; alarm maps
        // to the alarm stream; anything else, including the default media, stays on music.
        if (w.startsWith("ring") || w.equals("call") || w.equals("notification")) stream = AudioManager.STREAM_RING;
        else if (w.equals("alarm")) stream = AudioManager.STREAM_ALARM;
        String label = stream == AudioManager.STREAM_RING ? "Ring" : stream == AudioManager.STREAM_ALARM ? "Alarm" : "Media";
        String v = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        try {
            // Mute words are handled before level, which would reject them; here off counts as
            // mute and on as unmute.
            if (v.equals("mute") || v.equals("off") || v.equals("silent")) {
                am.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
                return ok(label + " volume muted.");
            }
            if (v.equals("unmute") || v.equals("on")) {
                am.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI);
                return ok(label + " volume unmuted.");
            }
            int max = am.getStreamMaxVolume(stream);
            int cur = am.getStreamVolume(stream);
            // Volume steps are 10% of this stream's own maximum, counted in device steps rather
            // than percent.
            int idx = level(v, cur, max, 10);
            if (idx < 0) return err("Say up, down, mute or a percent (0-100) for volume.");
            // Make sure a relative request moves at least one step.
            if ((v.equals("up") || v.equals("louder") || v.equals("increase")) && idx == cur && cur < max) idx = cur + 1;
            if ((v.equals("down") || v.equals("quieter") || v.equals("decrease")) && idx == cur && cur > 0) idx = cur - 1;
            am.setStreamVolume(stream, idx, AudioManager.FLAG_SHOW_UI);
            // Math.max(1, max) keeps the percent from dividing by zero if a stream reports a
            // maximum of 0.
            return ok(label + " volume set to " + Math.round(idx * 100f / Math.max(1, max)) + "%.");
        } catch (SecurityException e) {
            // Android refuses volume changes while Do Not Disturb blocks them.
            return err("Do Not Disturb is on, so Android won't let apps change the "
                + label.toLowerCase(Locale.ROOT) + " volume. Turn Do Not Disturb off, or change it yourself.");
        }
    }

    private static JSONObject flashlight(Activity c, String value) throws Exception {
        CameraManager cm = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) return err("This phone has no flashlight I can use.");
        String v = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        boolean on;
        // Toggle and empty flip the last state set here, not a state read from the camera; every
        // other value except off, false and 0 turns the torch on.
        if (v.equals("toggle") || v.isEmpty()) on = !torchOn;
        else on = !(v.equals("off") || v.equals("false") || v.equals("0"));
        String camId = null;
        for (String id : cm.getCameraIdList()) {
            CameraCharacteristics ch = cm.getCameraCharacteristics(id);
            Boolean hasFlash = ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
            // Prefer the rear camera's torch; fall back to any camera that has one.
            if (Boolean.TRUE.equals(hasFlash) && (camId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK))) {
                camId = id;
            }
        }
        if (camId == null) return err("This phone has no flashlight I can use.");
        try {
            cm.setTorchMode(camId, on);
            // The flag changes only after setTorchMode succeeds, so a busy camera leaves the next
            // toggle's direction as it was.
            torchOn = on;
            return ok("Flashlight " + (on ? "on" : "off") + ".");
        } catch (Exception e) {
            return err("The flashlight is busy (the camera may be in use). Try again after closing the camera.");
        }
    }

    private static JSONObject panel(Activity c, Handler main, Intent intent, String label) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launch is posted to the main handler and any exception there is ignored, so the ok
        // reply is returned before the panel opens and doesn't depend on it opening.
        main.post(() -> { try { c.startActivity(intent); } catch (Exception e) { /* ignored */ } });
        return ok("Opened the " + label + " panel. Android 10+ doesn't let apps switch " + label + " themselves, so the user taps the switch there.");
    }

    private static JSONObject global(PhoneAccessService phone, String action) throws Exception {
        int what; String okMsg;
        switch (action) {
            case "notifications": what = AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS; okMsg = "Opened the notification shade."; break;
            case "quick_settings": what = AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS; okMsg = "Opened quick settings."; break;
            case "lock_screen":
                // Android 9 (P) is the first version with the lock-screen and screenshot global
                // actions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return err("Locking the screen needs Android 9 or newer.");
                what = AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN; okMsg = "Screen locked."; break;
            case "take_screenshot":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return err("Taking a screenshot needs Android 9 or newer.");
                what = AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT; okMsg = "Screenshot taken (saved by Android)."; break;
            // Reached for any action name that isn't one of the four global ones, since run sends
            // every other name here.
            default: return err("Not a device control.");
        }
        // The version checks come first, so an old phone gets the version error even when the
        // service is off.
        if (phone == null) return err("Android's Phone control service isn't on. Turn it on in Settings → Phone control.");
        // A stopped service must show its Stop control through begin before a global action runs;
        // if begin fails, nothing is sent.
        if (phone.stopped && !phone.begin()) return err("The Stop control could not be shown. Nothing ran.");
        // global reports whether Android accepted the action; false becomes the do-it-yourself
        // error.
        return phone.global(what) ? ok(okMsg) : err("Android didn't allow that here. Please do it yourself.");
    }
}
