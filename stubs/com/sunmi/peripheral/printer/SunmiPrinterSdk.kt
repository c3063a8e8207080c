// Stand-in for the Sunmi printer SDK, which no registry serves: only the members that POSPlugin
// calls, written from those calls. It binds to StandInPrinter instead of the device's service.
package com.sunmi.peripheral.printer

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

class InnerPrinterManager private constructor() {
    companion object {
        private val instance = InnerPrinterManager()

        /** False acts as a device without the printer service: bindService throws. */
        @JvmStatic var serviceInstalled = true

        @JvmStatic fun getInstance() = instance
    }

    /** The callbacks bound and not yet unbound. */
    val bound = mutableSetOf<InnerPrinterCallback>()

    /** Connects later, as the real service does: onConnected is posted to the main looper. */
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        check(serviceInstalled) { "printer service not installed" }
        bound += callback
        Handler(Looper.getMainLooper()).post { if (callback in bound) callback.onConnected(StandInPrinter) }
        return true
    }

    fun unBindService(context: Context, callback: InnerPrinterCallback) {
        bound -= callback
    }
}

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()
}

abstract class InnerResultCallback {
    abstract fun onRunResult(isSuccess: Boolean)
    abstract fun onReturnString(result: String?)
    abstract fun onRaiseException(code: Int, msg: String?)
    abstract fun onPrintResult(code: Int, msg: String?)
}

interface SunmiPrinterService {
    val printerSerialNo: String?
    val printerVersion: String?
    val printerModal: String?
    fun enterPrinterBuffer(clean: Boolean)
    fun exitPrinterBuffer(commit: Boolean)
    fun printerInit(callback: InnerResultCallback?)
    fun setAlignment(alignment: Int, callback: InnerResultCallback?)
    fun printText(text: String, callback: InnerResultCallback?)
    fun lineWrap(lines: Int, callback: InnerResultCallback?)
    fun sendRAWData(data: ByteArray, callback: InnerResultCallback?)
    fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?)
    fun printQRCode(data: String, moduleSize: Int, errorLevel: Int, callback: InnerResultCallback?)
    fun printerSelfChecking(callback: InnerResultCallback?)
    fun updatePrinterState(): Int
}
