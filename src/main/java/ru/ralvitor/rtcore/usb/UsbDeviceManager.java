package ru.ralvitor.rtcore.usb;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

import ru.ralvitor.rtcore.utils.ContextCloseable;

/**
 * Finds the attached USB smart-card devices that the user lets this application use.
 */
public interface UsbDeviceManager extends ContextCloseable {
    interface Listener {
        void onDeviceAttached(@NonNull UsbDevice usbDevice);

        void onDeviceDetached(@NonNull UsbDevice usbDevice);
    }
}
