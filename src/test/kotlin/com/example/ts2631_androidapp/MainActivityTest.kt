/*
 * Drives MainActivity under Robolectric with no station attached, covering start-up, the bottom
 * bar, the Settings and Datos controls and the log panel. Each test calls start(), which writes
 * cfg_ flags for the channels it names, hands the activity a UsbService binder built by
 * Robolectric and opens one screen. The test then acts through clicks and dialog confirmations.
 * Results are read back from views, the TS2631_Prefs preferences, the clipboard, started intents,
 * files and the Room database, which is emptied before every test. Helpers idle the main looper
 * after each action so that posted work has run before an assertion.
 */
package com.example.ts2631_androidapp

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.ts2631_androidapp.R.id
import com.example.ts2631_androidapp.comm.UsbService
import com.example.ts2631_androidapp.data.AppDatabase
import com.example.ts2631_androidapp.data.SensorRecord
import com.example.ts2631_androidapp.ui.HistoricoActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The jobs MainActivity joins that run with no station plugged in: start, bottom bar, Settings and the log panel. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the app writes, so tests can seed settings before start and check
     * what the activity saved.
     */
    private val prefs = app.getSharedPreferences("TS2631_Prefs", Context.MODE_PRIVATE)
    /**
     * A getter, so each use goes through AppDatabase.getDatabase instead of holding one DAO across
     * the test.
     */
    private val dao get() = AppDatabase.getDatabase(app).sensorDao()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    /**
     * The counts in the retention and delete tests assume that only the rows each test inserts are
     * present.
     */
    @Before fun clearDb() = runBlocking { dao.deleteAllRecords() }

    /** Starts the app with no device; [configured] channels are marked configured as a past sync leaves them. */
    private fun start(vararg configured: Int, screen: Int = id.nav_settings) {
        // commit writes synchronously, so the flags are in place before the activity reads them;
        // start(1, 3, 5) writes cfg_1, cfg_3 and cfg_5, and the grid then shows EA01, EA03 and
        // EA05.
        prefs.edit().apply { configured.forEach { putBoolean("cfg_$it", true) } }.commit()
        val service = Robolectric.buildService(UsbService::class.java).create().get()
        // Makes bindService for UsbService return this service's binder, so the activity gets a
        // live service without a device.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UsbService::class.java), service.onBind(null))
        StationRig.layOutStorage()
        // setup runs create, start, resume and visible in that order.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        idle()
        // Settings is the default screen unless a test names another.
        nav(screen)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun nav(item: Int) { main.findViewById<BottomNavigationView>(id.bottomNav).selectedItemId = item; idle() }
    private fun click(v: Int) { main.findViewById<View>(v).performClick(); idle() }
    /**
     * Presses the positive button of the newest dialog; it fails with a cast error if that dialog
     * is not an AlertDialog.
     */
    private fun confirm() { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        // Polls every 5 ms for up to 5 seconds, idling the main looper each round so results
        // posted from background work reach the views; on timeout check throws with the given
        // label.
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(5); idle() }
    }

    /** The value text size (sp) of the grid's first card. */
    private fun cardValueSize(): Float {
        val rv = main.findViewById<RecyclerView>(id.rvInstantData)
        @Suppress("UNCHECKED_CAST") val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Builds and binds a holder for position 0 directly, so the size can be read even when no
        // card is attached.
        val vh = ad.createViewHolder(rv, 0).also { ad.bindViewHolder(it, 0) }
        // textSize is in pixels; dividing by scaledDensity gives sp, so callers compare against 30
        // or 20 whatever the screen density.
        return vh.itemView.findViewById<TextView>(id.tvSensorValue).textSize / main.resources.displayMetrics.scaledDensity
    }

    /** The names on the grid's cards, in order. */
    private fun gridNames(): List<String> {
        val rv = main.findViewById<RecyclerView>(id.rvInstantData)
        // Reads only attached children, so the result is the cards currently laid out.
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(id.tvSensorName).text.toString() }
    }

    /**
     * The L suffix makes the product a Long: 25 days is 2,160,000,000 ms, which would overflow an
     * Int.
     */
    private fun record(canal: Int, daysAgo: Int) = SensorRecord(canal = canal, origen = "LOCAL", sensorName = "s", unidad = "u",
        timestamp = System.currentTimeMillis() - daysAgo * 86_400_000L, valor = 1f)

    @Test fun startsDisconnectedAndBottomBarOpensEachScreen() {
        start(screen = id.nav_datos)
        assertEquals("Desconectado", main.findViewById<TextView>(id.tvIdentificador).text.toString())
        val screens = mapOf(id.nav_download_hist to "memoria", id.nav_settings to "settings", id.nav_datos to "datos")
        screens.forEach { (item, shown) ->
            nav(item)
            // Exactly the tag mapped to the item just pressed must be visible; the tag also serves
            // as the failure message.
            screens.values.forEach { tag -> assertEquals(tag, tag == shown, main.supportFragmentManager.findFragmentByTag(tag)!!.isVisible) }
        }
        nav(id.nav_historico)
        // Historico is a separate activity, so it shows up as a started intent and not as a
        // fragment.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(HistoricoActivity::class.java.name, intent.component!!.className)
        // With no station, the id sent is -1.
        assertEquals(-1L, intent.extras!!.get("stationId"))
        assertEquals("Desconectado", intent.extras!!.get("status"))
    }

    @Test fun gridChannelsHiddenByDialogAndDoubleTapAndKept() {
        start(1, 3, 5, screen = id.nav_datos)
        assertEquals(listOf("EA01", "EA03", "EA05"), gridNames())
        click(id.btnConfigGrid)
        val dlg = ShadowDialog.getLatestDialog()
        val boxes = dlg.findViewById<RecyclerView>(id.rvTreeSelector).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) as CheckBox } }
        assertEquals(listOf("EA01", "EA03", "EA05"), boxes.map { it.text.toString() })
        // Unchecks the second box, EA03, before applying.
        boxes[1].performClick()
        dlg.findViewById<View>(id.btnApplySelector).performClick()
        idle()
        assertEquals(listOf("EA01", "EA05"), gridNames())

        val rv = main.findViewById<RecyclerView>(id.rvInstantData)
        // Two clicks on the second card, EA05, hide it once the dialog is confirmed, leaving only
        // EA01.
        repeat(2) { rv.getChildAt(1).findViewById<View>(id.cardSensor).performClick() }
        confirm()
        assertEquals(listOf("EA01"), gridNames())
        // Hidden channels are saved as comma-separated numbers; comparing them as sets ignores
        // their order.
        assertEquals(setOf("3", "5"), prefs.getString("grid_hidden_channels", null)!!.split(",").toSet())
        // Recreating the activity checks that the hidden set is read back from preferences and not
        // only kept in memory.
        controller.recreate()
        main = controller.get()
        idle()
        assertEquals(listOf("EA01"), gridNames())
    }

    @Test fun fontSizeReachesGridAndIsKept() {
        start(1)
        click(id.rbFontLarge)
        // The large option gives 30 sp on the card and stores the same 30 in preferences.
        assertEquals(30f, cardValueSize(), 0.01f)
        assertEquals(30f, prefs.getFloat("sensor_value_size", 0f))
    }

    @Test fun thresholdsSavedForChosenChannel() {
        start(1, 3)
        click(id.btnConfigThresholds)
        val dlg = ShadowDialog.getLatestDialog()
        // With channels 1 and 3 configured, position 1 is channel 3.
        dlg.findViewById<Spinner>(id.spinnerSensorThreshold).setSelection(1)
        idle()
        dlg.findViewById<EditText>(id.etThresholdMin).setText("-5")
        dlg.findViewById<EditText>(id.etThresholdMax).setText("12.5")
        dlg.findViewById<View>(id.btnSaveThreshold).performClick()
        val th = { i: Int -> main.sensorList[i].let { listOf(it.minThreshold, it.maxThreshold) } }
        // sensorList holds channel n at index n - 1, so index 0 (channel 1) stays without
        // thresholds and index 2 (channel 3) gets -5.0 and 12.5.
        assertEquals(listOf(null, null, -5.0, 12.5), th(0) + th(2))
        // Thresholds are saved as Double strings, so "-5" comes back as "-5.0"; channel 1 gets no
        // key.
        assertEquals(listOf("-5.0", "12.5", null), listOf("th_3_min", "th_3_max", "th_1_min").map { prefs.getString(it, null) })
    }

    @Test fun intervalAppliedAndSaved() {
        start()
        main.findViewById<MaterialSwitch>(id.swContinuous).isChecked = true
        main.findViewById<EditText>(id.etPollingInterval).setText("2")
        click(id.rbSettingsMin)
        click(id.btnApplyInterval)
        confirm()
        // 2 minutes becomes 120 seconds in both the activity and the service.
        assertEquals(listOf(120, 120), listOf(main.intervalSecs, main.usbService!!.intervalSecs))
        assertTrue(prefs.getBoolean("interval_in_minutes", false))
        assertEquals(2, prefs.getInt("interval_value", 0))
        assertEquals("2", main.findViewById<EditText>(id.etInterval).text.toString())

        // Leaving Datos' field applies what it holds, with the same 30-second floor as the switch.
        nav(id.nav_datos)
        click(id.rbSec)
        val field = main.findViewById<EditText>(id.etInterval)
        assertTrue(field.requestFocus())
        field.setText("10")
        field.clearFocus()
        idle()
        // 10 seconds is raised to the 30-second floor in both places, and the field is rewritten
        // to show it.
        assertEquals(listOf(30, 30), listOf(main.intervalSecs, main.usbService!!.intervalSecs))
        assertEquals("30", field.text.toString())
    }

    @Test fun broadcastsBeforeTheScreensHaveViews() {
        // Only create runs, so the broadcasts below arrive before the activity is started and
        // before its screens have views.
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // A sync error and a detach heard before the screens' views exist: the log keeps the error.
        app.sendBroadcast(Intent("com.example.ts2631.INITIAL_SYNC_ERROR").putExtra("message", "Error: sin respuesta").setPackage(app.packageName))
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        idle()
        // The rest of the lifecycle runs afterwards, so the log view exists to be read.
        main = controller.start().resume().visible().get()
        idle()
        assertTrue(main.findViewById<TextView>(id.tvInAppLog).text.endsWith("Error: sin respuesta\n"))
    }

    @Test fun chartGapSaved() {
        start()
        main.findViewById<EditText>(id.etChartGapThreshold).setText("3")
        click(id.btnApplyChartGap)
        assertEquals("3", prefs.getString("chart_gap_threshold", null))
    }

    @Test fun logPanelShownHiddenAndCopied() {
        start()
        val panel = main.findViewById<View>(id.globalLogContainer)
        click(id.switchShowLog)
        assertEquals(View.VISIBLE, panel.visibility)
        // Showing the panel is saved as show_log.
        assertTrue(prefs.getBoolean("show_log", false))
        click(id.btnCopyLog)
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(main.findViewById<TextView>(id.tvInAppLog).text.toString(), clip)
        // With no device found at start, the log holds that notice, so the copied text is known to
        // be non-empty.
        assertTrue(clip, clip.contains("No se detectó hardware compatible."))

        click(id.btnShareLog)
        val log = main.findViewById<TextView>(id.tvInAppLog).text.toString()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent, which is read back from EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain"), listOf(send.action, send.type))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val name = uri.lastPathSegment!!
        // The name carries the export time as yyyyMMdd_HHmmss digits.
        assertTrue(name, name.matches(Regex("TS2631_Log_\\d{8}_\\d{6}\\.txt")))
        // The file is shared through the app's FileProvider under its downloads path, not as a
        // file URI.
        assertEquals("content://com.example.ts2631_androidapp.fileprovider/downloads/$name", uri.toString())
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The same text is written to the public Downloads folder and can also be read through the
        // content URI.
        assertEquals(log, File(downloads, name).readText())
        assertEquals(log, main.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // The auto-log is one file per day, named with the day in yyyy-MM-dd form, under the app's
        // external documents folder.
        val autoLog = File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "TS2631_Logs/comm_log_$day.txt").readText()
        // The panel's log outlives the activity; the auto-log's folder is this test's own
        assertTrue(autoLog, autoLog.contains("No se detectó hardware compatible.") && log.endsWith(autoLog))
        click(id.switchShowLog)
        assertEquals(View.GONE, panel.visibility)
        assertFalse(prefs.getBoolean("show_log", true))
    }

    @Test fun storagePathFollowsChoice() {
        start()
        val path = main.findViewById<TextView>(id.tvStoragePath)
        click(id.rbStorageExternal)
        // External storage shows getExternalFilesDir(null); internal storage shows filesDir.
        assertEquals(main.getExternalFilesDir(null)!!.absolutePath, path.text.toString())
        click(id.rbStorageInternal)
        assertEquals(main.filesDir.absolutePath, path.text.toString())
    }

    @Test fun retentionPurgesOlderRecords() {
        runBlocking { dao.insertRecords(listOf(record(1, 10), record(1, 2))) }
        start()
        main.findViewById<Spinner>(id.spDataRetention).setSelection(0) // 7 días
        idle()
        // Retention is saved as a number of days.
        assertEquals(7, prefs.getInt("data_retention_days", 0))
        // The 10-day-old row is older than 7 days and is removed, while the 2-day-old row stays,
        // leaving one; the purge runs off the main thread, so the test waits for it.
        waitFor("purge") { runBlocking { dao.countAllRecords() } == 1 }
    }

    @Test fun deleteAllRecordsAfterConfirming() {
        runBlocking { dao.insertRecords(listOf(record(1, 1), record(2, 1))) }
        start()
        click(id.btnClearAllRecords)
        // The dialog appears only after background work, so the test waits for it instead of
        // reading it at once.
        waitFor("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        confirm()
        // Two rows were inserted, and none should remain after confirming.
        waitFor("delete") { runBlocking { dao.countAllRecords() } == 0 }
    }

    @Test fun factoryResetClearsSettings() {
        start(1)
        click(id.rbFontLarge)
        // The threshold is set in memory here and in preferences below, so the reset must clear
        // both.
        main.sensorList[0].minThreshold = 1.0
        prefs.edit().putString("th_1_min", "1.0").putString("chart_gap_threshold", "3").commit()
        click(id.btnResetConfig)
        confirm()
        // Only the two text-size keys survive the reset; the thresholds, the gap and cfg_1 are
        // gone.
        assertEquals(setOf("sensor_value_size", "sensor_name_size"), prefs.all.keys)
        assertNull(main.sensorList[0].minThreshold)
        // The first start's size, whichever size was chosen before
        assertEquals(20f, cardValueSize(), 0.01f)
    }
}
