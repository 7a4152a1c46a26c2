/*
 * Base for the CCID readers: a USB reader whose physical side talks to the device through
 * CcidTransmitter. Both the interrupt-driven reader and the token reader extend it.
 */
package ru.ralvitor.rtcore.usb.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.reader.PhysicalReader;
import ru.ralvitor.rtcore.usb.UsbPcscReader;
import ru.ralvitor.shared.utility.store.Store;

abstract class AbstractCcidPcscReader<R extends AbstractCcidPcscReader.CcidPhysicalReader>
        extends UsbPcscReader<R> {
    AbstractCcidPcscReader(UsbDevice usbDevice) {
        super(usbDevice);
    }

    protected static class CcidPhysicalReader extends UsbPcscReader.UsbPhysicalReader {
        CcidPhysicalReader(UsbInterface usbInterface, Store<UsbDeviceConnection> usbConnectionStore)
                throws PcscException {
            super(usbInterface, usbConnectionStore);
        }

        @Override
        public PhysicalReader.Transmitter openTransmitter() throws PcscException {
            return new CcidTransmitter(this);
        }
    }
}
