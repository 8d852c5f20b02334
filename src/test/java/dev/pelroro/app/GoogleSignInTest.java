/*
 * Covers the Google sign-in routing the bridge exposes. googleSignInPlan picks a route from three
 * facts: whether a WebView package exists, whether a refusal was recorded, and whether a browser
 * resolves the URL. googleSignIn then acts on the tapped route or on a refusal code. Each setup
 * starts with neither a WebView package nor a browser; tests add them through ShadowWebView and
 * PageExample.chromeInstalled. signIn idles the main looper because the bridge posts loadUrl and
 * startActivity there. The last tests check links back into the activity and GoogleSignInPlan's
 * rules directly.
 */
package dev.pelroro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    /**
     * Passed through unchanged, so the loaded URL or opened intent data is compared against it.
     */
    static final String URL = "https://accounts.google.com/o/oauth2/v2/auth?client_id=pelroro";
    MainActivity activity;
    MainActivity.Bridge page;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("pelroro");
    }

    JSONObject signIn(String choice) throws Exception {
        JSONObject reply = new JSONObject(page.googleSignIn(URL, choice));
        // The reply is built before posted work runs; idling then performs the loadUrl or
        // startActivity.
        ShadowLooper.idleMainLooper();
        return reply;
    }

    /**
     * A browser without a WebView package plans the browser route, and tapping it opens the URL in
     * a view intent because no refusal came before.
     */
    @Test public void browserWithoutWebViewSignsInThere() throws Exception {
        PageExample.chromeInstalled(activity);
        JSONObject plan = new JSONObject(page.googleSignInPlan(URL));
        assertEquals("browser", plan.getString("route"));
        assertEquals("Opens in Chrome to sign in securely. Unlocks the agent", plan.getString("hint"));
        assertEquals("Sign in inside the app instead", plan.getJSONArray("second").getString(0));

        assertEquals("Opening Chrome to sign in securely. You'll come straight back.", signIn("browser").getString("note"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());
    }

    /**
     * With neither a browser nor a WebView the route is update, and nothing is started.
     */
    @Test public void neitherBrowserNorWebViewNeedsAnUpdate() throws Exception {
        assertEquals("update", new JSONObject(page.googleSignInPlan(URL)).getString("route"));
        assertEquals(GoogleSignInPlan.updateStep(), signIn("update").getString("note"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void webViewSignsInInsideTheApp() throws Exception {
        // An empty PackageInfo is enough to make getCurrentWebViewPackage non-null.
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        assertEquals("inapp", new JSONObject(page.googleSignInPlan(URL)).getString("route"));
        assertEquals("", signIn("inapp").getString("note"));
        assertEquals(URL, shadowOf(activity.web).getLastLoadedUrl());
    }

    /**
     * "ua" is a refusal code. The first one reroutes to the browser and opens it, since the
     * previous refusal was "". It also keeps later plans on the browser. The same code again
     * matches the stored refusal, so the browser is not opened a second time.
     */
    @Test public void refusalMovesToTheBrowserForGood() throws Exception {
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        PageExample.chromeInstalled(activity);
        JSONObject reply = signIn("ua");
        assertEquals("browser", reply.getString("route"));
        assertEquals("Google wants this sign-in in Chrome, so it's opening there. You'll come straight back.",
            reply.getString("note"));
        assertEquals(URL, shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals("browser", new JSONObject(page.googleSignInPlan(URL)).getString("route"));
        assertEquals("browser", signIn("ua").getString("route"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void linkBackLoadsInTheWebView() {
        // The link must resolve to MainActivity, then both a cold start and onNewIntent load its
        // URL into the WebView.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/signed-in?code=1"));
        assertEquals(MainActivity.class.getName(),
            activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals("https://localhost/signed-in?code=1", shadowOf(started.get().web).getLastLoadedUrl());

        started.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/signed-in?code=2")));
        assertEquals("https://localhost/signed-in?code=2", shadowOf(started.get().web).getLastLoadedUrl());
    }

    @Test public void planRulesAndTexts() {
        // route(webView, refused, browser): in-app with a WebView and no refusal, browser once
        // refused if one exists, still in-app without a browser, and update with neither.
        assertEquals("inapp", GoogleSignInPlan.route(true, false, true));
        assertEquals("browser", GoogleSignInPlan.route(true, true, true));
        assertEquals("inapp", GoogleSignInPlan.route(true, true, false));
        assertEquals("update", GoogleSignInPlan.route(false, true, false));
        assertEquals("browser", GoogleSignInPlan.afterRefusal(true));
        assertEquals("update", GoogleSignInPlan.afterRefusal(false));
        assertTrue(GoogleSignInPlan.isRefusal("blocked"));
        // Refusal codes match case-sensitively, so "UA" and null are not refusals.
        assertFalse(GoogleSignInPlan.isRefusal("UA") || GoogleSignInPlan.isRefusal(null));
        assertTrue(GoogleSignInPlan.refusedOn("ua", "ua"));
        // refusedOn is true only when the same non-empty code repeats.
        assertFalse(GoogleSignInPlan.refusedOn("", "") || GoogleSignInPlan.refusedOn(null, "ua")
            || GoogleSignInPlan.refusedOn("ua", "blocked"));
        // A beta package variant still maps to its browser's name; unknown packages and null get
        // "your browser".
        assertEquals("Samsung Internet", GoogleSignInPlan.browserLabel("com.sec.android.app.sbrowser.beta"));
        assertEquals("your browser", GoogleSignInPlan.browserLabel("android"));
        assertEquals("your browser", GoogleSignInPlan.browserLabel(null));
        assertEquals("Needs one quick update on this phone first", GoogleSignInPlan.primaryHint("update", "Chrome"));
        assertEquals("Right here in the app. Unlocks the agent", GoogleSignInPlan.primaryHint(null, "Chrome"));
        assertArrayEquals(new String[]{"Use the Google accounts in Chrome",
            "One tap with your phone's accounts; needs a one-time link setting"}, GoogleSignInPlan.secondButton("inapp"));
    }
}
