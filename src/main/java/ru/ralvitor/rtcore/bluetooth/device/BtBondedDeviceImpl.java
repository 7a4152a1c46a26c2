/*
 * Implements the bonded-device contract by handing the connection lifecycle to a BtConnection it
 * owns and framing requests through Message and BtTransport. transmit copies the caller's APDU,
 * sends it as a TRANSMIT_COMMAND and copies the reply into a bounded buffer. synchronize sends an
 * empty SYNCHRONIZE_COMMAND, which BtConnection.connect calls after opening a socket. Both share
 * innerTransmit, which retries malformed replies and restarts the connection on other transport
 * errors.
 */
package ru.ralvitor.rtcore.bluetooth.device;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.WorkerThread;

import java.nio.ByteBuffer;
import java.util.Objects;

import ru.ralvitor.rtcore.bluetooth.device.exception.BadDataBtException;
import ru.ralvitor.rtcore.bluetooth.device.exception.BtException;
import ru.ralvitor.rtcore.exception.pcsc.InternalErrorException;
import ru.ralvitor.rtcore.exception.pcsc.InvalidHandleException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.shared.utility.Logger;

class BtBondedDeviceImpl implements BtBondedDevice {
    /**
     * transmit rejects replies longer than this with InternalErrorException.
     */
    private static final int MAX_RESPONSE_SIZE = 258;
    private static final int MAX_TRANSMIT_ATTEMPTS = 3;

    private final BluetoothDevice mBluetoothDevice;
    private final BtConnection mConnection;

    BtBondedDeviceImpl(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = Objects.requireNonNull(bluetoothDevice);
        // Passing this lets the connection call synchronize and hand this device to listeners.
        mConnection = new BtConnection(this);
    }

    @Override
    public void addListener(Listener listener) {
        mConnection.addListener(listener);
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    @Override
    public void initialize() {
        mConnection.beginEstablishingConnection();
    }

    @Override
    public boolean isConnected() {
        return mConnection.isConnected();
    }

    @WorkerThread
    @Override
    public void synchronize() throws PcscException {
        innerTransmit(Header.Pid.SYNCHRONIZE_COMMAND, ByteBuffer.allocate(0));
    }

    @WorkerThread
    @Override
    public ByteBuffer transmit(ByteBuffer apdu) throws PcscException {
        final int apduLimit = apdu.limit();
        // Message reads the command by absolute index up to its limit, so the copy's final
        // position does not matter.
        final ByteBuffer command = ByteBuffer.allocate(apduLimit).put(apdu);

        final ByteBuffer responseBuffer = ByteBuffer.allocate(MAX_RESPONSE_SIZE);
        final ByteBuffer response = innerTransmit(Header.Pid.TRANSMIT_COMMAND, command);
        if (response.remaining() > responseBuffer.remaining()) {
            throw new InternalErrorException("Response is too long");
        }
        // For a 10-byte reply, position 10 becomes the limit and position returns to 0, so the
        // slice holds exactly those 10 bytes.
        responseBuffer.put(response).limit(responseBuffer.position()).position(0);

        return responseBuffer.slice();
    }

    @WorkerThread
    @Override
    public void breakConnectionAndBeginReestablishing() {
        // Breaking first clears the connected flag, since beginEstablishingConnection returns
        // early while connected.
        mConnection.breakConnection();
        mConnection.beginEstablishingConnection();
    }

    @WorkerThread
    @Override
    public void close() {
        mConnection.close();
    }

    @WorkerThread
    private ByteBuffer innerTransmit(Header.Pid mode, ByteBuffer data) throws PcscException {
        Message recv;

        // Holding the connection's monitor stops concurrent callers from interleaving their
        // request and reply exchanges.
        synchronized (mConnection) {
            if (!mConnection.isValid()) {
                throw new InvalidHandleException("Bluetooth connection is not valid");
            }

            // The packet number is taken once, so each retry resends the same number and the reply
            // must match it.
            Message sent = Message.makeCommandMessage(mode, data, mConnection.nextPacketNumber());
            for (int i = 0; i < MAX_TRANSMIT_ATTEMPTS; ++i) {
                try {
                    recv = BtTransport.transmit(mConnection, sent);
                    return recv.getCommand();
                } catch (BadDataBtException e) {
                    // Will try again.
                    Logger.d(this.getClass().getName(), e::getMessage);
                } catch (BtException e) {
                    breakConnectionAndBeginReestablishing();
                    throw new InternalErrorException("Error while transmit APDU", e);
                }
            }

            throw new InternalErrorException("Error while transmit APDU");
        }
    }
}
