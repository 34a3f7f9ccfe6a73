package ca.solletor.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.torproject.jni.TorService;

// Runs the embedded Tor service in-process and sends messages through its
// SOCKS port over an OkHttp WebSocket. JS only sees the service state and the
// outcome of each send.
@CapacitorPlugin(name = "CitizensTor")
public class TorPlugin extends Plugin {

    /**
     * Null until the binder connects and again after a disconnect; callers copy it to a local
     * before use.
     */
    private volatile TorService service;
    /**
     * Volatile because the receiver and connection callbacks write it while plugin calls read it.
     */
    private volatile String state = "off"; // off | starting | on | error
    private volatile String error = "";    // surfaced in status
    /**
     * True from the moment a bind is requested, before the connection arrives.
     */
    private boolean bound = false;

    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((TorService.LocalBinder) binder).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing bound lets the next start() bind again instead of returning early.
            service = null;
            bound = false;
            state = "off";
        }
    };

    private final BroadcastReceiver statusRcvr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An error broadcast ends handling, and its status extra is never read. A missing text
            // becomes the string "null".
            if ("org.torproject.android.intent.action.ERROR".equals(intent.getAction())) {
                state = "error";
                error = String.valueOf(intent.getStringExtra(Intent.EXTRA_TEXT));
                return;
            }
            // Status values other than the four below leave state unchanged.
            String s = intent.getStringExtra("org.torproject.android.intent.extra.STATUS");
            if ("ON".equals(s)) {
                state = "on";
            } else if ("STARTING".equals(s)) {
                state = "starting";
            } else if ("OFF".equals(s) || "STOPPING".equals(s)) {
                // STOPPING counts as off. The binding is still held, so a later start() stops the
                // old service and binds again.
                state = "off";
            }
        }
    };

    @Override
    public void load() {
        // Register BEFORE any start()/send() so even the first boot's status
        // broadcasts are captured.
        IntentFilter filter = new IntentFilter("org.torproject.android.intent.action.STATUS");
        filter.addAction("org.torproject.android.intent.action.ERROR");
        LocalBroadcastManager.getInstance(getContext())
            .registerReceiver(statusRcvr, filter);
    }

    @Override
    protected void handleOnDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusRcvr);
        if (bound) {
            try { getContext().unbindService(conn); } catch (Exception ignored) {}
        }
    }

    private synchronized void startTor() {
        // Idempotent, but must recover a prior startup error or a Tor that went off:
        // returning early on bound would leave state stuck at "error" or "off". So
        // stop the old service, reset, and rebind to retry.
        if (bound && !"error".equals(state) && !"off".equals(state)) return;
        if (bound) {
            try { getContext().unbindService(conn); } catch (Exception ignored) {}
            try { getContext().stopService(new Intent(getContext(), TorService.class)); } catch (Exception ignored) {}
            service = null;
            bound = false;
        }
        // Set before binding, so a repeat start() while still starting returns early.
        bound = true;
        state = "starting";
        error = "";
        // Seed the torrc with notice-level logging before the service starts.
        try {
            // Overwrites the whole torrc on each start. If the write fails, Tor starts on the
            // existing file.
            Files.write(TorService.getTorrc(getContext()).toPath(),
                "Log notice syslog\n".getBytes());
        } catch (Exception ignored) {}
        // Binding with auto-create starts the service.
        getContext().bindService(new Intent(getContext(), TorService.class), conn, Context.BIND_AUTO_CREATE);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Resolves at once, usually with state "starting"; status() shows when it turns "on".
        startTor();
        call.resolve(statusObj());
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(statusObj());
    }

    private JSObject statusObj() {
        JSObject o = new JSObject();
        o.put("state", state);
        o.put("error", error);
        return o;
    }

    @PluginMethod
    public void send(PluginCall call) {
        String url = call.getString("url", "");
        String msg = call.getString("msg", "");
        String id = call.getString("id", "");
        int timeout = call.getInt("timeout", 60000);
        TorService svc = service;
        // -1 marks a missing service, so one check covers both that and an unset port.
        int port = svc == null ? -1 : svc.getSocksPort();
        if (!"on".equals(state) || port <= 0) {
            // Not ready is resolved, not rejected, so JS always receives {ok, message}.
            call.resolve(result(false, "tor: not ready"));
            return;
        }
        sendVia(port, url, msg, id, timeout, (ok, message) -> call.resolve(result(ok, message)));
    }

    private static JSObject result(boolean ok, String message) {
        JSObject o = new JSObject();
        o.put("ok", ok);
        o.put("message", message);
        return o;
    }

    interface Done { void done(boolean ok, String message); }

    // Sends one message over an OkHttp WebSocket proxied through the Tor SOCKS
    // port. Resolves exactly once: on the relay's ["OK", id, bool, msg] reply, or
    // with a closed/failed/timeout outcome, then tears the client down.
    static void sendVia(int socksPort, String url, String msg, String id, int timeoutMs, Done done) {
        // Each send gets a fresh client. The one timeout bounds the connect, each read and the
        // whole call.
        OkHttpClient client = new OkHttpClient.Builder()
            .proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)))
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build();
        // The reply, close, failure and timer paths may all fire. Only the first reaches done, and
        // then the client's executor is shut down.
        AtomicBoolean fired = new AtomicBoolean(false);
        Done once = (ok, message) -> {
            if (fired.compareAndSet(false, true)) {
                done.done(ok, message);
                client.dispatcher().executorService().shutdown();
            }
        };
        // Normalize ws(s) -> http(s) before building the request: OkHttp's
        // request URL builder only accepts the http(s) schemes.
        String httpUrl = url.replaceFirst("^ws://", "http://").replaceFirst("^wss://", "https://");
        WebSocket ws = client.newWebSocket(new Request.Builder().url(httpUrl).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send(msg);
            }
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    JSONArray a = new JSONArray(text);
                    // Unparsable text and replies for other ids are ignored, and the socket stays
                    // open. With id "7", ["OK","7",false,"busy"] gives ok=false and message
                    // "busy".
                    if ("OK".equals(a.optString(0)) && id.equals(a.optString(1))) {
                        once.done(a.optBoolean(2), a.optString(3, ""));
                        // The onClosed that follows does nothing, because once has already fired.
                        webSocket.close(1000, null);
                    }
                } catch (Exception ignored) {
                }
            }
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                once.done(false, "closed");
            }
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                once.done(false, "unreachable: " + t.getClass().getSimpleName() + " " + t.getMessage());
            }
        });
        // The timer always sleeps the full timeout, even after a reply, and then does nothing.
        new Thread(() -> {
            try {
                Thread.sleep(timeoutMs);
            } catch (InterruptedException ignored) {
            }
            if (!fired.get()) {
                // Report before cancelling: the cancel sets off onFailure, which must not win.
                once.done(false, "timeout");
                ws.cancel();
            }
        }).start();
    }
}
