// Port of the usb-serial-for-android stand-in (com.hoho.android.usbserial.driver): carries bytes between
// the app and the device stand-in attached in SerialDevices under the device's name. Not part of the
// real library.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SerialPortLink(private val deviceName: String) : UsbSerialPort {
    private val lock = ReentrantLock()
    private val arrived = lock.newCondition()
    private val incoming = ArrayDeque<Byte>()
    private val writeLock = Any()
    @Volatile private var open = false

    override val isOpen: Boolean get() = open

    override fun open(connection: UsbDeviceConnection) {
        lock.withLock { incoming.clear(); open = true }
    }

    override fun close() {
        lock.withLock { open = false; arrived.signalAll() }
    }

    // The line to a stand-in has no speed, framing or control lines to set.
    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {}

    override fun setDTR(value: Boolean) {}

    override fun setRTS(value: Boolean) {}

    override fun write(src: ByteArray, timeout: Int) {
        if (!open) throw IOException("Port not open")
        // One write at a time goes down the line. With no stand-in attached the bytes are lost, as on
        // a line with nothing at the far end.
        synchronized(writeLock) { SerialDevices.endpoint(deviceName)?.onHostWrite(src.copyOf(), ::deliver) }
    }

    override fun read(dest: ByteArray, timeout: Int): Int = lock.withLock {
        var waitNs = TimeUnit.MILLISECONDS.toNanos(timeout.toLong())
        while (open && incoming.isEmpty() && waitNs > 0) waitNs = arrived.awaitNanos(waitNs)
        if (!open) throw IOException("Port closed")
        val n = minOf(dest.size, incoming.size)
        for (i in 0 until n) dest[i] = incoming.removeFirst()
        n
    }

    /** Bytes from the device stand-in; dropped while the port is closed. */
    private fun deliver(bytes: ByteArray) {
        lock.withLock {
            if (!open) return
            for (b in bytes) incoming.addLast(b)
            arrived.signalAll()
        }
    }
}
