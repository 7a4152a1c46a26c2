/*
 * Creates CCID readers for attached USB devices and ties their card events to reader-added and
 * reader-removed notifications. makeReader chooses the interrupt-driven reader when the interface
 * has an interrupt endpoint, and the token reader otherwise. Interrupt readers report card changes
 * back through the CcidListener methods. The token reader has no such path, so it is announced
 * only if a card was present when it was added.
 */
package ru.ralvitor.rtcore.usb.ccid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.List;
import java.util.function.Predicate;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.usb.UsbPcscReaderManager;
import ru.ralvitor.shared.utility.Logger;

public class CcidPcscReaderManager extends UsbPcscReaderManager<AbstractCcidPcscReader<?>>
        implements CcidInterruptPcscReader.CcidListener {
    public CcidPcscReaderManager(UsbManager usbManager) {
        super(usbManager);
    }

    @NonNull
    @Override
    protected AbstractCcidPcscReader<?> makeReader(UsbManager usbManager, UsbDevice usbDevice,
                                                   UsbInterface usbInterface)
            throws PcscException {
        // The first interrupt endpoint found decides the choice, and its direction is not checked.
        for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
            final UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
            if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                Logger.d(getClass().getName(), () -> "makeReader " +
                        CcidInterruptPcscReader.class.getSimpleName());
                return new CcidInterruptPcscReader(usbManager, usbDevice, usbInterface);
            }
        }
        Logger.d(getClass().getName(), () -> "makeReader " +
                CcidTokenPcscReader.class.getSimpleName());
        return new CcidTokenPcscReader(usbManager, usbDevice, usbInterface);
    }

    @Override
    @AnyThread
    public void onCardInserted(CcidInterruptPcscReader reader) {
        notifyReaderAdded(reader);
    }

    @Override
    @AnyThread
    public void onCardRemoved(CcidInterruptPcscReader reader) {
        notifyReaderRemoved(reader);
    }

    @Override
    protected void addReader(AbstractCcidPcscReader<?> reader) {
        // Listener registration and the announcement happen only when addReaderHelper returns
        // true. A reader without a card is not announced here; an interrupt reader is announced
        // later through onCardInserted.
        if (addReaderHelper(reader)) {
            if (reader instanceof CcidInterruptPcscReader) {
                ((CcidInterruptPcscReader) reader).addCcidListener(this);
            }
            if (reader.hasCard()) {
                notifyReaderAdded(reader);
            }
        }
    }

    @Override
    protected void removeReaders(Predicate<AbstractCcidPcscReader<?>> predicate) {
        final List<AbstractCcidPcscReader<?>> readers = removeReadersHelper(predicate);
        for (final AbstractCcidPcscReader<?> reader : readers) {
            // drop is called before any close, so the interrupt reader's closeResources also stops
            // its monitor.
            if (reader instanceof CcidInterruptPcscReader) {
                ((CcidInterruptPcscReader) reader).drop();
            }
            // A reader with a card goes through notifyReaderRemoved. A reader without a card has
            // nothing to announce, so its resources are closed here, and a close failure is logged
            // rather than thrown.
            if (reader.hasCard()) {
                notifyReaderRemoved(reader);
            } else {
                try {
                    reader.closeResources();
                } catch (PcscException e) {
                    Logger.i(getClass().getName(), e, () -> "Cannot close reader resources");
                }
            }
        }
    }
}
