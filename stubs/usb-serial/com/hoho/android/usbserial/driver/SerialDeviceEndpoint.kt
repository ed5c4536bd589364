// Attach point of the usb-serial-for-android stand-in (com.hoho.android.usbserial.driver): no device can
// be plugged into these machines, so a port carries its bytes to and from a device stand-in attached
// under the device's name. Not part of the real library.
package com.hoho.android.usbserial.driver

import java.util.concurrent.ConcurrentHashMap

/** The far end of a serial line: what a device stand-in implements. */
fun interface SerialDeviceEndpoint {
    /**
     * Receives the bytes of one write the app made. [reply] hands bytes back to the port that wrote
     * them, where `read` returns them; it may be called now, later or from another thread.
     */
    fun onHostWrite(bytes: ByteArray, reply: (ByteArray) -> Unit)
}

/** The device stand-ins, by device name ([android.hardware.usb.UsbDevice.getDeviceName]). */
object SerialDevices {
    private val endpoints = ConcurrentHashMap<String, SerialDeviceEndpoint>()

    fun attach(deviceName: String, endpoint: SerialDeviceEndpoint) {
        endpoints[deviceName] = endpoint
    }

    fun detach(deviceName: String) {
        endpoints.remove(deviceName)
    }

    internal fun endpoint(deviceName: String): SerialDeviceEndpoint? = endpoints[deviceName]
}
