package ru.ralvitor.rtcore.usb

import android.app.Application
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import ru.ralvitor.rttransport.InitParameters
import ru.ralvitor.rttransport.RtCore
import ru.ralvitor.rttransport.TokenInterface
import ru.ralvitor.stubs.UsbCcidToken
import ru.ralvitor.rttransport.awaitMain

// Test classes using these need @Config(shadows = [ShadowCcidConnection::class,
// ShadowUsbPermission::class]).

/**
 * Plugs in a stand-in CCID token at [level], with the user's answer to the permission request set
 * to [granted]. It is found at RtCore's USB initialization, or, once USB runs, announced by the
 * ATTACHED broadcast. Returns after the permission answer has reached RtCore, so a granted token's
 * reader is then in allPcscReaderManager.
 */
fun attachUsbToken(
    app: Application, level: UsbCcidToken.Level, interrupt: Boolean = false, granted: Boolean = true
): UsbCcidToken {
    val token = UsbCcidToken(level, interrupt)
    shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(token.device, granted)
    if (RtCore.getInstance().usbDeviceManager == null) {
        RtCore.getInstance().initialize(app, InitParameters(TokenInterface.USB))
    } else {
        app.sendBroadcast(usbIntent(UsbManager.ACTION_USB_DEVICE_ATTACHED, token))
    }
    awaitMain {
        shadowOf(app).broadcastIntents.any {
            it.action == ACTION_USB_PERMISSION &&
                it.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java) == token.device
        }
    }
    return token
}

/** Unplugs [token] and sends the DETACHED broadcast, as the platform does. */
fun detachUsbToken(app: Application, token: UsbCcidToken) {
    token.unplug()
    shadowOf(app.getSystemService(UsbManager::class.java)).removeUsbDevice(token.device)
    app.sendBroadcast(usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED, token))
    shadowOf(Looper.getMainLooper()).idle()
}

private fun usbIntent(action: String, token: UsbCcidToken) =
    Intent(action).putExtra(UsbManager.EXTRA_DEVICE, token.device)
