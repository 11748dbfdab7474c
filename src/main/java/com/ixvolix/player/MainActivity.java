/*
 * Opens the Capacitor bridge with one extra plugin class added before the bridge is built.
 */
package com.ixvolix.player;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// The app's start: Capacitor's WebView bridge, with the NativePlayer plugin registered.
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This has to come before super.onCreate, because that call builds the bridge from the
        // plugins registered so far.
        registerPlugin(NativePlayerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
