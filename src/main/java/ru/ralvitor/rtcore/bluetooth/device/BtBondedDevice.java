package ru.ralvitor.rtcore.bluetooth.device;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.AnyThread;

import java.io.Closeable;
import java.nio.ByteBuffer;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;

/**
 * A paired token reached over a Bluetooth socket that is reestablished in the background. Closing
 * it stops the reconnect attempts and drops the connection.
 */
public interface BtBondedDevice extends Closeable {
    /**
     * Callbacks may arrive on any thread, including the background thread that establishes the
     * connection. They fire only when the connected state actually changes.
     */
    @AnyThread
    interface Listener {
        /**
         * Called after successful establishing of bluetooth connection.
         */
        void onBondedDeviceConnected(BtBondedDevice bondedDevice);

        /**
         * Called after Bluetooth connection break.
         */
        void onBondedDeviceDisconnected(BtBondedDevice bondedDevice);
    }

    /**
     * This method allows to subscribe for connection state changes.
     * Each Listener is notified on connection establishing and on its break.
     *
     * @param listener this Listener will be notified about connection state changes
     */
    void addListener(Listener listener);

    /**
     * Returns Android shell of this device.
     */
    BluetoothDevice getBluetoothDevice();

    /**
     * Tries to establish connection with this device in background.
     * Will report about connection establishing via @{@link Listener}.
     */
    void initialize();

    /**
     * Tests if connection has been established with this device.
     *
     * @return true if connection has been established.
     */
    boolean isConnected();

    /**
     * Synchronizes connection.
     */
    void synchronize() throws PcscException;

    /**
     * This method sends apdu to existing connected device and waits for answer.
     *
     * @param apdu ByteBuffer that must be sent.
     */
    ByteBuffer transmit(ByteBuffer apdu) throws PcscException;

    /**
     * This method breaks Bluetooth connection and starts reestablishing.
     */
    void breakConnectionAndBeginReestablishing();

    /**
     * Close Bluetooth connection.
     */
    @Override
    void close();
}
