/*
 * Starts MainActivity under Robolectric and checks that its WebView loaded the start page, has
 * JavaScript on and exposes Bridge as "pelroro".
 */
package dev.pelroro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startsTheWebUiWithTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The starting intent carries no link, so onCreate loads R.string.app_url, which this
        // expects to be this address.
        assertEquals("https://localhost/", shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(activity.web).getJavascriptInterface("pelroro") instanceof MainActivity.Bridge);
    }
}
