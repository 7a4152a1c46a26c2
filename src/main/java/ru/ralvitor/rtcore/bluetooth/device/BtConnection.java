package ru.ralvitor.rtcore.bluetooth.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import io.reactivex.Completable;
import io.reactivex.disposables.SerialDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.ralvitor.rtcore.bluetooth.device.exception.BrokenStreamBtException;
import ru.ralvitor.shared.utility.CloseableLock;
import ru.ralvitor.shared.utility.Logger;

/**
 * This class is used to work with Bluetooth connection with device. It provides API to reestablish
 * such connection when it is broken.
 */
@AnyThread
class BtConnection implements Closeable {
    /**
     * The well-known Serial Port Profile service UUID, used to open the RFCOMM socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int RECONNECT_TIMEOUT_MS = 1024;
    private static final int CONNECT_TIMEOUT_MS = 3000;

    // Needed to send reminders about changes in Bluetooth connection state.
    private final CopyOnWriteArraySet<BtBondedDevice.Listener> mListeners
            = new CopyOnWriteArraySet<>();
    // Bluetooth device, which Bluetooth connection belongs to.
    private final BtBondedDevice mBondedDevice;
    // Guards the socket, the connection state and the packet number.
    private final ReadWriteLock mLock = new ReentrantReadWriteLock();
    // Allows to watch for repeating disposable in case when we release this class before
    // the disposable is complete.
    private final SerialDisposable mEstablishDisposable = new SerialDisposable();

    // The last Bluetooth socket, through which Bluetooth connection with device is established.
    @Nullable
    private Socket mSocket;
    /**
     * Set only after the socket is created and synchronized. It is changed through
     * setConnectedState, so listeners hear only real transitions.
     */
    private boolean mIsConnected;
    /**
     * Counts packets since the last connect. Only connect resets it, so reconnect continues the
     * sequence. As a short it wraps from 32767 to -32768.
     */
    private short mPacketNumber;

    // Tries to establish Bluetooth connection and retries until success.
    private final Completable mEstablishRetryObservable = Completable.fromAction(this::connect)
            .delay(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .repeatUntil(this::isConnected)
            .subscribeOn(Schedulers.io());

    BtConnection(BtBondedDevice bondedDevice) {
        mBondedDevice = Objects.requireNonNull(bondedDevice);
    }

    /**
     * Subscribes to Bluetooth connection state changes.
     *
     * @param listener to notify about the changes.
     */
    void addListener(BtBondedDevice.Listener listener) {
        mListeners.add(Objects.requireNonNull(listener));
    }

    /**
     * Unsubscribes from Bluetooth connection state changes.
     *
     * @param listener to stop notify about the changes.
     */
    void removeListener(BtBondedDevice.Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Tries to establish Bluetooth connection in background.
     * Will report about its state changes via @{@link BtBondedDevice.Listener}.
     */
    void beginEstablishingConnection() {
        try(CloseableLock ignore = CloseableLock.writeLock(mLock)) {
            if (isConnected()) {
                return;
            }
            // Setting the SerialDisposable disposes any earlier retry chain, so at most one runs.
            // Each attempt's completion is delayed by CONNECT_TIMEOUT_MS before isConnected is
            // checked. A failed attempt is therefore retried about 3 s later, and a successful one
            // still completes 3 s late.
            mEstablishDisposable.set(mEstablishRetryObservable.subscribe());
        }
    }

    /**
     * Returns next packet number.
     * The sequence begins from 0 after each connect and each subsequent number is greater than
     * the previous one by 1.
     *
     * @return next packet number
     */
    short nextPacketNumber() {
        // Post-increment returns the current value, so the first packet after connect carries
        // number 0.
        try(CloseableLock ignore = CloseableLock.writeLock(mLock)) {
            return mPacketNumber++;
        }
    }

    /**
     * Tests if this connection has a socket.
     *
     * @return true if socket is created.
     */
    boolean isValid() {
        // True as soon as a socket exists, even before synchronization sets the connected state.
        // This lets the synchronize command in connect pass the validity check.
        try (CloseableLock ignore = CloseableLock.readLock(mLock)) {
            return null != mSocket;
        }
    }

    /**
     * Gives available bytes in @{@link InputStream}.
     *
     * @return count of available bytes.
     * @throws BrokenStreamBtException in case of underlying I/O error.
     */
    int getBytesAvailable() throws BrokenStreamBtException {
        try {
            // This may run while connect holds the write lock on the same thread.
            // ReentrantReadWriteLock lets a writer also take the read lock.
            try (CloseableLock ignore = CloseableLock.readLock(mLock)) {
                return Objects.requireNonNull(mSocket).inputStream.available();
            }
        } catch (IOException e) {
            throw new BrokenStreamBtException(e);
        }
    }

    /**
     * This method tests if the Bluetooth connection has been established.
     *
     * @return true if Bluetooth connection has been established.
     */
    boolean isConnected() {
        try(CloseableLock ignore = CloseableLock.readLock(mLock)) {
            return mIsConnected;
        }
    }

    /**
     * Tries to establish Bluetooth connection with the device by creating socket and synchronizing
     * packet counters.
     */
    @WorkerThread
    private void connect() {
        // The whole attempt runs under the write lock, including the synchronize exchange, whose
        // lock and I/O calls reenter it on the same thread. Failures are swallowed, so
        // mIsConnected stays false and the retry chain repeats.
        try(CloseableLock ignore = CloseableLock.writeLock(mLock)) {
            try {
                createConnectedSocket();
                // Reset before synchronize, so the synchronize packet is number 0.
                mPacketNumber = 0;
                mBondedDevice.synchronize();
                // Listeners are called here while the write lock is still held.
                final Optional<Boolean> optionalConnected = setConnectedState(true);
                notifyConnectedStateChanged(optionalConnected);
            } catch (BrokenStreamBtException e) {
                // createConnectedSocket may leave an unconnected socket assigned. Closing it
                // clears the field, so isValid reports false.
                closeSocket();
            } catch (Exception e) {
                e.printStackTrace();
                closeSocket();
            }
        }
    }

    /**
     * Reestablishes last live @{@link BluetoothSocket}.
     *
     * @throws BrokenStreamBtException in case of problems with reconnection.
     */
    void reconnect() throws BrokenStreamBtException {
        // Replaces the socket without resetting the packet number, resynchronizing or changing the
        // connected state. The pause runs with the write lock held, so other socket calls wait
        // through it.
        try(CloseableLock ignore = CloseableLock.writeLock(mLock)) {
            closeSocket();
            BtTransport.interruptibleSleep(RECONNECT_TIMEOUT_MS);
            createConnectedSocket();
        }
    }

    /**
     * Close Bluetooth socket.
     */
    @WorkerThread
    void breakConnection() {
        final Optional<Boolean> optionalConnected;
        try(CloseableLock ignore = CloseableLock.writeLock(mLock)) {
            // The state change is decided under the lock, but listeners are told only after the
            // lock is released.
            optionalConnected = setConnectedState(false);
            closeSocket();
        }
        notifyConnectedStateChanged(optionalConnected);
    }

    /**
     * Reads bytes from @{@link InputStream} into {@code buffer}.
     *
     * @return count of read bytes.
     * @throws BrokenStreamBtException in case of underlying I/O error or end of stream.
     */
    int read(byte[] buffer) throws BrokenStreamBtException {
        try {
            // Reads take the write lock too, so a read never overlaps a write or a socket swap.
            try (CloseableLock ignore = CloseableLock.writeLock(mLock)) {
                final int resultSize = Objects.requireNonNull(mSocket).inputStream.read(buffer);
                if (-1 == resultSize) {
                    throw new BrokenStreamBtException("End of stream");
                }
                return resultSize;
            }
        } catch (IOException e) {
            throw new BrokenStreamBtException(e);
        }
    }

    /**
     * Writes @{@code buffer} to underlying Bluetooth socket.
     *
     * @param buffer to write.
     * @throws BrokenStreamBtException in case underlying I/O error.
     */
    void write(byte[] buffer) throws BrokenStreamBtException {
        try {
            try (CloseableLock ignore = CloseableLock.writeLock(mLock)) {
                Objects.requireNonNull(mSocket).outputStream.write(buffer);
            }
        } catch (IOException e) {
            throw new BrokenStreamBtException(e);
        }
    }

    @WorkerThread
    @Override
    public void close() {
        // Disposing first stops the retry chain, so it cannot open a new socket after the break.
        mEstablishDisposable.dispose();
        breakConnection();
    }

    @SuppressLint("MissingPermission")
    private void createConnectedSocket() throws BrokenStreamBtException {
        try {
            // The socket is assigned before connect(), so on failure it stays set until the caller
            // closes it.
            mSocket = new Socket(mBondedDevice.getBluetoothDevice()
                    .createRfcommSocketToServiceRecord(SPP_UUID));
            mSocket.socket.connect();
        } catch (IOException e) {
            throw new BrokenStreamBtException(e);
        }
    }

    private void closeSocket() {
        if (null != mSocket) {
            mSocket.close();
            mSocket = null;
        }
    }

    private Optional<Boolean> setConnectedState(boolean isConnected) {
        // Empty means no transition, and callers then notify nobody. For example, breaking an
        // already broken connection is silent.
        if (mIsConnected == isConnected) {
            return Optional.empty();
        }

        mIsConnected = isConnected;
        return Optional.of(mIsConnected);
    }

    private void notifyConnectedStateChanged(Optional<Boolean> optionalConnected) {
        optionalConnected.ifPresent(connected -> {
            for (BtBondedDevice.Listener it : mListeners) {
                if (connected) {
                    it.onBondedDeviceConnected(mBondedDevice);
                } else {
                    it.onBondedDeviceDisconnected(mBondedDevice);
                }
            }
        });
    }

    /**
     * Bluetooth housing with opened @{@link InputStream} and @{@link OutputStream}.
     */
    private static class Socket implements AutoCloseable {
        final BluetoothSocket socket;
        final InputStream inputStream;
        final OutputStream outputStream;

        Socket(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            inputStream = this.socket.getInputStream();
            outputStream = this.socket.getOutputStream();
        }

        @Override
        public void close() {
            try {
                // A close failure is only logged, so closeSocket always clears the field.
                socket.close();
            } catch (IOException e) {
                Logger.w(this.getClass().getName(), () -> "Could not close the client socket");
            }
        }
    }
}
