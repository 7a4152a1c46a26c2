/*
 * A CCID reader for interfaces that have an interrupt endpoint, so the device reports card
 * insertion and removal instead of the card being loaded only at creation. It owns a
 * CcidInterruptMonitor that calls back into onCardInserted and onCardRemoved. These methods update
 * the card under the reader's lock and forward the event to CcidListener objects. The drop flag,
 * set by the manager, and the connection check together decide whether closeResources also stops
 * the monitor.
 */
package ru.ralvitor.rtcore.usb.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import io.reactivex.schedulers.Schedulers;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.usb.ccid.message.InterruptReceiver;
import ru.ralvitor.shared.utility.Logger;
import ru.ralvitor.shared.utility.store.CounterStore;

final class CcidInterruptPcscReader extends AbstractCcidPcscReader<AbstractCcidPcscReader.CcidPhysicalReader>
        implements CcidInterruptMonitor.Listener {
    private final CcidInterruptMonitor mCcidInterruptMonitor;
    private final CopyOnWriteArraySet<CcidListener> mCcidListeners = new CopyOnWriteArraySet<>();
    private boolean mDropped;

    @AnyThread
    public interface CcidListener {
        void onCardInserted(@NonNull CcidInterruptPcscReader reader);

        void onCardRemoved(@NonNull CcidInterruptPcscReader reader);
    }

    CcidInterruptPcscReader(
            @NonNull UsbManager usbManager,
            @NonNull UsbDevice usbDevice,
            @NonNull UsbInterface usbInterface
    ) throws PcscException {
        super(usbDevice);
        // The connection store opens the device on demand and closes it through
        // UsbDeviceConnection::close. The monitor's InterruptReceiver is built on this same
        // physical reader.
        injectPhysicalReader(new CcidPhysicalReader(usbInterface, new CounterStore<>(
                () -> usbManager.openDevice(usbDevice),
                UsbDeviceConnection::close
        )));

        mCcidInterruptMonitor = new CcidInterruptMonitor(
                new InterruptReceiver(mPhysicalReader),
                new CcidInterruptMonitor.RxParameters(Long.MAX_VALUE, Schedulers.io())
        );
        mCcidInterruptMonitor.addListener(this);

        // Having no card at creation is not an error here. The failure is logged and the reader
        // stays usable, waiting for an insert notification.
        try {
            insertCard();
        } catch (Exception e) {
            Logger.d(getClass().getName(), e, () -> "Empty CcidInterruptPcscReader was created");
        }
    }

    /**
     * The manager drops this reader with its device, so closeResources stops the monitor too.
     */
    synchronized void drop() {
        mDropped = true;
    }

    @Override
    public synchronized void closeResources() throws PcscException {
        try {
            // The monitor stops when the reader was dropped or the connection check fails. After a
            // card removal alone it keeps running, so later insertions are still seen.
            if (mDropped || !isConnected()) {
                mCcidInterruptMonitor.close();
            }
        } finally {
            // super.closeResources runs in finally, so the reader's resources are released even if
            // closing the monitor throws.
            super.closeResources();
        }
    }

    void addCcidListener(@NonNull CcidListener listener) {
        mCcidListeners.add(Objects.requireNonNull(listener));
    }

    @Override
    @AnyThread
    public void onCardInserted() {
        try {
            // The check and insertCard run under the lock, so two insert events arriving together
            // cannot both load a card. If a card is already present, the event does nothing and no
            // listener is called.
            synchronized (this) {
                if (hasCard()) {
                    return;
                }

                insertCard();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Listeners are called outside the lock and only after insertCard has succeeded. A failed
        // insert prints the stack trace and notifies no one.
        for (CcidListener listener : mCcidListeners) {
            listener.onCardInserted(this);
        }
    }

    @Override
    @AnyThread
    public void onCardRemoved() {
        // Removal is only forwarded; this method does not change the card state itself.
        for (CcidListener listener : mCcidListeners) {
            listener.onCardRemoved(this);
        }
    }
}
