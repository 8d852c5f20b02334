/*
 * Runs Bridge.backup end to end against a local HTTPS server. Setup builds MainActivity with
 * Robolectric, takes the bridge registered as "pelroro" and makes a short-lived key pair with
 * keytool. That key pair serves as both the server's certificate and the client's only trust
 * anchor. It then saves a token secret through saveSecret. Each test sends a request that names
 * that secret and a URL, then checks the reply JSON and the Authorization headers the server
 * recorded. A request refused before sending leaves that list unchanged.
 */
package dev.pelroro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Backup calls to a GitLab stand-in: an HTTPS server on localhost whose key pair and trust this test makes. */
@RunWith(RobolectricTestRunner.class)
public class BackupHttpTest {

    /**
     * The same Bridge object the WebView holds, so saveSecret and backup share MainActivity's
     * private token preferences.
     */
    MainActivity.Bridge page;
    HttpsServer gitlab;
    /**
     * Set only after the server starts and learns its port; the handler reads it at request time
     * to build the redirect target.
     */
    String origin;
    /** The Authorization header of each request that reached the server. */
    final List<String> authorizations = new ArrayList<>();

    @Before public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast holds because onCreate registers a new Bridge under "pelroro".
        page = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("pelroro");

        // The nanoTime suffix gives each run its own keystore file, which deleteOnExit removes
        // when the JVM ends.
        File store = new File(System.getProperty("java.io.tmpdir"), "pelroro-test-" + System.nanoTime() + ".p12");
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
            "-validity", "1", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "test-only")
            .inheritIO().start();
        // A nonzero keytool exit fails setup here rather than at the load of a missing store.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, "test-only".toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "test-only".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same keystore, so the self-signed certificate is its own root.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Static setting: any HttpsURLConnection that keeps the default factory now trusts this
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        gitlab = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        gitlab.setHttpsConfigurator(new HttpsConfigurator(tls));
        gitlab.createContext("/", exchange -> {
            // Records every request that reaches the handler, with null when no Authorization
            // header came.
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // Paths ending in /moved answer 302 toward the normal projects path with no body (-1),
            // to test redirect handling.
            if (exchange.getRequestURI().getPath().endsWith("/moved")) {
                exchange.getResponseHeaders().add("Location", origin + "/api/v4/projects");
                exchange.sendResponseHeaders(302, -1);
            } else {
                // Any other path answers 200 with a one-item JSON array and a paging header, sent
                // with its exact length.
                byte[] body = "[{\"id\":1}]".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.getResponseHeaders().add("X-Total-Pages", "1");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        gitlab.start();
        origin = "https://localhost:" + gitlab.getAddress().getPort();
        // The saved value is JSON holding the token under "t" and its allowed origin under "o";
        // the tests show other origins are refused.
        page.saveSecret("bk-gitlab", new JSONObject().put("t", "glpat-test").put("o", origin).toString());
    }

    @After public void stop() {
        gitlab.stop(0);
    }

    JSONObject backup(String url) throws Exception {
        // Sends {"secret": "bk-gitlab", "url": url} and parses the reply text back into JSON.
        return new JSONObject(page.backup(new JSONObject().put("secret", "bk-gitlab").put("url", url).toString()));
    }

    /**
     * The reply carries status, headers under lower-case names and the body as text, and the
     * server saw exactly one Bearer header.
     */
    @Test public void savedGitLabTokenGoesToItsOwnOrigin() throws Exception {
        JSONObject reply = backup(origin + "/api/v4/projects");
        assertEquals(200, reply.getInt("status"));
        assertEquals("application/json", reply.getJSONObject("headers").getString("content-type"));
        assertEquals("1", reply.getJSONObject("headers").getString("x-total-pages"));
        assertEquals("[{\"id\":1}]", reply.getString("body"));
        assertEquals(List.of("Bearer glpat-test"), authorizations);
    }

    /**
     * origin + "0" puts an extra digit on the port, e.g. 41234 becomes 412340, so the authority no
     * longer matches the saved origin.
     */
    @Test public void tokenStaysWithItsHost() throws Exception {
        assertEquals("The GitLab token is only sent to its own GitLab",
            backup(origin + "0/api/v4/projects").getString("error"));
        assertEquals("HTTPS required", backup(origin.replace("https", "http") + "/api/v4/projects").getString("error"));
        assertEquals("The server redirected; the token was not forwarded",
            backup(origin + "/api/v4/moved").getString("error"));
        // Of the three calls only the /moved request reached the handler, and its redirect was not
        // followed.
        assertEquals(1, authorizations.size());

        // An empty value removes the key, so the lookup falls back to "" and backup reports no
        // saved token without sending anything.
        page.saveSecret("bk-gitlab", "");
        assertEquals("No saved token for this backup. Connect it again in Settings.",
            backup(origin + "/api/v4/projects").getString("error"));
        assertEquals(1, authorizations.size());
    }
}
