// Stand-in for usb-serial-for-android's UsbSerialPort (com.hoho.android.usbserial.driver), which no
// registry here serves. Written from the calls in UsbService; only what they use.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

/** One serial port of a USB device. */
interface UsbSerialPort {
    val isOpen: Boolean

    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class)
    fun close()

    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    @Throws(IOException::class)
    fun setDTR(value: Boolean)

    @Throws(IOException::class)
    fun setRTS(value: Boolean)

    /** Sends [src] to the device. */
    @Throws(IOException::class)
    fun write(src: ByteArray, timeout: Int)

    /**
     * Waits up to [timeout] ms for bytes from the device and copies what has come into [dest].
     * Returns the count copied, 0 when nothing came; throws once the port is closed.
     */
    @Throws(IOException::class)
    fun read(dest: ByteArray, timeout: Int): Int

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
