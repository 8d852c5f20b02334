/*
 * Sends one HTTP request described by a JSON object and returns its status, a few response headers
 * and the body as JSON. call checks the method and an HTTPS URL, loads the saved token named by
 * the request's secret key through Secrets, and checks the target against that key before any
 * connection opens. A Google refresh request gets a form body built from the saved token instead
 * of a bearer header. A 3xx reply ends the call with an error instead of being followed, so the
 * Authorization header is only sent to the host that was checked.
 */
package dev.pelroro.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/** HTTP calls for backup targets; each saved token is bound to its own host. */
final class BackupHttp {

    /** Looks up a saved backup token by its key. */
    interface Secrets { String get(String key) throws Exception; }

    /**
     * Exact match on the lowercased host, so subdomains and lookalike names don't pass.
     */
    private static boolean googleHost(String h) {
        return h.equals("oauth2.googleapis.com") || h.equals("www.googleapis.com");
    }

    /**
     * Every rejected request throws IOException; the result holds status, headers and a body
     * decoded as UTF-8.
     */
    static JSONObject call(JSONObject request, Secrets secrets) throws Exception {
        String backupKey = request.optString("secret", "");  // bk-*
        String auth = request.optString("auth", "");         // "google-refresh" only
        String method = request.optString("method", "GET").toUpperCase(Locale.US);
        // The pattern must match the whole string, so only these five verbs pass after
        // uppercasing, and "get" becomes GET.
        if (!method.matches("GET|POST|PUT|PATCH|DELETE")) throw new IOException("bad method");
        URL url = new URL(request.getString("url"));
        // User info in the URL is refused along with any scheme other than https, so credentials
        // can't travel in the authority part.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null)
            throw new IOException("HTTPS required");
        String host = url.getHost().toLowerCase(Locale.US);
        String target = url.toString();
        // A missing body and a JSON null both give null, which later means no request body is
        // written.
        String body = request.has("body") && !request.isNull("body") ? request.getString("body") : null;
        String token = "";
        if (!backupKey.isEmpty()) {
            if (!backupKey.matches("bk-(gitlab|notion|gdrive)")) throw new IOException("not a backup key");
            token = secrets.get(backupKey);
            // An absent or empty saved token ends the call with a message pointing to Settings.
            if (token == null || token.isEmpty()) throw new IOException("No saved token for this backup. Connect it again in Settings.");
        }
        // Host binding: the token can only go to the one server it came from.
        if (backupKey.equals("bk-gitlab")) {
            // The GitLab secret is itself JSON: t holds the token and o the instance origin, and
            // the URL string must begin with that origin followed by /api/v4/, so another host or
            // path prefix is refused.
            JSONObject t = new JSONObject(token);
            token = t.optString("t");
            String origin = t.optString("o");
            if (origin.isEmpty() || !target.startsWith(origin + "/api/v4/"))
                throw new IOException("The GitLab token is only sent to its own GitLab");
        } else if (backupKey.equals("bk-notion")) {
            if (!host.equals("api.notion.com")) throw new IOException("The Notion token is only sent to api.notion.com");
        } else if (!googleHost(host)) {
            throw new IOException("host not allowed for backup");
        }
        if ("google-refresh".equals(auth)) {
            // A refresh is accepted only with the Drive key and only at this exact token URL.
            if (!backupKey.equals("bk-gdrive") || !target.equals("https://oauth2.googleapis.com/token"))
                throw new IOException("bad refresh call");
            JSONObject t = new JSONObject(token);
            body = "client_id=" + URLEncoder.encode(t.optString("c"), "UTF-8")
                + "&client_secret=" + URLEncoder.encode(t.optString("s"), "UTF-8")
                + "&refresh_token=" + URLEncoder.encode(t.optString("r"), "UTF-8")
                + "&grant_type=refresh_token";
            // Cleared so no Bearer header is added; the refresh credentials travel only in the
            // form body.
            token = "";
        }

        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false); // a redirect must not carry the token along
        c.setConnectTimeout(20000);
        c.setReadTimeout(90000);
        c.setUseCaches(false);
        // HttpURLConnection refuses some verbs, such as PATCH, with ProtocolException; those are
        // sent as POST with the real verb in X-HTTP-Method-Override.
        try { c.setRequestMethod(method); }
        catch (ProtocolException e) {
            c.setRequestMethod("POST");
            c.setRequestProperty("X-HTTP-Method-Override", method);
        }
        JSONObject headers = request.optJSONObject("headers");
        if (headers != null) {
            Iterator<String> it = headers.keys();
            while (it.hasNext()) {
                String k = it.next();
                String v = headers.optString(k, "");
                // A caller header is skipped, not rejected, when its name has characters other
                // than letters, digits and dashes or is over 64 long, when it is Host or
                // Content-Length, or when its value is over 8192 chars or holds CR or LF, which
                // could start a new header line.
                if (!k.matches("[A-Za-z0-9-]{1,64}") || k.equalsIgnoreCase("host")
                    || k.equalsIgnoreCase("content-length") || v.length() > 8192
                    || v.indexOf('\r') >= 0 || v.indexOf('\n') >= 0) continue;
                if (!backupKey.isEmpty() && (k.equalsIgnoreCase("authorization")
                    || k.equalsIgnoreCase("private-token"))) continue; // the saved token sets auth itself
                c.setRequestProperty(k, v);
            }
        }
        if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        if ("google-refresh".equals(auth)) c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (body != null) {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            c.setDoOutput(true);
            // The fixed length is the UTF-8 byte count, not the character count.
            c.setFixedLengthStreamingMode(b.length);
            try (OutputStream os = c.getOutputStream()) { os.write(b); }
        }
        int status = c.getResponseCode();
        // With redirects off, a 3xx arrives here as the status, and the call fails instead of
        // following it.
        if (status >= 300 && status < 400) {
            c.disconnect();
            throw new IOException("The server redirected; the token was not forwarded");
        }
        // Statuses of 400 and up are read from the error stream, which may be null and then leaves
        // the body empty.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (in) {
                byte[] buf = new byte[16384]; int n;
                // 4 MB cap on the response body.
                while ((n = in.read(buf)) > 0 && out.size() < 4_000_000) out.write(buf, 0, n);
            }
        }
        JSONObject responseHeaders = new JSONObject();
        // Only these four response headers are passed back, each only when present.
        for (String name : new String[]{"content-type", "retry-after", "x-next-page", "x-total-pages"}) {
            String v = c.getHeaderField(name);
            if (v != null) responseHeaders.put(name, v);
        }
        JSONObject result = new JSONObject();
        result.put("status", status);
        result.put("headers", responseHeaders);
        result.put("body", new String(out.toByteArray(), StandardCharsets.UTF_8));
        c.disconnect();
        return result;
    }

}
