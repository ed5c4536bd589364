// Stand-in for usb-serial-for-android's UsbSerialDriver (com.hoho.android.usbserial.driver), which no
// registry here serves. Written from the calls in UsbService; only what they use.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** A USB device seen as a serial adapter with a single port. */
class UsbSerialDriver(val device: UsbDevice) {
    val ports: List<UsbSerialPort> = listOf(SerialPortLink(device.deviceName))
}
