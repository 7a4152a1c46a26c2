/*
 * A CCID reader for interfaces without an interrupt endpoint. It opens its connection through a
 * SingleStore and loads the card in the constructor. No monitor watches for insertion, so if
 * insertCard fails the exception leaves the constructor and no reader is created.
 */
package ru.ralvitor.rtcore.usb.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.shared.utility.store.SingleStore;

final class CcidTokenPcscReader extends AbstractCcidPcscReader<AbstractCcidPcscReader.CcidPhysicalReader> {
    CcidTokenPcscReader(
            @NonNull UsbManager usbManager,
            @NonNull UsbDevice usbDevice,
            @NonNull UsbInterface usbInterface
    ) throws PcscException {
        super(usbDevice);
        injectPhysicalReader(new CcidPhysicalReader(usbInterface, new SingleStore<>(
                () -> usbManager.openDevice(usbDevice),
                UsbDeviceConnection::close
        )));

        insertCard();
    }
}
