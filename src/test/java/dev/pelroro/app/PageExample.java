package dev.pelroro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start command's example: `mvn -q test -Dtest=PageExample [-Dcalls=FILE]`. It does the host's
 * part and no more. Robolectric stands in for Android: it starts MainActivity as Android does, turns
 * the Phone control service on, and gives the phone a rear camera with a flash and Chrome. The calls
 * file (default stubs/page-calls.txt) stands in for the web UI: each line names a Bridge method and
 * its arguments, separated by tabs, and is printed with the reply and any activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {

    /** As Android does when the user turns "Phone control" on in its accessibility settings. */
    static PhoneAccessService phoneControlOn() {
        PhoneAccessService service = Robolectric.setupService(PhoneAccessService.class);
        service.onServiceConnected();
        return service;
    }

    static void rearCameraWithFlash(Context phone) {
        CameraCharacteristics rear = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(rear).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(rear).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(phone.getSystemService(CameraManager.class)).addCamera("0", rear);
    }

    /** A browser that opens https links. */
    static void chromeInstalled(Context phone) {
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        ShadowPackageManager packages = shadowOf(phone.getPackageManager());
        packages.addActivityIfNotPresent(chrome);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        packages.addIntentFilterForActivity(chrome, https);
    }

    @Test public void pageCalls() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        phoneControlOn();
        rearCameraWithFlash(activity);
        chromeInstalled(activity);
        Object bridge = shadowOf(activity.web).getJavascriptInterface("pelroro");
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls", "stubs/page-calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] call = line.split("\t", -1);
            Object[] args = Arrays.copyOfRange(call, 1, call.length);
            Method method = Arrays.stream(bridge.getClass().getMethods())
                .filter(m -> m.getName().equals(call[0]) && m.getParameterCount() == args.length).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No Bridge call " + call[0] + " with " + args.length + " arguments"));
            Object reply = method.invoke(bridge, args);
            ShadowLooper.idleMainLooper();
            System.out.println(String.join(" | ", call) + "\n    -> " + reply);
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
                System.out.println("    started " + started);
        }
    }
}
