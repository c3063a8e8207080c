/*
 * Hosts the Capacitor web bridge, registering the printer plugin before the bridge starts.
 */
package io.callenex.pos

import android.os.Bundle

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(POSPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
