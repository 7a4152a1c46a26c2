/*
 * Defines the permission action, PendingIntent flags and broadcast filter shared by
 * UsbDeviceManagerImpl, plus a Context extension that looks up the USB system service and logs a
 * warning when it is unavailable.
 */
@file:JvmName("UsbDeviceManagerImplKt")

package ru.ralvitor.rtcore.usb

import android.app.PendingIntent
import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build

import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.shared.utility.isAndroidAtLeast

internal const val ACTION_USB_PERMISSION = "ru.ralvitor.rtcore.usb.UsbDeviceManager.action.USB_PERMISSION"

/**
 * From Android S on, the intent must be mutable so the system can add the device and the granted
 * extras.
 */
internal val PERMISSION_REQUEST_FLAGS = run {
    if (isAndroidAtLeast(Build.VERSION_CODES.S)) {
        PendingIntent.FLAG_MUTABLE
    } else {
        0
    }
}

/**
 * Covers device attach, device detach and this app's own permission result.
 */
internal val INTENT_FILTER =
    IntentFilter().apply {
        addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        addAction(ACTION_USB_PERMISSION)
        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }

public val Context.usbManager: UsbManager?
    get() {
        // Null when the service is missing or is not a UsbManager; callers must handle that case.
        val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager
        if (usbManager == null) {
            Logger.w(UsbDeviceManager::class.qualifiedName) {
                "Ralvitor will not be reachable via USB: UsbManager not found"
            }
        }
        return usbManager
    }
