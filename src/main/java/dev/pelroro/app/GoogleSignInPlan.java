package dev.pelroro.app;

/**
 * Pure decisions for Google sign-in.
 *
 * Nothing here touches Android.
 */
final class GoogleSignInPlan {

    /** Sign in inside this app. Keeps the person here and unlocks the agent. */
    static final String INAPP = "inapp";
    /** Open a real browser tab. */
    static final String BROWSER = "browser";
    /** Needs one quick update on the phone before signing in. */
    static final String UPDATE = "update";
    static final String[] OLD_ERROR_WORDS = {"refused", "missing the features", "hide the app", "may not be secure"};

    private GoogleSignInPlan() {}

    /**
     * Choose how to sign in with Google.
     *
     * @param canInApp   This app's webview can do an in-app OAuth flow at all.
     * @param gated      Google blocks embedded sign-in for this client.
     * @param hasBrowser Some browser exists to open https links.
     */
    static String route(boolean canInApp, boolean gated, boolean hasBrowser) {
        // Order matters. A gated client goes to the browser when one exists, and falls back to the
        // in-app flow only with no browser: (true, true, false) gives INAPP, and (false, false,
        // false) gives UPDATE.
        if (canInApp && !gated) return INAPP;       // best case: never leaves the app
        if (hasBrowser)         return BROWSER;
        if (canInApp)           return INAPP;       // best we can do
        return UPDATE;                              // no browser, no in-app flow
    }

    /**
     * What to do when Google refuses an in-app sign-in.
     */
    static String afterRefusal(boolean hasBrowser) {
        // Never returns INAPP, so a refused in-app sign-in is not retried in-app.
        return hasBrowser ? BROWSER : UPDATE;
    }

    /** True when the failure is the "Google won't let you in here" family. */
    static boolean isRefusal(String reason) {
        // Codes are compared exactly and case-sensitively; null or any other code is false.
        return "ua".equals(reason) || "insecure".equals(reason) || "blocked".equals(reason);
    }

    /**
     * True when the last refusal had the same, non-empty reason.
     */
    static boolean refusedOn(String last, String reason) {
        // A null or empty last never matches, so a first refusal, or one with no reason, is not
        // treated as a repeat.
        return last != null && !last.isEmpty() && last.equals(reason);
    }

    /**
     * Human name of a browser from its package, for button labels the reader
     * can act on. Keep it short.
     */
    static String browserLabel(String pkg) {
        // Matches on package prefix. Null or an unknown package falls back to the generic wording.
        if (pkg == null) return "your browser";
        if (pkg.startsWith("com.android.chrome") || pkg.startsWith("com.chrome.")) return "Chrome";
        if (pkg.startsWith("com.sec.android.app.sbrowser")) return "Samsung Internet";
        if (pkg.startsWith("org.mozilla."))                 return "Firefox";
        if (pkg.startsWith("com.microsoft.emmx"))           return "Edge";
        if (pkg.startsWith("com.brave."))                   return "Brave";
        return "your browser";
    }

    /** The big button's visible first line. Names the thing that will happen. */
    static String primaryHint(String route, String browser) {
        // The browser name is inserted as given, so pass in browserLabel's result. Any route other
        // than BROWSER or UPDATE, including null, gets the in-app text.
        if (BROWSER.equals(route)) return "Opens in " + browser + " to sign in securely. Unlocks the agent";
        if (UPDATE.equals(route))  return "Needs one quick update on this phone first";
        return "Right here in the app. Unlocks the agent";
    }

    /**
     * The second sign-in path offered beside the main button.
     *
     * @return {headline, caveat}
     */
    static String[] secondButton(String route) {
        // Every route other than INAPP, including UPDATE, is offered the in-app sign-in as its
        // second choice.
        if (INAPP.equals(route)) return new String[]{
            "Use the Google accounts in Chrome",
            "One tap with your phone's accounts; needs a one-time link setting"};
        return new String[]{
            "Sign in inside the app instead",
            "Google may not allow it on this phone"};
    }

    /** Short explanation when sign-in is handed to a browser. */
    static String browserNote(String browser, boolean fromRefusal) {
        if (fromRefusal)
            return "Google wants this sign-in in " + browser + ", so it's opening there. You'll come straight back.";
        return "Opening " + browser + " to sign in securely. You'll come straight back.";
    }

    /**
     * The update step, written so a stuck reader can follow it cold.
     */
    static String updateStep() {
        return "To sign in with Google, update \"Android System WebView\" and \"Chrome\" in the " +
            "Play Store, then tap Continue with Google again. Email login and Paste a session work right now.";
    }
}
