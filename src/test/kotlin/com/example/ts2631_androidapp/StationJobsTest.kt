/*
 * Runs each station job end to end through MainActivity, with StationRig driving a TS2631Station.
 * The rig starts the app, advances time with run and waits with waitUntil. Tests change the
 * station's raw values or channels, then read back cards, text views, toasts, the Room database
 * and the rig's request counts. The database is emptied before each test, and tearDown stops the
 * rig and restores the default time zone, which historyDownloadInMemoria changes. Shared helpers
 * download a channel through Memoria, confirm a date range in the Material picker, and answer the
 * CSV document picker with a temporary file.
 */
package com.example.ts2631_androidapp

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.example.ts2631_androidapp.R.id
import com.example.ts2631_androidapp.comm.UsbService
import com.example.ts2631_androidapp.data.AppDatabase
import com.example.ts2631_androidapp.station.TS2631Station
import com.example.ts2631_androidapp.ui.HistoricoActivity
import com.example.ts2631_androidapp.ui.showSelectorDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/** The station jobs, each through MainActivity with the TS2631Station stand-in plugged in. */
@RunWith(RobolectricTestRunner::class)
class StationJobsTest {
    /**
     * Nullable so tearDown stops only a rig a test has made; tests that build StationRig
     * themselves assign it too.
     */
    private var rig: StationRig? = null
    private val dao get() = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).sensorDao()
    private val configuredCards = listOf(
        listOf("Altura hidrométrica", "m"), listOf("Temperatura del aire", "ºC"), listOf("Humedad ambiente", "%"),
        listOf("Velocidad del viento", "m/s"), listOf("Estado de compuertas", "si/no"))

    /**
     * The clock is handed to the rig; connectAndSync passes a fixed instant and expects it back as
     * the station's date on screen.
     */
    private fun start(clock: () -> Long = System::currentTimeMillis) = StationRig(clock).also { rig = it }.start()

    @Before fun clearDb() = runBlocking { dao.deleteAllRecords() }

    /**
     * Read when the test instance is built, so tearDown can restore the zone that
     * historyDownloadInMemoria changes.
     */
    private val zone = TimeZone.getDefault()

    @After fun tearDown() { rig?.stop(); TimeZone.setDefault(zone) }

    /**
     * Formats in UTC with the default locale, as the app shows station times whatever the device
     * zone.
     */
    private fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Test fun connectAndSync() {
        val r = start { Instant.parse("2024-05-06T07:08:09Z").toEpochMilli() }
        assertEquals("Conectado", r.text(id.tvIdentificador))
        assertEquals("ID: 4660", r.text(id.tvStationId))
        assertEquals("Fecha UTR: 06/05/2024 07:08:09", r.text(id.tvUtrDateTime))
        assertEquals(27, r.requests(40)) // radio id page and the 26 channel pages
        // Each card is a list with the name at 0, the value at 1, the unit at 2 and the delta at
        // 3; here only names and units are compared.
        assertEquals(configuredCards, r.cards().map { listOf(it[0], it[2]) })
    }

    @Test fun manualReadShowsValuesAndDelta() {
        val r = start()
        // These are the values after the first sync, before any raw value changes.
        assertEquals(listOf("5.000", "20.000", "40.000", "10.000", "1"), r.cards().map { it[1] })
        // Channel 1 scales as (raw - 800) * 10 / 4000, the formula the CSV test uses: 3000 gives
        // 5.5, up 0.50 from 5.000.
        r.station.raw[1] = 3000
        // Channel 2 moves from 20.000 to 17.000, which shows as a 3.00 drop.
        r.station.raw[2] = 2600
        r.activity.findViewById<View>(id.btnGetData).performClick()
        val waiting = ShadowDialog.getLatestDialog()
        // A waiting dialog covers the manual read and closes when the read ends.
        assertTrue(waiting.isShowing)
        r.waitUntil("waiting dialog gone") { !waiting.isShowing }
        assertEquals(listOf(listOf("5.500", "↑ 0.50"), listOf("17.000", "↓ 3.00")), r.cards().take(2).map { listOf(it[1], it[3]) })
    }

    @Test fun continuousPollingAtIntervalWithFloor() {
        val r = start()
        // Counted before polling, so only the requests that polling causes are compared.
        val before = r.requests(34)
        r.activity.findViewById<EditText>(id.etInterval).setText("10")
        val sw = r.activity.findViewById<MaterialSwitch>(id.swContinuous)
        sw.isChecked = true
        // 10 seconds is raised to 30 when the switch turns on, and a toast reports it.
        assertEquals("30", r.text(id.etInterval))
        assertEquals("El ciclo mínimo es de 30 segundos", ShadowToast.getTextOfLatestToast())
        r.run(2_000)
        // Switching on reads at once, so there is one more request after 2 s.
        assertEquals(before + 1, r.requests(34))
        assertTrue(r.text(id.tvNextUpdate), r.text(id.tvNextUpdate).matches(Regex("\\d\\d:\\d\\d:\\d\\d \\(en \\d+ s\\)")))
        r.run(27_000)
        // At 29 s the next cycle has not come yet.
        assertEquals(before + 1, r.requests(34))
        r.run(4_000)
        // By 33 s the 30-second cycle has sent the second request.
        assertEquals(before + 2, r.requests(34))
        sw.isChecked = false
        // Turning polling off clears the next-update time, and 65 s later there are still only two
        // requests.
        assertEquals("-", r.text(id.tvNextUpdate))
        r.run(65_000)
        assertEquals(before + 2, r.requests(34))
    }

    @Test fun readingsRecordedAsLocalAndListedByHistorico() {
        val r = start()
        r.station.raw[1] = 3000
        r.click(id.btnGetData)
        // Two LOCAL rows for channel 1: the reading after the sync and the manual one.
        r.waitUntil("local records") { runBlocking { dao.countRecords(1, "LOCAL") } == 2 }
        val ch1 = runBlocking { dao.getLastRecord(1, "LOCAL") }!!
        // 5.5 is (3000 - 800) * 10 / 4000.
        assertEquals(listOf("Altura hidrométrica", "m", "5.5"), listOf(ch1.sensorName, ch1.unidad, ch1.valor.toString()))
        // 5 configured channels times 2 readings make 10 rows.
        r.waitUntil("all channels") { runBlocking { dao.countAllRecords() } == 10 }

        r.activity.findViewById<BottomNavigationView>(id.bottomNav).selectedItemId = id.nav_historico
        // Opens Historico from the intent MainActivity started, so it receives the same extras.
        val hist = Robolectric.buildActivity(HistoricoActivity::class.java, shadowOf(r.activity).nextStartedActivity).setup().get()
        // onComplete is empty because only the list contents are checked.
        hist.showSelectorDialog {}
        r.waitUntil("channel dialog") { ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        // Labels have no station prefix and put the unit in brackets, one per configured channel.
        assertEquals(configuredCards.map { "${it[0]} (${it[1]})" }, (0 until list.count).map { list.getItem(it).toString() })
    }

    @Test fun historyDownloadInMemoria() {
        // The station's clock is read as UTC, so its times show as they are whatever the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"))
        val r = start()
        // download returns the station's samples for channel 1 over the fetched days.
        val expected = download(r)
        val count = expected.size
        val rv = r.activity.findViewById<RecyclerView>(id.rvMemTable)
        @Suppress("UNCHECKED_CAST") val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        assertEquals(count, ad.itemCount)
        assertEquals("Registros: $count", r.text(id.tvMemRecordCount))
        val first = ad.createViewHolder(rv, 0).also { ad.bindViewHolder(it, 0) }.itemView.findViewById<TextView>(id.tvHistHour)
        // The first row's hour is the first sample's time formatted in UTC, which differs from
        // local time under GMT+03:00.
        assertEquals(utc("HH:mm:ss").format(Date(expected.first().timeMs)), first.text.toString())
        val f = utc("dd/MM/yyyy HH:mm")
        assertEquals("Periodo real: ${f.format(Date(expected.first().timeMs))} - ${f.format(Date(expected.last().timeMs))}",
            r.text(id.tvMemRealRange))
        // The default range, today and the 7 days before, covers 8 station days.
        r.waitUntil("progress") { r.text(id.tvMemProgress) == "Día 8 de 8" }
        // Each downloaded sample is also stored as a UTR record.
        r.waitUntil("UTR records") { runBlocking { dao.countRecords(1, "UTR") } == count }

        // Requests are counted before the two invalid fetches, which must send none.
        val sent = r.requests(35)
        val now = System.currentTimeMillis()
        // 100 days exceeds the 90-day limit.
        pickRange(r, now - 100 * StationRig.DAY, now)
        r.click(id.btnMemFetch)
        assertEquals("El rango de fechas es demasiado amplio (máx. 90 días)", ShadowToast.getTextOfLatestToast())
        // The start comes after the end, two days apart.
        pickRange(r, now, now - 2 * StationRig.DAY)
        r.click(id.btnMemFetch)
        assertEquals("La fecha final debe ser posterior a la inicial", ShadowToast.getTextOfLatestToast())
        assertEquals(sent, r.requests(35))
    }

    @Test fun exportReadingsAndHistoryAsCsv() {
        val r = start()
        r.click(id.btnExport)
        // Row 0 is the station id; rows 4 to 9 are the header and one row per configured channel.
        val readings = savePicked(r, "Datos_ID4660_").lines()
        assertEquals("ID Estación;4660", readings[0])
        assertEquals(listOf("Canal;Descripción;Valor;Unidad", "1;Altura hidrométrica;5.000;m", "2;Temperatura del aire;20.000;ºC",
            "3;Humedad ambiente;40.000;%", "5;Velocidad del viento;10.000;m/s", "16;Estado de compuertas;1;si/no"),
            readings.subList(4, 10))

        val expected = download(r)
        r.click(id.btnMemExport)
        val rows = savePicked(r, "Historico_ID4660_Altura hidrométrica_").lines()
        assertEquals("Fecha;Hora;Variable;Valor;Unidad", rows[0])
        // The CSV has one row per sample plus the header.
        assertEquals(expected.size, rows.size - 1)
        val t = Date(expected.first().timeMs)
        // The expected value uses Locale.US so the decimal mark is a point, as in the file.
        assertEquals("${utc("dd/MM/yyyy").format(t)};${utc("HH:mm:ss").format(t)};" +
            "Altura hidrométrica;${"%.3f".format(Locale.US, (expected.first().raw - 800) * 10.0 / 4000)};m", rows[1])
    }

    @Test fun unplugClearsAndReplugSyncsAgain() {
        val r = start()
        r.unplug()
        // Half a second lets the detach be handled before the checks.
        r.run(500)
        assertEquals("Desconectado", r.text(id.tvIdentificador))
        assertTrue(r.service.sensorList.isEmpty())
        assertEquals(-1L, r.service.stationId)
        assertEquals(null, r.service.lastUtrDateTime)
        // The saved station id is reset as well.
        assertEquals(-1L, r.app.getSharedPreferences("TS2631_Prefs", Context.MODE_PRIVATE).getLong("station_id", -1))
        assertTrue(r.cards().isEmpty())

        r.plug()
        // The attach broadcast starts a new sync.
        r.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        // 54 is the 27 requests of the first sync plus 27 from the second.
        r.waitUntil("second sync") { r.requests(40) == 54 && r.text(id.tvStationId) == "ID: 4660" && r.text(id.tvIdentificador) == "Conectado" }
        r.waitUntil("reading") { r.cards().map { it[1] } == listOf("5.000", "20.000", "40.000", "10.000", "1") }
    }

    @Test fun memoriaDownloadsTheChannelItShows() {
        // Channel 1 is configured but has no name, so Memoria does not offer it.
        val r = StationRig().also { rig = it }
        // Replaces channel 1 with param 0 before start, so the sync reads it that way.
        r.station.channels[1] = TS2631Station.Channel(param = 0, unit = 2, range = 1000, span = 4000, zero = 800, resolution = 3)
        r.start()
        val expected = download(r, 2)
        // Only channel 2 was downloaded into historyData.
        assertEquals(setOf(2), r.service.historyData.keys)
        assertEquals("Descarga completada: Temperatura del aire", r.text(id.tvMemReadStatus))
        assertEquals(expected.size, r.activity.findViewById<RecyclerView>(id.rvMemTable).adapter!!.itemCount)
    }

    @Test fun reconnectDuringSyncKeepsTheNewLink() {
        val r = StationRig().also { rig = it }
        // launch instead of start: the test goes on while the first sync is still running.
        r.launch()
        r.waitUntil("config pages") { r.requests(40) >= 4 }
        // The attach arrives after at least 4 of the sync's requests, so it lands mid-sync.
        r.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        // The first reading, then time for a sync still running to end.
        r.waitUntil("reading on the new link", 60_000) { r.activity.lastLocalDataTime != null && !r.service.isCommBusy }
        r.run(12_000)
        // After the old sync ends, the activity still shows a connected state and the configured
        // cards.
        assertEquals("Conectado", r.text(id.tvIdentificador))
        assertEquals(configuredCards, r.cards().map { listOf(it[0], it[2]) })
    }

    @Test fun readerOutlivesAPacketItCannotHandle() {
        val r = start()
        val failed = AtomicBoolean(false)
        // The link is synced, so this only hands the service new callbacks, as a screen that binds again does.
        r.service.scanAndConnect({}, { msg -> if (msg.startsWith("← RX") && failed.compareAndSet(false, true)) error("log unavailable") })
        r.click(id.btnGetData)
        r.waitUntil("failed packet") { failed.get() }
        // 3.5 s pass after the failure before the next request.
        r.run(3_500)
        r.station.raw[1] = 3000
        r.service.requestData()
        // A later reading still reaches the cards, so the reader kept running after the throw.
        r.waitUntil("next reading") { r.cards()[0][1] == "5.500" }
    }

    @Test fun destroyedServiceStopsPolling() {
        val r = start()
        // Polls every 30 s; the one-second run lets the first cycle go out.
        r.service.startPolling(30)
        r.run(1_000)
        val sent = r.station.requests.size
        r.service.onDestroy()
        r.run(65_000)
        // 65 s spans more than two intervals, yet no request follows onDestroy.
        assertEquals(sent, r.station.requests.size)
    }

    @Test fun screenBindingAgainKeepsTheServiceRunning() {
        val service = Robolectric.buildService(UsbService::class.java).create().bind()
        // Unbinding and binding again, as a screen that binds anew does.
        service.unbind().rebind()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        // After six minutes with a client bound again, the service has not stopped itself.
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        service.unbind()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        // With no client left, the service stops itself within six minutes.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /** Downloads [channel] over Memoria's default range (the last week); returns the stand-in's samples of those days. */
    private fun download(r: StationRig, channel: Int = 1): List<TS2631Station.Sample> {
        r.activity.findViewById<BottomNavigationView>(id.bottomNav).selectedItemId = id.nav_download_hist
        r.click(id.btnMemFetch)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The download is done when the service stops downloading and the count text is set.
        r.waitUntil("download") { !r.service.isDownloadingHistory && r.text(id.tvMemRecordCount).isNotEmpty() }
        val now = System.currentTimeMillis()
        // An inclusive range of 8 station days, matching what Memoria asks for.
        val days = localDay(now - 7 * StationRig.DAY)..localDay(now)
        // Sorted by time, so the first and last samples are the range's ends.
        return r.station.history.filter { it.channel == channel && TS2631Station.dayNumber(it.timeMs) in days }.sortedBy { it.timeMs }
    }

    /** The station's day number of the local date of [ms], as the app asks for it. */
    private fun localDay(ms: Long): Int {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        // clear zeroes the time fields, so u is the UTC midnight of the local date; at 01:00 in
        // GMT+03:00 the UTC date is still the day before, but the local day is used.
        val u = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)) }
        return TS2631Station.dayNumber(u.timeInMillis)
    }

    /** Opens Memoria's range picker and confirms [start]..[end] (UTC midnights of those days) as its selection. */
    @Suppress("UNCHECKED_CAST")
    private fun pickRange(r: StationRig, start: Long, end: Long) {
        r.click(id.layoutMemRangoFechas)
        // The newest picker is the one just opened.
        val picker = r.activity.supportFragmentManager.fragments.filterIsInstance<MaterialDatePicker<*>>().last()
        // The picker's listener set is private, so it is read by reflection, and each listener is
        // then called with the range as a Pair.
        val f = MaterialDatePicker::class.java.getDeclaredField("onPositiveButtonClickListeners").apply { isAccessible = true }
        (f.get(picker) as Set<MaterialPickerOnPositiveButtonClickListener<Any>>).forEach { it.onPositiveButtonClick(Pair(start, end)) }
        // Dismissing and idling let the screen handle the chosen range.
        picker.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Checks the document picker was asked for a CSV named [prefix]..., answers it with a file and returns what was saved. */
    private fun savePicked(r: StationRig, prefix: String): String {
        // The picker request made through CsvDocumentSaver's launcher.
        val req = shadowOf(r.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.action)
        assertEquals("text/csv", req.intent.type)
        // The suggested file name is carried in EXTRA_TITLE.
        assertTrue(req.intent.getStringExtra(Intent.EXTRA_TITLE)!!.let { it.startsWith(prefix) && it.endsWith(".csv") })
        // What the picker hands back: a document URI, here backed by a file.
        val out = File.createTempFile("export", ".csv")
        // A document URI named after the temporary file.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F${out.name}")
        // The content resolver opens this URI as a stream into the temporary file.
        shadowOf(r.activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(out) }
        // Returns the URI as the picker result, so the saver writes its pending content.
        shadowOf(r.activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
        // The success toast shows that the write did not throw.
        assertEquals("Archivo exportado correctamente", ShadowToast.getTextOfLatestToast())
        // trimEnd drops the final newline, so lines() has no empty last row and row counts stay
        // exact.
        return out.readText().trimEnd()
    }
}
