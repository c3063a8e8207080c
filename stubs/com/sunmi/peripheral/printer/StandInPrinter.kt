// Stand-in for the device's built-in printer: it records each call in order as a readable line,
// logs it, and answers every result callback with onRunResult(true).
package com.sunmi.peripheral.printer

import android.graphics.Bitmap
import android.util.Log

object StandInPrinter : SunmiPrinterService {
    val printed = mutableListOf<String>()

    /** What updatePrinterState returns: 1 is normal. */
    var state = 1

    override val printerSerialNo = "STANDIN-0001"
    override val printerVersion = "1.0"
    override val printerModal = "Stand-in printer"

    private fun record(line: String, callback: InnerResultCallback? = null) {
        printed += line
        Log.i("StandInPrinter", line)
        callback?.onRunResult(true)
    }

    /**
     * Both flags are ignored here, unlike the Sunmi service, where clean drops earlier buffered
     * content and exitPrinterBuffer(false) discards the buffer instead of printing it.
     */
    override fun enterPrinterBuffer(clean: Boolean) = record("buffer enter")
    override fun exitPrinterBuffer(commit: Boolean) = record("buffer exit")
    override fun printerInit(callback: InnerResultCallback?) = record("init", callback)

    override fun setAlignment(alignment: Int, callback: InnerResultCallback?) =
        record("align " + listOf("left", "center", "right").getOrElse(alignment) { "$alignment" }, callback)

    override fun printText(text: String, callback: InnerResultCallback?) = record("text $text", callback)
    override fun lineWrap(lines: Int, callback: InnerResultCallback?) = record("feed $lines", callback)

    override fun sendRAWData(data: ByteArray, callback: InnerResultCallback?) =
        record("raw " + data.joinToString(" ") { "%02x".format(it) }, callback)

    override fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?) =
        record("bitmap ${bitmap.width}x${bitmap.height}", callback)

    override fun printQRCode(data: String, moduleSize: Int, errorLevel: Int, callback: InnerResultCallback?) =
        record("qr $data size $moduleSize level $errorLevel", callback)

    override fun printerSelfChecking(callback: InnerResultCallback?) = record("self-check", callback)

    override fun updatePrinterState() = state
}
