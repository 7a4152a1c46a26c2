/*
 * Wraps one USB smart-card device as a PC/SC reader whose physical side is a single USB interface.
 * The physical reader picks the bulk IN, bulk OUT and optional interrupt endpoints when it is
 * built. It then lends out a device connection from a Store. Callers pair acquireUsbConnection
 * with releaseUsbConnection and can read the current connection through getUsbConnection in
 * between. A short control transfer probes whether the device is reachable, and both the outer
 * reader and acquireUsbConnection rely on that probe. Subclasses supply the transmitter and choose
 * which Store implementation backs the connection.
 */
package ru.ralvitor.rtcore.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import ru.ralvitor.rtcore.exception.pcsc.InternalErrorException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.ReaderUnavailableException;
import ru.ralvitor.rtcore.reader.AbstractPcscReader;
import ru.ralvitor.rtcore.reader.PhysicalReader;
import ru.ralvitor.shared.utility.store.Store;

public abstract class UsbPcscReader<R extends UsbPcscReader.UsbPhysicalReader> extends AbstractPcscReader<R> {
    private final UsbDevice mUsbDevice;

    protected UsbPcscReader(UsbDevice usbDevice) {
        mUsbDevice = Objects.requireNonNull(usbDevice);
    }

    @Override
    public String getReaderNamePrefix() {
        return "Aktiv Ralvitor ECP";
    }

    @NonNull
    public UsbDevice getDevice() {
        return mUsbDevice;
    }

    /**
     * Delegates to the physical reader, so a reader that holds no connection in its store counts
     * as disconnected even while the device is plugged in.
     */
    protected boolean isConnected() {
        return mPhysicalReader.isConnected();
    }

    /**
     * Owns the endpoint choice and the connection lifecycle for one interface. Every method that
     * touches the store is synchronized on this object, so acquiring, releasing and probing do not
     * interleave.
     */
    public static abstract class UsbPhysicalReader implements PhysicalReader {
        private final UsbInterface mUsbInterface;
        private final Store<UsbDeviceConnection> mUsbConnectionStore;
        private final UsbEndpoint mInputEndpoint;
        private final UsbEndpoint mOutputEndpoint;
        @Nullable
        private final UsbEndpoint mInterruptEndpoint;

        protected UsbPhysicalReader(UsbInterface usbInterface, Store<UsbDeviceConnection> usbConnectionStore)
                throws PcscException {
            mUsbInterface = Objects.requireNonNull(usbInterface);
            mUsbConnectionStore = Objects.requireNonNull(usbConnectionStore);
            UsbEndpoint interruptEndpoint = null;
            final int endpointCount = mUsbInterface.getEndpointCount();
            // Bulk IN and bulk OUT are both required, so an interface with fewer than two
            // endpoints cannot qualify and is rejected before the scan.
            if (endpointCount < 2) {
                throw new InternalErrorException("Too few USB endpoints: " + endpointCount);
            }
            UsbEndpoint inputEndpoint = null;
            UsbEndpoint outputEndpoint = null;
            // If the interface lists several endpoints of the same kind, the last one in index
            // order wins. Endpoints that are neither bulk nor interrupt are ignored.
            for (int i = 0; i < endpointCount; ++i) {
                final UsbEndpoint endpoint = mUsbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        inputEndpoint = endpoint;
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outputEndpoint = endpoint;
                    }
                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    interruptEndpoint = endpoint;
                }
            }
            if (inputEndpoint == null || outputEndpoint == null) {
                throw new InternalErrorException("Input or output USB endpoint is null");
            }
            mInputEndpoint = inputEndpoint;
            mOutputEndpoint = outputEndpoint;
            mInterruptEndpoint = interruptEndpoint;
        }

        @NonNull
        public UsbEndpoint getInputEndpoint() {
            return mInputEndpoint;
        }

        @NonNull
        public UsbEndpoint getOutputEndpoint() {
            return mOutputEndpoint;
        }

        @Nullable
        public UsbEndpoint getInterruptEndpoint() {
            return mInterruptEndpoint;
        }

        /**
         * The store hands out the connection first. The interface is then claimed with force set
         * to true, which per the Android API detaches a kernel driver if needed, and then the
         * device is probed. On any failure the acquisition is undone with release before
         * rethrowing. Each successful return must later be matched by one releaseUsbConnection.
         */
        public synchronized UsbDeviceConnection acquireUsbConnection() throws PcscException {
            final UsbDeviceConnection connection = mUsbConnectionStore.acquire();
            try {
                final boolean interfaceClaimed = connection.claimInterface(mUsbInterface, true);
                if (!interfaceClaimed) {
                    throw new ReaderUnavailableException("Cannot claim USB interface");
                }
                if (!isConnected()) {
                    throw new ReaderUnavailableException("USB reader unavailable");
                }
                return connection;
            } catch (Exception e) {
                mUsbConnectionStore.release();
                throw e;
            }
        }

        @Nullable
        public synchronized UsbDeviceConnection getUsbConnection() {
            return mUsbConnectionStore.get();
        }

        /**
         * Throws instead of releasing when the store holds nothing, so an unmatched release
         * surfaces as ReaderUnavailableException rather than reaching the store.
         */
        public synchronized void releaseUsbConnection() throws PcscException {
            if (!mUsbConnectionStore.hasValue()) {
                throw new ReaderUnavailableException("USB connection is null");
            }
            mUsbConnectionStore.release();
        }

        synchronized boolean isConnected() {
            if (!mUsbConnectionStore.hasValue()) {
                return false;
            }
            // Sends the standard USB GET_STATUS request (device-to-host, request 0) for two bytes
            // with a 100 ms timeout. Any non-negative transfer count means the device answered. A
            // negative result, such as after unplugging, reads as disconnected.
            final byte[] status = new byte[2];
            return (getUsbConnection()
                    .controlTransfer(UsbConstants.USB_DIR_IN, 0, 0, 0, status, 2, 100) >= 0);
        }
    }
}
