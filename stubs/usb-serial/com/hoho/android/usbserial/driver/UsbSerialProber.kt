// Stand-in for usb-serial-for-android's UsbSerialProber (com.hoho.android.usbserial.driver), which no
// registry here serves. Written from the calls in UsbService; only what they use.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

/** Finds the serial drivers for the USB devices the system lists. */
class UsbSerialProber private constructor() {

    /** One driver for each device in [UsbManager.getDeviceList]. */
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.map { UsbSerialDriver(it) }

    companion object {
        private val defaultProber = UsbSerialProber()

        fun getDefaultProber(): UsbSerialProber = defaultProber
    }
}
