/*
 * Starts the Capacitor web app with the Tor plugin registered for its JavaScript.
 */
package ca.solletor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge that picks up registered
        // plugins.
        registerPlugin(TorPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
