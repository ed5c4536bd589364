package com.example.ts2631_androidapp

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.ts2631_androidapp.comm.UsbService
import com.example.ts2631_androidapp.station.TS2631Station
import com.example.ts2631_androidapp.station.TS2631Station.Channel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * MainActivity started with a TS2631Station stand-in plugged in as a USB device, for the station
 * tests and the start command. The main looper is paused; UsbService's threads run for real.
 */
class StationRig(clock: () -> Long = System::currentTimeMillis) {
    val app: Application = RuntimeEnvironment.getApplication()
    val station = TS2631Station(STATION_ID, clock)
    val device: UsbDevice = usbDevice("/dev/bus/usb/001/002")
    private val usbManager = app.getSystemService(UsbManager::class.java)
    lateinit var service: UsbService
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        // Four configured channels and a digital input; the rest of the 26 pages answer "not configured".
        station.channels[1] = Channel(param = 4, unit = 2, range = 1000, span = 4000, zero = 800, resolution = 3)
        station.channels[2] = Channel(param = 2, unit = 8, range = 600, span = 4000, zero = 800, resolution = 2, rMin = -100)
        station.channels[3] = Channel(param = 3, unit = 9, range = 1000, span = 4000, zero = 800, resolution = 2)
        station.channels[5] = Channel(param = 13, unit = 6, range = 0, span = 0, type = 5, cteP100 = 25)
        station.channels[16] = Channel(param = 6, unit = 1, range = 0, span = 0)
        station.raw.putAll(mapOf(1 to 2800, 2 to 2800, 3 to 2400, 5 to 40))
        station.digitalInputs = 0x01
        // A week and a bit of history for channels 1 and 2: channel 1 every 20 min, channel 2 every hour.
        val now = clock()
        val from = (now / DAY - 8) * DAY
        var t = from + 10 * MIN
        var i = 0
        while (t <= now) {
            station.history.add(TS2631Station.Sample(1, t, 1000 + (i * 37) % 2000))
            if (i % 3 == 0) station.history.add(TS2631Station.Sample(2, t, 1500 + (i * 11) % 1000))
            t += 20 * MIN; i++
        }
    }

    /** Plugs the station in and launches MainActivity; returns once the first reading is on screen. */
    fun start(): StationRig {
        launch()
        // Sync ends with the first reading, then the clock read that follows it.
        waitUntil("sync") { activity.lastLocalDataTime != null && requests(32) >= 2 && !service.isCommBusy }
        return this
    }

    /** Plugs the station in and launches MainActivity, without waiting for the sync. */
    fun launch() {
        plug()
        service = Robolectric.buildService(UsbService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UsbService::class.java), service.onBind(null))
        layOutStorage()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun plug() {
        station.attach(device.deviceName)
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
    }

    fun unplug() {
        shadowOf(usbManager).removeUsbDevice(device)
        station.detach(device.deviceName)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
    }

    fun stop() {
        if (::service.isInitialized) service.handleDeviceDetached()
        station.detach(device.deviceName)
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /** Runs the main looper [ms] of virtual time in small steps, letting the port threads answer. */
    fun run(ms: Long) {
        var left = ms
        while (left > 0) { step(minOf(left, 50)); left -= 50 }
    }

    fun waitUntil(what: String, maxMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.nanoTime() + maxMs * 1_000_000
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            step(10, 3)
        }
    }

    private fun step(ms: Long, sleepMs: Long = 2) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(sleepMs)
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun click(id: Int) { activity.findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** Each sensor card in the Datos grid: name, value, unit, delta. */
    fun cards(): List<List<String>> {
        val rv = activity.findViewById<RecyclerView>(R.id.rvInstantData)
        @Suppress("UNCHECKED_CAST") val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until ad.itemCount).map { pos ->
            val vh = ad.createViewHolder(rv, ad.getItemViewType(pos)).also { ad.bindViewHolder(it, pos) }
            listOf(R.id.tvSensorName, R.id.tvSensorValue, R.id.tvSensorUnit, R.id.tvSensorDelta)
                .map { vh.itemView.findViewById<TextView>(it).text.toString() }
        }
    }

    fun requests(cmd: Int) = station.requests.count { it == cmd }

    companion object {
        const val STATION_ID = 4660
        const val MIN = 60_000L
        const val DAY = 86_400_000L

        /** Lays storage out as on a device: the public Download folder inside external storage, as file_paths.xml expects. */
        fun layOutStorage() {
            val dir = RuntimeEnvironment.getTempDirectory().create("sdcard")
            ShadowEnvironment.setExternalStorageDirectory(dir)
            ShadowEnvironment.setExternalStoragePublicDirectory(dir)
        }

        fun usbDevice(name: String): UsbDevice {
            val b = Boolean::class.javaPrimitiveType; val n = Int::class.javaPrimitiveType; val s = String::class.java
            val reader = Class.forName("android.hardware.usb.IUsbSerialReader")
            val ctor = UsbDevice::class.java.getDeclaredConstructor(s, n, n, n, n, n, s, s, s,
                Array<UsbConfiguration>::class.java, reader, b, b, b, b, b)
            ctor.isAccessible = true
            val serial = Proxy.newProxyInstance(reader.classLoader, arrayOf(reader)) { _, _, _ -> "0001" }
            return ctor.newInstance(name, 0x0403, 0x6001, 0, 0, 0, "FTDI", "TS2631", "1.0",
                arrayOf<UsbConfiguration>(), serial, false, false, false, false, false)
        }
    }
}
