package io.callenex.pos

import android.content.pm.PackageInfo
import android.os.HandlerThread
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import com.sunmi.peripheral.printer.StandInPrinter
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * The start: Robolectric is Android here and this class is the web page. It launches MainActivity,
 * posts each line of the calls file (-Dcalls=FILE) to Capacitor's message handler as the page would,
 * prints each answer, then what the printer printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = launch()
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val answer = app.call(line)
            println(answer.getString("methodName") + ": " +
                if (answer.getBoolean("success")) "ok " + (answer.optJSONObject("data") ?: "")
                else "rejected: " + answer.getJSONObject("error").getString("message"))
        }
        println("printed:")
        StandInPrinter.printed.forEach { println("  $it") }
    }
}

/** Launches MainActivity as Android does, with the WebView package that Robolectric lacks. */
fun launch(): App {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
        packageName = "com.google.android.webview"
        versionName = "120.0"
    })
    return App(Robolectric.buildActivity(MainActivity::class.java).setup()).apply { idle() }
}

class App(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity = controller.get()
    val bridge: Bridge = activity.bridge
    private val webView = shadowOf(bridge.webView)
    private val plugins = Bridge::class.java.getDeclaredField("handlerThread")
        .apply { isAccessible = true }.get(bridge) as HandlerThread

    fun idle() {
        shadowOf(plugins.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Posts one message as native-bridge.js does and returns what Capacitor hands window.Capacitor.fromNative. */
    fun call(message: String): JSONObject {
        val id = JSONObject(message).getString("callbackId")
        val before = webView.lastEvaluatedJavascript
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message)
        repeat(20) {
            idle()
            val js = webView.lastEvaluatedJavascript
            if (js !== before && js.startsWith("window.Capacitor.fromNative(")) {
                val answer = JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
                if (answer.getString("callbackId") == id) return answer
            }
        }
        error("no answer to $message")
    }
}
