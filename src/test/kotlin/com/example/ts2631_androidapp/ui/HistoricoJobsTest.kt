/*
 * Drives HistoricoActivity end to end from MainActivity, using records inserted straight into the
 * Room database and a main looper idled by hand. Each test opens the screen from the bottom bar
 * and picks a series in the channel dialog. It then polls the chart or the table with waitFor,
 * because database results arrive off the main thread. The tests cover switching the source and
 * keeping it on reopening, chart gaps, date range, marker and scales, table sorting and deletion,
 * CSV export, and the toolbar's status line fed by broadcasts.
 */
package com.example.ts2631_androidapp.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.ts2631_androidapp.MainActivity
import com.example.ts2631_androidapp.R
import com.example.ts2631_androidapp.R.id
import com.example.ts2631_androidapp.comm.UsbService
import com.example.ts2631_androidapp.data.AppDatabase
import com.example.ts2631_androidapp.data.SensorRecord
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The Históricos screen's jobs, opened from MainActivity's bottom bar on records in the app's database. */
@RunWith(RobolectricTestRunner::class)
class HistoricoJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each use rather than stored in a field.
     */
    private val dao get() = AppDatabase.getDatabase(app).sensorDao()
    private lateinit var main: MainActivity
    private lateinit var hist: HistoricoActivity
    private lateinit var histController: ActivityController<HistoricoActivity>

    @Before fun start() {
        // The database outlives each test, so every test starts from an empty table.
        runBlocking { dao.deleteAllRecords() }
        val service = Robolectric.buildService(UsbService::class.java).create().get()
        // Registers the real service's binder, so MainActivity's bindService connects to it under
        // Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UsbService::class.java), service.onBind(null))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Station id 4660 is what the UTR labels ("Est 4660") and the export file name ("ID4660")
        // show below.
        service.stationId = 4660
    }

    /**
     * Runs main-looper tasks due within 10 ms of virtual time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        // Polls on real time, up to 5 s: the sleep lets background threads finish, and idle()
        // delivers their results to the UI.
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(5); idle() }
    }

    /** Local time of a day of May 2024. */
    private fun at(day: Int, hour: Int) = Calendar.getInstance().apply { clear(); set(2024, Calendar.MAY, day, hour, 0) }.timeInMillis
    private fun insert(vararg r: SensorRecord) = runBlocking { dao.insertRecords(r.toList()) }
    /**
     * The defaults make a LOCAL channel 1 "Temperatura aire" record in ºC, so most inserts give
     * only a time and a value.
     */
    private fun rec(ms: Long, v: Float, canal: Int = 1, origen: String = "LOCAL", name: String = "Temperatura aire", unit: String = "ºC") =
        SensorRecord(canal = canal, origen = origen, sensorName = name, unidad = unit, timestamp = ms, valor = v)
    private fun count(canal: Int, origen: String) = runBlocking { dao.countRecords(canal, origen) }

    /** Opens Históricos from the bottom bar, as the user does; [tab] 1 is TABLA. */
    private fun open(tab: Int = 0): HistoricoActivity {
        // Selecting the bottom-bar item starts HistoricoActivity; nextStartedActivity hands that
        // same intent to the new controller.
        main.findViewById<BottomNavigationView>(id.bottomNav).selectedItemId = id.nav_historico
        histController = Robolectric.buildActivity(HistoricoActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        hist = histController.get()
        hist.findViewById<ViewPager2>(id.viewPagerHist).currentItem = tab
        idle()
        return hist
    }

    private fun click(v: Int) { hist.findViewById<View>(v).performClick(); idle() }
    private fun text(v: Int) = hist.findViewById<TextView>(v).text.toString()
    /**
     * Fails with a cast error if the newest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun confirm() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    private val chart get() = hist.findViewById<LineChart>(id.histLineChart)
    /**
     * Entry count of each chart dataset, i.e. each drawn segment; null while the chart has no
     * data.
     */
    private fun segments() = chart.data?.dataSets?.map { it.entries.size }
    private val table get() = hist.findViewById<RecyclerView>(id.rvHistTabla).adapter as HistRowAdapter
    private fun values() = table.rows.map { it.value }

    /** Opens the channel dialog with [button], picks the entry named [name] and accepts; returns the entries offered. */
    private fun choose(button: Int, name: String): List<String> {
        click(button)
        // The dialog opens only after the channel list loads in the background, so its appearance
        // is awaited.
        waitFor("channel dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val list = dialog().listView
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Picks by position in the offered list; a missing name gives index -1.
        list.performItemClick(null, names.indexOf(name), 0L)
        confirm()
        return names
    }

    @Test fun sourcePicksRecordsAndSurvivesReopening() {
        // Two LOCAL records on channel 1 and two UTR records on channel 2, so each source offers
        // exactly one series.
        insert(rec(at(1, 10), 20f), rec(at(1, 11), 21f), rec(at(1, 10), 60f, 2, "UTR", "Humedad", "%"), rec(at(1, 12), 61f, 2, "UTR", "Humedad", "%"))
        open()
        assertEquals(listOf("Temperatura aire (ºC)"), choose(id.btnSelectSeries, "Temperatura aire (ºC)"))
        waitFor("local series") { segments() == listOf(2) }

        click(id.btnSourceUtr)
        // Switching to UTR changes the dialog's list to that source's channels, labelled with the
        // station id.
        assertEquals(listOf("Est 4660 - Humedad (%)"), choose(id.btnSelectSeries, "Est 4660 - Humedad (%)"))
        waitFor("utr series") { chart.data?.dataSets?.single()?.entries?.map { it.y } == listOf(60f, 61f) }

        hist.finish()
        // Reopens on the TABLA tab; the toggle and the rows below show the UTR source was kept.
        open(1)
        assertEquals(id.btnSourceUtr, hist.findViewById<MaterialButtonToggleGroup>(id.toggleSource).checkedButtonId)
        // Table rows are newest first: 12:00 (61) before 10:00 (60).
        waitFor("utr rows after reopening") { values() == listOf(61f, 60f) }

        // Removes the only UTR channel behind the screen's back. The select button must then show
        // the toast instead of opening an empty dialog, which the unchanged dialog count proves.
        runBlocking { dao.deleteRecordsForChannel(2, "UTR") }
        val shown = ShadowDialog.getShownDialogs().size
        click(id.btnSelectSeriesTabla)
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_records_available) }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Suppress("UNCHECKED_CAST")
    @Test fun chartDrawsRangeGapsScalesAndMarker() {
        // The gap threshold is stored as a string, in days.
        app.getSharedPreferences("TS2631_Prefs", Context.MODE_PRIVATE).edit().putString("chart_gap_threshold", "2").commit()
        insert(rec(at(1, 10), 10f), rec(at(1, 11), 12f), rec(at(1, 12), 14f), rec(at(4, 10), 20f), rec(at(4, 11), 24f), rec(at(10, 10), 30f))
        open()
        choose(id.btnSelectSeries, "Temperatura aire (ºC)")
        // 1 May 12:00 to 4 May 10:00 is about 2.9 days and 4 May to 10 May is 6, both over 2, so
        // the series splits into 3, 2 and 1 points.
        waitFor("all dates, split at gaps over 2 days") { segments() == listOf(3, 2, 1) }

        click(id.layoutRangoFechas)
        // The date picker is a child fragment, so it is searched for among the fragments'
        // children.
        val picker = hist.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<MaterialDatePicker<*>>().last()
        val utc = { d: Int -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2024, Calendar.MAY, d) }.timeInMillis }
        // The picker's positive listeners are called directly with a 1 to 4 May range, given as
        // UTC midnights as a MaterialDatePicker range selection holds them.
        val listeners = MaterialDatePicker::class.java.getDeclaredField("onPositiveButtonClickListeners").apply { isAccessible = true }
        (listeners.get(picker) as Set<MaterialPickerOnPositiveButtonClickListener<Any>>).forEach { it.onPositiveButtonClick(Pair(utc(1), utc(4))) }
        picker.dismiss()
        // The range covers all of 4 May, so only the 10 May point drops out.
        waitFor("range 1-4 May") { segments() == listOf(3, 2) }
        // Over the five points left: min 10, average (10+12+14+20+24)/5 = 16, max 24.
        assertEquals(listOf("Mín: 10.0 ºC", "Prom: 16.0 ºC", "Máx: 24.0 ºC"), listOf(text(id.tvGraficoMin), text(id.tvGraficoAvg), text(id.tvGraficoMax)))

        // A tap at the bottom left picks the first point (lowest value, first date).
        waitFor("chart laid out") { chart.height > 0 }
        // A down and an up at x 0 and the chart's full height form a tap at the bottom-left
        // corner.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), it, 0f, chart.height.toFloat(), 0))
        }
        assertEquals("01/05/2024 10:00:00\n10.0 ºC", chart.marker!!.findViewById<TextView>(id.tvMarkerContent).text.toString())

        click(id.btnConfigScales)
        dialog().findViewById<EditText>(id.etThresholdMin)!!.setText("-5")
        dialog().findViewById<EditText>(id.etThresholdMax)!!.setText("50")
        // Saves the thresholds in the dialog; they take effect only once manual scale is chosen
        // next.
        dialog().findViewById<View>(id.btnSaveThreshold)!!.performClick()
        click(id.rbManualScale)
        waitFor("manual scale") { chart.axisLeft.axisMinimum == -5f && chart.axisLeft.axisMaximum == 50f }
        click(id.rbAutoscale)
        // Automatic scale goes back to the data's own bounds, 10 and 24.
        waitFor("automatic scale") { chart.axisLeft.axisMinimum == 10f && chart.axisLeft.axisMaximum == 24f }

        click(id.btnClearFilters)
        // Clearing the filters brings back the 10 May point and its segment.
        waitFor("range cleared") { segments() == listOf(3, 2, 1) }

        // No series shown (UTR has none): the scale dialog is refused.
        click(id.btnSourceUtr)
        // The UTR source has no records here, so switching clears the chart.
        waitFor("chart cleared") { chart.data == null }
        val shown = ShadowDialog.getShownDialogs().size
        click(id.btnConfigScales)
        assertEquals(app.getString(R.string.select_one_record_warning), ShadowToast.getTextOfLatestToast())
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    // A phone's height, so the list has room below the controls.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun tableListsSortsAndDeletes() {
        // Only the four LOCAL channel 1 records belong to the chosen series; the UTR row and the
        // channel 2 row must survive every delete below.
        insert(rec(at(1, 23), 5f), rec(at(2, 8), 30f), rec(at(3, 15), 20f), rec(at(4, 12), 10f),
            rec(at(2, 9), 7f, origen = "UTR"), rec(at(2, 9), 50f, 2, name = "Humedad", unit = "%"))
        open(1)
        choose(id.btnSelectSeriesTabla, "Temperatura aire (ºC)")
        // Newest first: 4 May (10), 3 May (20), 2 May (30), 1 May (5).
        waitFor("newest first") { values() == listOf(10f, 20f, 30f, 5f) }
        assertEquals(listOf("Registros: 4", "Periodo real: 01/05/2024 23:00:00 - 04/05/2024 12:00:00", "Lectura local: Temperatura aire"),
            listOf(text(id.tvSummaryCount), text(id.tvSummaryRange), text(id.tvSummaryStatus)))

        // Each header is clicked twice. Date is already the descending default, so its first click
        // flips it to ascending. Time and value start descending and flip on the second click.
        // Time sorts by time of day only: 23:00, 15:00, 12:00, 08:00.
        listOf(id.layoutHeaderDate to listOf(5f, 30f, 20f, 10f), id.layoutHeaderDate to listOf(10f, 20f, 30f, 5f),
            id.layoutHeaderTime to listOf(5f, 20f, 10f, 30f), id.layoutHeaderTime to listOf(30f, 10f, 20f, 5f),
            id.layoutHeaderValue to listOf(30f, 20f, 10f, 5f), id.layoutHeaderValue to listOf(5f, 10f, 20f, 30f)
        ).forEach { (header, order) -> click(header); waitFor("sorted $order") { values() == order } }

        // The rows on screen, once the list has settled after a change.
        val rv = hist.findViewById<RecyclerView>(id.rvHistTabla)
        fun row(pos: Int): HistRowAdapter.VH {
            // Recycler positions are read only once layout and animations have settled; otherwise
            // the holder can be missing or stale.
            waitFor("row $pos on screen") { !rv.isLayoutRequested && !rv.isAnimating && rv.findViewHolderForAdapterPosition(pos) != null }
            return rv.findViewHolderForAdapterPosition(pos) as HistRowAdapter.VH
        }
        // After the last sort (value ascending: 5, 10, 20, 30) row 0 is the 5f record.
        row(0).btnDel.performClick()
        confirm()
        waitFor("row deleted") { values() == listOf(10f, 20f, 30f) && count(1, "LOCAL") == 3 }

        // Unselecting the only selected row leaves selection mode on every row.
        row(1).itemView.performLongClick()
        row(1).itemView.performClick()
        // The row's own delete button is visible again, so the screen has left selection mode.
        assertEquals(View.VISIBLE, row(0).btnDel.visibility)

        row(0).itemView.performLongClick()
        // Long-click selects row 0 (10f) and a plain click adds row 1 (20f); the button text
        // counts the two.
        row(1).itemView.performClick()
        assertEquals("Borrar 2 seleccionados", text(id.btnDeleteSelected))
        click(id.btnDeleteSelected)
        confirm()
        waitFor("selection deleted") { values() == listOf(30f) && count(1, "LOCAL") == 1 }

        // Deletes the whole series, which must touch only LOCAL channel 1.
        click(id.btnDeleteHist)
        confirm()
        waitFor("channel emptied") { values().isEmpty() && count(1, "LOCAL") == 0 }
        assertEquals(listOf(1, 1), listOf(count(1, "UTR"), count(2, "LOCAL")))
    }

    @Test fun exportsTableInScreenOrder() {
        insert(rec(at(1, 10), 12.5f), rec(at(2, 10), 30f), rec(at(3, 10), 7f))
        open(1)
        // With no series chosen there is nothing to export, so the toast appears and no file
        // request is made.
        click(id.btnExportHistCSV)
        assertEquals(app.getString(R.string.no_data_to_export), ShadowToast.getTextOfLatestToast())

        choose(id.btnSelectSeriesTabla, "Temperatura aire (ºC)")
        click(id.layoutHeaderValue)
        waitFor("by value") { values() == listOf(30f, 12.5f, 7f) }
        click(id.btnExportHistCSV)
        val req = shadowOf(hist).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.action)
        val name = req.intent.getStringExtra(Intent.EXTRA_TITLE)!!
        // The name joins the source, the sensor name with its space as "_", the station id, an
        // 8-digit date and a 4-digit time.
        assertTrue(name, name.matches(Regex("Local_Temperatura_aire_ID4660_\\d{8}_\\d{4}\\.csv")))

        val file = File.createTempFile("hist", ".csv")
        // Returns a local file as the chosen document, so the export writes somewhere the test can
        // read.
        shadowOf(hist).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        assertEquals(app.getString(R.string.export_success_msg), ShadowToast.getTextOfLatestToast())
        val f = SimpleDateFormat("dd/MM/yyyy;HH:mm:ss", Locale.getDefault())
        // The header row is followed by the rows in the table's current order, value descending
        // (30, 12.5, 7), with the date and time split by ";".
        assertEquals(listOf("Fecha;Hora;Variable;Valor;Unidad") +
            listOf(2 to "30.0", 1 to "12.5", 3 to "7.0").map { (d, v) -> "${f.format(Date(at(d, 10)))};Temperatura aire;$v;ºC" },
            file.readLines())
    }

    @Test fun toolbarFollowsStatusAndBackCloses() {
        // Each broadcast is limited to the app's package and idled, so receivers run before the
        // next assertion.
        fun send(action: String, extra: Intent.() -> Intent) { app.sendBroadcast(extra(Intent(action).setPackage(app.packageName))); idle() }
        // Sent before Históricos opens, so the screen has to show the current status when it is
        // created.
        send("com.example.ts2631.USB_STATUS_CHANGE") { putExtra("status", "Conectado") }
        open()
        assertEquals("Conectado | ID: 4660", text(id.tvGlobalStatus))
        send("com.example.ts2631.USB_STATUS_CHANGE") { putExtra("status", "Configurando...") }
        assertEquals("Configurando... | ID: 4660", text(id.tvGlobalStatus))
        // The id extra is a Long; the line keeps the last status and updates only the id.
        send("com.example.ts2631.ID_UPDATED") { putExtra("id", 77L) }
        assertEquals("Configurando... | ID: 77", text(id.tvGlobalStatus))
        // A change while the screen is away shows when it comes back.
        histController.pause().stop()
        // Sent while the screen is stopped.
        send("com.example.ts2631.USB_STATUS_CHANGE") { putExtra("status", "Desconectado") }
        histController.start().resume()
        assertEquals("Desconectado | ID: 77", text(id.tvGlobalStatus))

        // Back must finish the screen, not leave it open.
        hist.onBackPressedDispatcher.onBackPressed()
        assertTrue(hist.isFinishing)
        val toolbar = open().findViewById<Toolbar>(id.toolbarHist)
        // The reopened screen is a new instance, so isFinishing starts false again.
        assertFalse(hist.isFinishing)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        // The toolbar's navigation button, its first ImageButton child, also finishes the screen.
        assertTrue(hist.isFinishing)
    }
}
