/*
 * Stand-in for the platform's answer to UsbManager.requestPermission: a Robolectric shadow of
 * UsbManager extending Robolectric's ShadowUsbManager (which holds the devices and permissions but
 * does not shadow requestPermission), not rebuilt. As the system does once the user has answered,
 * it sends the caller's PendingIntent filled in with the device and whether permission is granted,
 * which is what the test set on the ShadowUsbManager. Register it per test class with
 * @Config(shadows = [...]).
 */
package ru.ralvitor.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowUsbPermission : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device)))
    }
}
