/*
 * Turns USB attach and detach events into reader additions and removals, and leaves the concrete
 * reader type to makeReader in subclasses. Each smart-card interface of an attached device becomes
 * its own reader, and a detach removes every reader built on that device.
 */
package ru.ralvitor.rtcore.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import java.util.Objects;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.AllPcscReaderManager;
import ru.ralvitor.rtcore.reader.DefaultPcscReaderManager;
import ru.ralvitor.rtcore.reader.PcscReader;
import ru.ralvitor.shared.utility.Logger;

public abstract class UsbPcscReaderManager<TReader extends UsbPcscReader<?>> extends DefaultPcscReaderManager<TReader>
        implements UsbDeviceManager.Listener {
    private final UsbManager mUsbManager;

    protected UsbPcscReaderManager(UsbManager usbManager) {
        mUsbManager = Objects.requireNonNull(usbManager);
    }

    @Override
    public Handle open(AllPcscReaderManager manager, PcscReader reader, Handle.ShareMode shareMode,
            int preferredProtocols) throws PcscException {
        // Derives the handle protocol from the first protocol offered in the card's ATR: 1 maps to
        // 2, and any other value, for example 0, maps to 1. preferredProtocols does not affect
        // this choice and is only passed on.
        final int protocol = (reader.getCard().getAtr().getFirstOfferedProtocol() == 1) ? 2 : 1;
        return Handle.getInstance(manager, reader, protocol, shareMode, preferredProtocols);
    }

    @Override
    public void onDeviceAttached(@NonNull UsbDevice usbDevice) {
        Logger.d(getClass().getName(), () -> "onDeviceAttached " + usbDevice);
        for (int i = 0; i != usbDevice.getInterfaceCount(); ++i) {
            final UsbInterface usbInterface = usbDevice.getInterface(i);
            if (UsbHelperKt.isSmartCardInterface(usbInterface)) {
                // A failure on one interface is logged and the loop goes on, so the other
                // smart-card interfaces of the same device can still become readers.
                try {
                    addReader(makeReader(mUsbManager, usbDevice, usbInterface));
                } catch (Exception e) {
                    Logger.w(getClass().getName(), e, () -> "Can not add reader for: "
                            + usbInterface + ", " + usbDevice);
                }
            }
        }
    }

    @Override
    public void onDeviceDetached(@NonNull UsbDevice usbDevice) {
        Logger.d(getClass().getName(), () -> "onDeviceDetached " + usbDevice);
        // Matches by UsbDevice equality, so all readers made from a multi-interface device are
        // removed together.
        removeReaders(reader -> Objects.requireNonNull(reader).getDevice().equals(usbDevice));
    }

    @NonNull
    protected abstract TReader makeReader(UsbManager usbManager, UsbDevice usbDevice, UsbInterface usbInterface)
            throws PcscException;
}
