// Test-side stand-in for the TS2631 station hardware (UTR), which cannot be plugged into these machines.
// It sits at the far end of the usb-serial stand-in's port (SerialDevices.attach) and answers each
// 13-byte request from the data it is given, in the frame layout UsbService parses.
package com.example.ts2631_androidapp.station

import com.hoho.android.usbserial.driver.SerialDeviceEndpoint
import com.hoho.android.usbserial.driver.SerialDevices
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TS2631Station(val stationId: Int, @Volatile var clock: () -> Long = System::currentTimeMillis) {

    /** A channel's configuration page; numbers as the station stores them. */
    data class Channel(
        val param: Int, val unit: Int, val range: Int, val span: Int, val zero: Int = 0,
        val rMin: Int = 0, val resolution: Int = 1, val type: Int = 0, val cteP100: Int = 25,
        val negative: Boolean = false,
    )

    data class Sample(val channel: Int, val timeMs: Long, val raw: Int)

    /** Configured channels (1-26); the others answer as not configured. */
    val channels = ConcurrentHashMap<Int, Channel>()
    /** Current raw reading per channel; a channel without one reads 0xFFFF. */
    val raw = ConcurrentHashMap<Int, Int>()
    @Volatile var digitalInputs = 0
    @Volatile var pulseInputs = 0
    val history = CopyOnWriteArrayList<Sample>()
    /** Command byte of every valid request received, in order. */
    val requests = CopyOnWriteArrayList<Int>()

    fun attach(deviceName: String) = SerialDevices.attach(deviceName, SerialDeviceEndpoint { bytes, reply ->
        var i = 0
        while (i + 13 <= bytes.size) {
            val req = bytes.copyOfRange(i, i + 13)
            i += 13
            if (req[0] != 0x2A.toByte() || req[1] != 0xAA.toByte() || sum(req, 12) != req[12]) continue
            val cmd = u8(req, 4)
            requests.add(cmd)
            answer(cmd, req)?.let(reply)
        }
    })

    fun detach(deviceName: String) = SerialDevices.detach(deviceName)

    private fun answer(cmd: Int, req: ByteArray): ByteArray? = when (cmd) {
        32 -> timeFrame()
        40 -> configFrame(req, u8(req, 6))
        34 -> instantFrame(req)
        35 -> historyFrame(u8(req, 5) + 1, u8(req, 6), u8(req, 8) or (u8(req, 9) shl 8))
        else -> null
    }

    private fun timeFrame(): ByteArray {
        val f = ByteArray(13)
        val ms = clock() - BASE_MS
        f[5] = (ms / 1000 % 60).toByte()
        le(f, 6, (ms % DAY_MS / 60_000).toInt())
        le(f, 8, dayNumber(clock()))
        return seal(f, 32)
    }

    private fun configFrame(req: ByteArray, page: Int): ByteArray {
        val f = ByteArray(78)
        req.copyInto(f, 5, 5, 12)
        if (page == 0) le(f, 16, stationId)
        val c = if (page in 128..153) channels[page - 127] else null
        if (c != null) {
            val p = 13
            f[p] = c.type.toByte()
            f[p + 2] = 1
            le(f, p + 41, Math.abs(c.rMin) or (if (c.rMin < 0) 0x8000 else 0))
            le(f, p + 43, c.range)
            le(f, p + 45, c.span)
            le(f, p + 47, c.zero)
            f[p + 51] = c.resolution.toByte()
            le(f, p + 52, c.cteP100)
            f[p + 56] = c.param.toByte()
            f[p + 57] = c.unit.toByte()
            f[p + 58] = (if (c.negative) 55 else 0).toByte()
        }
        return seal(f, 40)
    }

    private fun instantFrame(req: ByteArray): ByteArray {
        val f = ByteArray(78)
        req.copyInto(f, 5, 5, 12)
        for (wi in 0..28) {
            val ch = WORD_CHANNEL[wi]
            if (ch > 0) le(f, 13 + 2 * wi, raw[ch] ?: 0xFFFF)
        }
        f[69] = digitalInputs.toByte()
        f[72] = pulseInputs.toByte()
        return seal(f, 34)
    }

    private fun historyFrame(channel: Int, page: Int, day: Int): ByteArray {
        val all = history.filter { it.channel == channel }
        if (all.isEmpty()) return seal(ByteArray(13).also { it[5] = 128.toByte(); it[6] = page.toByte() }, 35)
        val ofDay = all.filter { dayNumber(it.timeMs) == day }.sortedBy { it.timeMs }
        val pages = maxOf(1, (ofDay.size + PER_PAGE - 1) / PER_PAGE)
        val recs = ofDay.drop(page * PER_PAGE).take(PER_PAGE)
        val f = ByteArray(13 + 4 * recs.size)
        f[6] = page.toByte()
        le(f, 8, pages)
        f[10] = 0
        f[11] = (4 * recs.size).toByte()
        recs.forEachIndexed { k, s ->
            val minute = ((s.timeMs - BASE_MS) % DAY_MS / 60_000).toInt()
            f[13 + 4 * k] = (minute and 0xFF).toByte()
            f[14 + 4 * k] = (minute shr 8 and 0x07).toByte()
            le(f, 15 + 4 * k, s.raw)
        }
        return seal(f, 35)
    }

    private fun seal(f: ByteArray, cmd: Int): ByteArray {
        f[0] = 0x2A; f[1] = 0xAA.toByte()
        le(f, 2, stationId)
        f[4] = cmd.toByte()
        f[12] = sum(f, 12)
        return f
    }

    companion object {
        /** 2001-01-01 00:00 UTC, the station's day 1. */
        const val BASE_MS = 978_307_200_000L
        const val DAY_MS = 86_400_000L
        private const val PER_PAGE = 60

        // Word index of the instant frame -> channel (0 = none), as the app maps them.
        private val WORD_CHANNEL = IntArray(29) { wi ->
            when (wi) { in 0..13 -> wi + 1; 14 -> 22; 15 -> 23; 26 -> 27; 27 -> 28; 28 -> 15; else -> 0 }
        }

        fun dayNumber(ms: Long): Int = Math.floorDiv(ms - BASE_MS, DAY_MS).toInt() + 1

        private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
        private fun le(b: ByteArray, i: Int, v: Int) { b[i] = (v and 0xFF).toByte(); b[i + 1] = (v shr 8 and 0xFF).toByte() }
        private fun sum(b: ByteArray, n: Int): Byte = (b.take(n).sumOf { it.toInt() and 0xFF } and 0xFF).toByte()
    }
}
