/*
 * Drives the CitizensTor plugin through the Capacitor JavaScript bridge under Robolectric, the way
 * the web layer does. Each request goes through call(), which posts a JSON message to the
 * WebView's "androidBridge" interface. It then idles the main looper until the evaluated
 * JavaScript carries the matching callback id. launch() builds the activity and registers
 * TorService's binder for bindService, and startTor() creates the service only after start so its
 * status broadcasts reach the app. The tests cover status, restarts after ERROR or OFF broadcasts,
 * and send over WebSocket relays served by MockWebServer.
 */
package ca.solletor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;
import org.torproject.jni.TorService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The bridge answers by evaluating this call with the JSON answer as its argument, so call()
     * strips this prefix and the last character to parse the JSON.
     */
    private static final String PREFIX = "window.Capacitor.fromNative(";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new controller for each test, and the service stays uncreated until
     * startTor() calls create().
     */
    private final ServiceController<TorService> tor = Robolectric.buildService(TorService.class);
    private WebView webView;
    /**
     * Counts calls within one test so each request gets its own callback id: cb1, cb2 and so on.
     */
    private int callbacks;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through its lifecycle, and the bridge's WebView is where
        // messages are posted and answers are evaluated.
        webView = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        // Robolectric hands over a registered binder on bindService but creates no service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, TorService.class), tor.get().onBind(null));
        // As on Android, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void stopTor() {
        // Runs the service's onDestroy after each test, which stops the proxy that onCreate
        // started.
        tor.destroy();
    }

    /** Starts Tor as the web layer does, then creates the service as BIND_AUTO_CREATE would. */
    private void startTor() throws Exception {
        // start answers "starting" before any service exists; create() then runs onCreate, and
        // idling delivers its STARTING and ON broadcasts.
        assertEquals("starting", call("start", "{}").getString("state"));
        tor.create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls CitizensTor as the web layer does and waits for the answer evaluated on the WebView. */
    private JSONObject call(String method, String options) throws Exception {
        // Pre-increment, so the first call of a test uses "cb1".
        String id = "cb" + ++callbacks;
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"CitizensTor\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        // Polls for up to 10 seconds, 10 ms apart, and each pass idles the looper so work posted
        // to the main thread, such as answers from other threads, can run.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the last evaluated script is read, and matching the callback id keeps an
            // earlier answer from being taken for this one.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                JSONObject answer = new JSONObject(js.substring(PREFIX.length(), js.length() - 1));
                // A failed call fails the test and shows the whole answer; on success only its
                // data object is returned.
                assertTrue(answer.toString(), answer.getBoolean("success"));
                return answer.getJSONObject("data");
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    @Test
    public void startsWithTorOff() throws Exception {
        // Without start, status reports off.
        assertEquals("off", call("status", "{}").getString("state"));
    }

    @Test
    public void startTurnsOnAndRestartsAfterAnErrorOrOff() throws Exception {
        startTor();
        JSONObject status = call("status", "{}");
        assertEquals("on", status.getString("state"));
        assertEquals("", status.getString("error"));

        // An ERROR broadcast with text "boom" must turn the state to error and expose that text.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            new Intent("org.torproject.android.intent.action.ERROR").putExtra(Intent.EXTRA_TEXT, "boom"));
        shadowOf(Looper.getMainLooper()).idle();
        status = call("status", "{}");
        assertEquals("error", status.getString("state"));
        assertEquals("boom", status.getString("error"));

        assertEquals("starting", call("start", "{}").getString("state"));
        // Unbound, stopped and bound again.
        assertEquals(new ComponentName(app, TorService.class), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Tor reports OFF while the binding is still held: start() restarts it the same way.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("org.torproject.android.intent.action.STATUS")
            .putExtra("org.torproject.android.intent.extra.STATUS", "OFF"));
        shadowOf(Looper.getMainLooper()).idle();
        // The OFF broadcast alone moves the state to off while the binding is still held.
        assertEquals("off", call("status", "{}").getString("state"));
        assertEquals("starting", call("start", "{}").getString("state"));
        assertEquals(new ComponentName(app, TorService.class), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    /** A relay that closes its side when the app closes the socket. */
    private static class Relay extends WebSocketListener {
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Echoes the close code so the close handshake completes from the relay's side.
            webSocket.close(code, null);
        }
    }

    @Test
    public void sendAnswersWithTheRelaysReplyOrTimeout() throws Exception {
        // The port and timeout are filled in per call; id "7" is the id whose reply counts.
        String options = "{\"url\":\"ws://localhost:%d/\",\"msg\":\"hi\",\"id\":\"7\",\"timeout\":%d}";
        // Sent before startTor(), so Tor is not on and the answer is a failure with no relay
        // involved.
        JSONObject answer = call("send", String.format(options, 1, 1000));
        assertFalse(answer.getBoolean("ok"));
        assertEquals("tor: not ready", answer.getString("message"));

        startTor();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // try-with-resources shuts the mock server down when the test ends.
        try (MockWebServer relay = new MockWebServer()) {
            relay.enqueue(new MockResponse().withWebSocketUpgrade(new Relay() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    received.add(text);
                    // A reply for id "6" comes first, so the expected "busy" shows that replies
                    // for other ids are skipped.
                    webSocket.send("[\"OK\",\"6\",true,\"other\"]");
                    webSocket.send("[\"OK\",\"7\",false,\"busy\"]");
                }
            }));
            // The second relay accepts and never answers.
            relay.enqueue(new MockResponse().withWebSocketUpgrade(new Relay()));
            relay.start();

            answer = call("send", String.format(options, relay.getPort(), 5000));
            // Confirms the relay got the message through Tor's SOCKS port.
            assertEquals("hi", received.poll(1, TimeUnit.SECONDS));
            assertFalse(answer.getBoolean("ok"));
            assertEquals("busy", answer.getString("message"));

            // The second queued relay never replies, so the 500 ms timeout yields "timeout".
            answer = call("send", String.format(options, relay.getPort(), 500));
            assertEquals("timeout", answer.getString("message"));
        }
    }
}
