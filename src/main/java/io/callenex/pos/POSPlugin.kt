/*
 * Exposes receipt printing, printer status and the device ID to the web layer as Capacitor methods
 * under the name POSBridge. load binds the built-in printer service asynchronously. The callback
 * stores the connected service in printerService and clears it on disconnect. Each printing or
 * status method reads that field once and rejects with "printer service not bound" while it is
 * null. The print methods wrap their commands between enterPrinterBuffer(true) and
 * exitPrinterBuffer(true), attaching a loggingCallback to each command. A call is resolved as soon
 * as its commands are issued without an exception, and the printer's per-command results only
 * reach the log.
 */
package io.callenex.pos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.Settings
import android.util.Base64
import android.util.Log

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService

@CapacitorPlugin(name = "POSBridge")
class POSPlugin : Plugin() {
    companion object {
        private const val TAG = "POSBridge"
        /**
         * Width in pixels above which the logo is scaled down; narrower logos print at their own
         * size.
         */
        private const val LOGO_MAX_WIDTH = 240
    }

    /**
     * Null until the bind callback connects, and again after a disconnect. Methods copy it to a
     * local once, so the null check and the later uses see the same instance.
     */
    private var printerService: SunmiPrinterService? = null

    private val printerCallback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            printerService = service
        }

        override fun onDisconnected() {
            printerService = null
        }
    }

    /**
     * Binding completes later through printerCallback, so calls made right after load can still
     * find printerService null. Any error is swallowed and leaves the plugin unbound.
     */
    override fun load() {
        try {
            InnerPrinterManager.getInstance().bindService(context, printerCallback)
        } catch (_: Throwable) {
        }
    }

    /** Releases the binding made in load when the activity is destroyed. */
    override fun handleOnDestroy() {
        // Passes the same callback instance that load bound with; any error while unbinding is
        // ignored.
        try {
            InnerPrinterManager.getInstance().unBindService(context, printerCallback)
        } catch (_: Throwable) {
        }
    }

    @PluginMethod
    fun getDeviceId(call: PluginCall) {
        // Falls back to an empty string when the ID is null or the lookup throws, so the result
        // always carries a string under value.
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        } catch (_: Exception) {
            ""
        }
        val result = JSObject()
        result.put("value", androidId)
        call.resolve(result)
    }

    @PluginMethod
    fun printRaw(call: PluginCall) {
        // Expects base64 text under data; a null or empty value is rejected before the service is
        // checked.
        val base64 = call.getString("data")
        if (base64.isNullOrEmpty()) {
            call.reject("missing data")
            return
        }

        val service = printerService
        if (service == null) {
            call.reject("printer service not bound")
            return
        }

        try {
            // Malformed base64 makes Base64.decode throw IllegalArgumentException, which the catch
            // turns into a rejection carrying its message.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            service.enterPrinterBuffer(true)
            service.sendRAWData(bytes, loggingCallback("printRaw"))
            // Feeds three lines after the raw bytes.
            service.lineWrap(3, loggingCallback("printRaw.lineWrap"))
            service.exitPrinterBuffer(true)
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message ?: "print failed")
        }
    }

    @PluginMethod
    fun printText(call: PluginCall) {
        val text = call.getString("text")
        if (text.isNullOrEmpty()) {
            call.reject("missing text")
            return
        }

        // showLogo defaults to true and align to left.
        val showLogo = call.getBoolean("showLogo") ?: true
        val align = call.getString("align") ?: "left"

        val service = printerService
        if (service == null) {
            call.reject("printer service not bound")
            return
        }

        try {
            service.enterPrinterBuffer(true)
            service.printerInit(loggingCallback("printerInit"))
            if (showLogo) {
                // The logo is always centered; the body alignment is set afterwards, so the body
                // never inherits that centering.
                service.setAlignment(1, loggingCallback("setAlignment.center"))
                printLogoIfAvailable(service)
                service.lineWrap(1, loggingCallback("printLogo.lineWrap"))
            }
            // Only the exact string center selects 1. Any other value, such as right or left,
            // selects 0.
            service.setAlignment(if (align == "center") 1 else 0, loggingCallback("setAlignment.body"))
            service.printText(text, loggingCallback("printText"))
            service.lineWrap(2, loggingCallback("printText.lineWrap"))
            service.exitPrinterBuffer(true)
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message ?: "text print failed")
        }
    }

    @PluginMethod
    fun printQrTicket(call: PluginCall) {
        val content = call.getString("content")
        if (content.isNullOrEmpty()) {
            call.reject("missing content")
            return
        }

        // text is optional. moduleSize and errorLevel default to 8 and 2 and pass unchecked to
        // printQRCode.
        val text = call.getString("text") ?: ""
        val moduleSize = call.getInt("moduleSize") ?: 8
        val errorLevel = call.getInt("errorLevel") ?: 2

        val service = printerService
        if (service == null) {
            call.reject("printer service not bound")
            return
        }

        try {
            service.enterPrinterBuffer(true)
            service.printerInit(loggingCallback("printerInit.qrTicket"))
            service.setAlignment(1, loggingCallback("setAlignment.center.qrTicket"))
            // Unlike printText, the logo here is not optional. printLogoIfAvailable swallows its
            // own errors, so a missing logo still lets the code print.
            printLogoIfAvailable(service)
            service.lineWrap(1, loggingCallback("printLogo.lineWrap.qrTicket"))
            service.printQRCode(content, moduleSize, errorLevel, loggingCallback("printQrTicket.code"))
            // Blank or whitespace-only text prints nothing and skips its separating line wrap.
            if (text.isNotBlank()) {
                service.lineWrap(1, loggingCallback("printQrTicket.beforeText"))
                service.printText(text, loggingCallback("printQrTicket.text"))
            }
            service.lineWrap(2, loggingCallback("printQrTicket.lineWrap"))
            service.exitPrinterBuffer(true)
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message ?: "qr ticket print failed")
        }
    }

    @PluginMethod
    fun printQrCode(call: PluginCall) {
        val content = call.getString("content")
        if (content.isNullOrEmpty()) {
            call.reject("missing content")
            return
        }

        val moduleSize = call.getInt("moduleSize") ?: 8
        val errorLevel = call.getInt("errorLevel") ?: 2

        val service = printerService
        if (service == null) {
            call.reject("printer service not bound")
            return
        }

        // Same sequence as printQrTicket without the caption, ending with three line wraps instead
        // of two.
        try {
            service.enterPrinterBuffer(true)
            service.printerInit(loggingCallback("printerInit.qr"))
            service.setAlignment(1, loggingCallback("setAlignment.center.qr"))
            printLogoIfAvailable(service)
            service.lineWrap(1, loggingCallback("printLogo.lineWrap.qr"))
            service.printQRCode(content, moduleSize, errorLevel, loggingCallback("printQRCode"))
            service.lineWrap(3, loggingCallback("printQRCode.lineWrap"))
            service.exitPrinterBuffer(true)
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message ?: "qr print failed")
        }
    }

    @PluginMethod
    fun printerSelfCheck(call: PluginCall) {
        val service = printerService
        if (service == null) {
            call.reject("printer service not bound")
            return
        }

        try {
            // Runs without the buffer and resolves as soon as the request is issued.
            service.printerSelfChecking(loggingCallback("printerSelfCheck"))
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message ?: "self check failed")
        }
    }

    @PluginMethod
    fun getPrinterStatus(call: PluginCall) {
        val service = printerService
        if (service == null) {
            call.reject("printer service not bound")
            return
        }

        try {
            // The numeric state code is returned directly and also mapped to a label through
            // printerStateLabel.
            val state = service.updatePrinterState()
            val result = JSObject()
            result.put("bound", true)
            result.put("stateCode", state)
            result.put("stateLabel", printerStateLabel(state))
            // Each descriptive field goes through safePrinterValue, so a failing or blank getter
            // yields null instead of rejecting the whole status call.
            result.put("serialNumber", safePrinterValue { service.printerSerialNo })
            result.put("printerVersion", safePrinterValue { service.printerVersion })
            result.put("printerModal", safePrinterValue { service.printerModal })
            call.resolve(result)
        } catch (e: Exception) {
            call.reject(e.message ?: "failed to get printer status")
        }
    }

    /**
     * Runs a getter and turns a blank result or any Throwable into null; for example, a value of
     * only spaces returns null.
     */
    private fun safePrinterValue(fetch: () -> String?): String? {
        return try {
            fetch()?.takeIf { it.isNotBlank() }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Builds a callback that only logs each outcome, tagged with operation. Failures reported
     * through it do not reach the PluginCall.
     */
    private fun loggingCallback(operation: String): InnerResultCallback {
        return object : InnerResultCallback() {
            override fun onRunResult(isSuccess: Boolean) {
                Log.i(TAG, "$operation onRunResult=$isSuccess")
            }

            override fun onReturnString(result: String?) {
                Log.i(TAG, "$operation onReturnString=${result ?: ""}")
            }

            override fun onRaiseException(code: Int, msg: String?) {
                Log.e(TAG, "$operation onRaiseException code=$code msg=${msg.orEmpty()}")
            }

            override fun onPrintResult(code: Int, msg: String?) {
                Log.i(TAG, "$operation onPrintResult code=$code msg=${msg.orEmpty()}")
            }
        }
    }

    /**
     * Reads the bundled asset public/logo-print.png. If decodeStream returns null, the return
     * exits the function and use still closes the stream. Read or print errors are logged, never
     * propagated, so callers carry on without a logo.
     */
    private fun printLogoIfAvailable(service: SunmiPrinterService) {
        try {
            context.assets.open("public/logo-print.png").use { input ->
                val bitmap = BitmapFactory.decodeStream(input) ?: return
                service.printBitmap(scaleBitmap(bitmap, LOGO_MAX_WIDTH), loggingCallback("printLogo"))
            }
        } catch (e: Exception) {
            Log.w(TAG, "printLogoIfAvailable failed: ${e.message}")
        }
    }

    /**
     * Scales down only, keeping the aspect ratio. For example, 480x120 becomes 240x60, while a
     * 200-pixel-wide bitmap is returned unchanged.
     */
    private fun scaleBitmap(bitmap: Bitmap, maxWidth: Int): Bitmap {
        if (bitmap.width <= maxWidth) return bitmap

        // coerceAtLeast(1) keeps a very flat image from reaching zero height. For example, 1000x3
        // gives 3*0.24=0.72, which truncates to 0 and is raised to 1.
        val scaledHeight = (bitmap.height * (maxWidth.toFloat() / bitmap.width)).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, maxWidth, scaledHeight, true)
    }

    /**
     * Any code not listed here maps to unknown.
     */
    private fun printerStateLabel(code: Int): String {
        return when (code) {
            1 -> "normal"
            2 -> "preparing"
            3 -> "communication_error"
            4 -> "out_of_paper"
            5 -> "overheated"
            6 -> "cover_open"
            7 -> "cutter_error"
            8 -> "cutter_recovered"
            9 -> "black_mark_not_detected"
            505 -> "printer_not_detected"
            507 -> "firmware_update_failed"
            else -> "unknown"
        }
    }
}
