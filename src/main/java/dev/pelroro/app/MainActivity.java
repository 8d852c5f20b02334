package dev.pelroro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hosts the agent's web UI in a WebView and gives the page its native calls through Bridge. */
public final class MainActivity extends Activity {

    /** The page calls Bridge on the WebView's bridge thread; what must run on the main one goes here. */
    final Handler main = new Handler(Looper.getMainLooper());
    WebView web;
    /** Saved backup tokens, private to this app. */
    private SharedPreferences tokens;
    /** The reason code of the last sign-in that Google refused inside the app, "" for none. */
    private volatile String lastRefusal = "";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        tokens = getSharedPreferences("backup_tokens", MODE_PRIVATE);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "pelroro");
        setContentView(web);
        Uri link = getIntent().getData();
        web.loadUrl(link != null ? link.toString() : getString(R.string.app_url));
    }

    /** A link back to the web UI, such as the end of a sign-in in the browser. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) web.loadUrl(intent.getData().toString());
    }

    /** A JSON object's text from name, value pairs. */
    static String reply(Object... pairs) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o.toString();
    }

    /** The app that opens url, or null when the phone has no browser. */
    private ResolveInfo browser(String url) {
        return getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
    }

    private static String label(ResolveInfo browser) {
        return GoogleSignInPlan.browserLabel(browser == null ? null : browser.activityInfo.packageName);
    }

    /** The page's native calls, registered as "pelroro". */
    final class Bridge {

        @JavascriptInterface public String device(String action, String args) {
            try {
                return DeviceControls.run(MainActivity.this, main, PhoneAccessService.connected,
                    action, new JSONObject(args)).toString();
            } catch (Exception e) {
                return reply("ok", false, "error", e.getMessage());
            }
        }

        /** "Allow brightness control": opens Android's "Modify system settings" for this app. */
        @JavascriptInterface public boolean allowBrightness() {
            if (DeviceControls.canWrite(MainActivity.this)) return true;
            Intent open = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            main.post(() -> startActivity(open));
            return false;
        }

        /** Saves a backup connection's token as BackupHttp reads it; an empty value removes it. */
        @JavascriptInterface public void saveSecret(String key, String value) {
            if (value == null || value.isEmpty()) tokens.edit().remove(key).apply();
            else tokens.edit().putString(key, value).apply();
        }

        @JavascriptInterface public String backup(String request) {
            try {
                return BackupHttp.call(new JSONObject(request), key -> tokens.getString(key, "")).toString();
            } catch (Exception e) {
                return reply("error", e.getMessage());
            }
        }

        @JavascriptInterface public String googleSignInPlan(String url) {
            ResolveInfo browser = browser(url);
            String route = GoogleSignInPlan.route(WebView.getCurrentWebViewPackage() != null,
                GoogleSignInPlan.isRefusal(lastRefusal), browser != null);
            return reply("route", route, "hint", GoogleSignInPlan.primaryHint(route, label(browser)),
                "second", new JSONArray(Arrays.asList(GoogleSignInPlan.secondButton(route))));
        }

        /** choice: the route tapped, or the reason code of Google's refusal inside the app. */
        @JavascriptInterface public String googleSignIn(String url, String choice) {
            ResolveInfo browser = browser(url);
            String previous = lastRefusal;
            boolean refused = GoogleSignInPlan.isRefusal(choice);
            String route = choice;
            if (refused) {
                route = GoogleSignInPlan.afterRefusal(browser != null);
                lastRefusal = choice;
            }
            String note = "";
            if (GoogleSignInPlan.INAPP.equals(route)) {
                main.post(() -> web.loadUrl(url));
            } else if (GoogleSignInPlan.BROWSER.equals(route)) {
                if (!GoogleSignInPlan.refusedOn(previous, choice))
                    main.post(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
                note = GoogleSignInPlan.browserNote(label(browser), refused);
            } else if (GoogleSignInPlan.UPDATE.equals(route)) {
                note = GoogleSignInPlan.updateStep();
            }
            return reply("route", route, "note", note);
        }
    }
}
