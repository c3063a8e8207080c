/*
 * Drives the POSBridge plugin end to end through a Robolectric-launched MainActivity, posting
 * Capacitor-style messages with `call` and checking both the answer and the lines StandInPrinter
 * recorded. `ok` and `rejects` wrap `call` to assert success or a specific error message.
 * `assertPrinted` expects every print job to sit between one buffer enter and one buffer exit. The
 * printer and the manager are singletons shared by all tests, so each test starts from the reset
 * in `freshPrinter`.
 */
package io.callenex.pos

import android.provider.Settings
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.StandInPrinter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class POSPluginTest {
    /**
     * Lines the logo adds, centered, ahead of any job printed with the logo shown.
     */
    private val logo = arrayOf("align center", "bitmap 240x60", "feed 1")

    /**
     * StandInPrinter and InnerPrinterManager keep state across tests, so the recorded lines,
     * printer state, install flag and bound callbacks are all reset before each launch.
     */
    @Before
    fun freshPrinter() {
        StandInPrinter.printed.clear()
        StandInPrinter.state = 1
        InnerPrinterManager.serviceInstalled = true
        InnerPrinterManager.getInstance().bound.clear()
    }

    /**
     * The fixed callbackId "1" is enough because App.call waits for each answer before returning.
     */
    private fun App.call(method: String, options: String = "{}"): JSONObject =
        call("""{"callbackId":"1","pluginId":"POSBridge","methodName":"$method","options":$options}""")

    /**
     * The failure message shows the whole answer; the result is the answer's data object, or null
     * when it has none.
     */
    private fun App.ok(method: String, options: String = "{}"): JSONObject? =
        call(method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data")

    private fun App.rejects(message: String, method: String, options: String = "{}") {
        val answer = call(method, options)
        assertEquals(false, answer.getBoolean("success"))
        assertEquals(message, answer.getJSONObject("error").getString("message"))
    }

    /**
     * A job that fails validation records nothing at all, not even the buffer lines.
     */
    private fun assertPrinted(vararg lines: String) =
        assertEquals(listOf("buffer enter", *lines, "buffer exit"), StandInPrinter.printed)

    @Test
    fun startsWithPluginRegisteredAndPrinterBound() {
        val app = launch()
        assertNotNull(app.bridge.getPlugin("POSBridge"))
        assertEquals(R.style.AppTheme_NoActionBar, app.activity.themeResId)
        // Each generated R field must map back to its resource name, with dots in the name written
        // as underscores (AppTheme.NoActionBar becomes AppTheme_NoActionBar).
        for (type in R::class.java.classes) for (field in type.fields) {
            val name = app.activity.resources.getResourceName(field.getInt(null))
            assertEquals("${type.simpleName}/${field.name}", name.substringAfter(':').replace('.', '_'))
        }
        app.ok("printerSelfCheck")
        // Self-check runs outside the print buffer, so no buffer lines surround it.
        assertEquals(listOf("self-check"), StandInPrinter.printed)
        assertEquals(1, InnerPrinterManager.getInstance().bound.size)
        // Destroying the activity must unbind the printer callback that launch bound.
        app.controller.pause().stop().destroy()
        assertTrue(InnerPrinterManager.getInstance().bound.isEmpty())
    }

    @Test
    fun getDeviceIdReturnsAndroidIdOrEmpty() {
        val app = launch()
        // No ANDROID_ID has been set yet, so the expected value is empty.
        assertEquals("", app.ok("getDeviceId")!!.getString("value"))
        Settings.Secure.putString(app.activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", app.ok("getDeviceId")!!.getString("value"))
    }

    @Test
    fun printRawSendsDecodedBytesThenFeeds() {
        launch().ok("printRaw", """{"data":"G0BB"}""")
        // "G0BB" is four base64 characters, so it yields three bytes, sent raw and followed by
        // three feeds.
        assertPrinted("raw 1b 40 41", "feed 3")
    }

    @Test
    fun printTextPrintsScaledLogoThenText() {
        launch().ok("printText", """{"text":"Hello","align":"center"}""")
        assertPrinted("init", *logo, "align center", "text Hello", "feed 2")
    }

    @Test
    fun printTextWithoutLogoAlignsAnythingButCenterLeft() {
        launch().ok("printText", """{"text":"Hello","align":"right","showLogo":false}""")
        // Any align value other than "center", such as "right", is printed as left.
        assertPrinted("init", "align left", "text Hello", "feed 2")
    }

    @Test
    fun printQrCodePassesModuleSizeAndErrorLevel() {
        launch().ok("printQrCode", """{"content":"ORDER-7","moduleSize":4,"errorLevel":1}""")
        assertPrinted("init", *logo, "qr ORDER-7 size 4 level 1", "feed 3")
    }

    @Test
    fun printQrTicketPrintsCodeThenTextWithDefaults() {
        val app = launch()
        app.ok("printQrTicket", """{"content":"ORDER-7","text":"Thank you"}""")
        assertPrinted("init", *logo, "qr ORDER-7 size 8 level 2", "feed 1", "text Thank you", "feed 2")
        StandInPrinter.printed.clear()
        // Blank text is skipped, so the single feed after the code and the text is replaced by a
        // feed of 2.
        app.ok("printQrTicket", """{"content":"ORDER-7","text":"  "}""")
        assertPrinted("init", *logo, "qr ORDER-7 size 8 level 2", "feed 2")
    }

    @Test
    fun getPrinterStatusReportsStateAndPrinter() {
        val app = launch()
        StandInPrinter.state = 4
        val status = app.ok("getPrinterStatus")!!
        assertEquals(true, status.getBoolean("bound"))
        assertEquals(4, status.getInt("stateCode"))
        assertEquals("out_of_paper", status.getString("stateLabel"))
        assertEquals("STANDIN-0001", status.getString("serialNumber"))
        assertEquals("1.0", status.getString("printerVersion"))
        assertEquals("Stand-in printer", status.getString("printerModal"))
        // A code with no known label gives "unknown".
        StandInPrinter.state = 42
        assertEquals("unknown", app.ok("getPrinterStatus")!!.getString("stateLabel"))
    }

    @Test
    fun rejectsMissingInputAndMalformedBase64WithoutPrinting() {
        val app = launch()
        app.rejects("missing data", "printRaw")
        app.rejects("missing text", "printText", """{"text":""}""")
        app.rejects("missing content", "printQrCode")
        app.rejects("missing content", "printQrTicket")
        // Five base64 characters cannot be valid, because 5 mod 4 is 1.
        assertEquals(false, app.call("printRaw", """{"data":"G0BBQ"}""").getBoolean("success"))
        assertEquals(listOf<String>(), StandInPrinter.printed)
    }

    @Test
    fun rejectsEveryPrinterCallWhenTheServiceCannotBind() {
        // With the service absent, bindService throws, and every printer method then reports the
        // printer as not bound.
        InnerPrinterManager.serviceInstalled = false
        val app = launch()
        for (method in listOf("printText", "printRaw", "printQrCode", "printQrTicket", "printerSelfCheck", "getPrinterStatus")) {
            // The options carry every field any of these methods needs, so the missing binding is
            // the only cause of rejection.
            app.rejects("printer service not bound", method, """{"text":"a","data":"AA==","content":"a"}""")
        }
    }
}
