package ru.ralvitor.rtcore.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface

// USB interface class, subclass and protocol of a CCID smart-card interface
private const val CLASS = 0x0B

private const val SUBCLASS = 0x00

private const val PROTOCOL = 0x00

/**
 * Returns true if and only if given USB interface is smart-card interface as defined by Smart-Card
 * CCID protocol.
 */
fun UsbInterface.isSmartCardInterface(): Boolean {
    // All three fields must match; a class 0x0B interface with any other subclass or protocol is
    // rejected.
    return interfaceClass == CLASS &&
        interfaceSubclass == SUBCLASS &&
        interfaceProtocol == PROTOCOL
}

/**
 * Returns true if and only if given USB device has at least one CCID interface.
 */
fun UsbDevice.hasSmartCardInterface(): Boolean {
    // A device with zero interfaces gives false; the scan stops at the first CCID interface.
    return (0 until interfaceCount).any { getInterface(it).isSmartCardInterface() }
}
