package dev.pelroro.app;

import android.accessibilityservice.AccessibilityService;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The "Phone control" accessibility service: performs DeviceControls' global actions, with a Stop
 *  control on screen while it may act. */
public final class PhoneAccessService extends AccessibilityService {

    /** The connected service, or null while the user has it off (Android destroys it once unbound). */
    static volatile PhoneAccessService connected;

    /** True until begin() has shown the Stop control, and again once Stop is tapped. */
    volatile boolean stopped = true;

    @Override protected void onServiceConnected() {
        connected = this;
    }

    @Override public void onDestroy() {
        connected = null;
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}

    /** Shows the Stop control on the main thread, waiting for it from any other. */
    boolean begin() {
        if (Looper.myLooper() == Looper.getMainLooper()) return showStop();
        FutureTask<Boolean> shown = new FutureTask<>(this::showStop);
        new Handler(Looper.getMainLooper()).post(shown);
        try { return shown.get(5, TimeUnit.SECONDS); }
        catch (Exception e) { shown.cancel(false); return false; } // a late Stop must not show after "Nothing ran"
    }

    private boolean showStop() {
        try {
            WindowManager wm = getSystemService(WindowManager.class);
            Button stop = new Button(this);
            stop.setText(R.string.stop);
            stop.setOnClickListener(v -> { wm.removeView(v); stopped = true; });
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.END;
            wm.addView(stop, lp);
            stopped = false;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    boolean global(int action) {
        return performGlobalAction(action);
    }
}
