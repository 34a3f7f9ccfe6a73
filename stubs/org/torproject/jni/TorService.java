// Stand-in for tor-android's TorService, which is not served here and whose native Tor cannot
// run on this JVM. It does no onion routing: its SOCKS port is a plain SOCKS5 proxy on loopback,
// and it broadcasts the same STATUS actions as the real service.
package org.torproject.jni;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

import org.bbottema.javasocksproxyserver.SyncSocksServer;

public class TorService extends Service {

    public class LocalBinder extends Binder {
        public TorService getService() {
            return TorService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final SyncSocksServer proxy = new SyncSocksServer();
    private volatile int socksPort = -1;

    /** The torrc in the app's private storage, written by the app before it binds. */
    public static File getTorrc(Context context) {
        return new File(context.getFilesDir(), "torrc");
    }

    public int getSocksPort() {
        return socksPort;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastStatus("STARTING");
        // Port 0: the factory binds a free loopback port and records it.
        proxy.start(0, new ServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket(int port) throws IOException {
                ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                socksPort = socket.getLocalPort();
                return socket;
            }
            @Override
            public ServerSocket createServerSocket(int port, int backlog) throws IOException {
                return createServerSocket(port);
            }
            @Override
            public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
                return createServerSocket(port);
            }
        });
        // In this stub, ON follows STARTING before onCreate returns. The real service broadcasts
        // ON later, from its Tor thread.
        broadcastStatus("ON");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        broadcastStatus("STOPPING");
        proxy.stop();
        socksPort = -1;
        broadcastStatus("OFF");
        super.onDestroy();
    }

    private void broadcastStatus(String status) {
        Intent intent = new Intent("org.torproject.android.intent.action.STATUS");
        intent.putExtra("org.torproject.android.intent.extra.STATUS", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
