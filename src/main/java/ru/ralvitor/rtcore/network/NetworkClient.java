/*
 * Serves one accepted local-socket connection on its own single worker thread. start runs
 * interact, which tells listeners the client connected, performs the version handshake, builds the
 * matching dispatcher and then calls dispatch in a loop until the thread is interrupted or an
 * exception ends it. Teardown always goes through disconnect, which closes the dispatcher and
 * socket and reports the disconnect to listeners. shutdown interrupts the worker, and a version 2
 * Close message triggers it through the dispatcher listener.
 */
package ru.ralvitor.rtcore.network;

import android.net.LocalSocket;

import androidx.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ralvitor.proto.PcscVersion;
import ru.ralvitor.rtcore.exception.ConnectionClosedException;
import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.api.Parameters;
import ru.ralvitor.shared.utility.Logger;

class NetworkClient implements Version2MessageDispatcher.Listener {
    private static final int READ_CHUNK_SIZE = 8192;

    private final Socket mSocket;
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private final Parameters mParameters;
    /**
     * Single thread that runs interact; shutdownNow on it is how the dispatch loop is asked to
     * stop.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set by interact on the worker thread once the version is known; stays null if the handshake
     * fails.
     */
    private MessageDispatcher mMessageDispatcher;

    NetworkClient(LocalSocket socket, Parameters parameters) throws IOException {
        mSocket = new Socket(socket);
        mParameters = Objects.requireNonNull(parameters);
    }

    Socket getSocket() {
        return mSocket;
    }

    void start() {
        mExecutor.submit(this::interact);
    }

    void addListener(Listener listener) {
        mListeners.add(Objects.requireNonNull(listener));
    }

    /**
     * Interrupts the worker; the loop notices this only between dispatch calls.
     */
    void shutdown() {
        mExecutor.shutdownNow();
    }

    @WorkerThread
    private void interact() {
        Thread.currentThread().setName(getClass().getName() + " " + Thread.currentThread().getName());
        try {
            for (Listener listener : mListeners)
                listener.onClientConnected(this);

            int version = matchProtocolVersion();
            switch (version) {
                case 1:
                    mMessageDispatcher = new Version1MessageDispatcher(mSocket, mParameters);
                    break;
                case 2:
                    Version2MessageDispatcher messageDispatcher =
                            new Version2MessageDispatcher(mSocket, mParameters);
                    messageDispatcher.addListener(this);
                    mMessageDispatcher = messageDispatcher;
                    break;
                default:
                    throw new RuntimeException("Unsupported protocol version: " + version);
            }
            while (!Thread.currentThread().isInterrupted()) {
                mMessageDispatcher.dispatch();
            }
        } catch (ConnectionClosedException e) {
            // A closed connection is the expected end of a session, so it is only logged at info
            // level; other exceptions are printed, and both paths go on to disconnect.
            Logger.i(getClass().getName(),
                    e::getMessage);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }
    }

    private void disconnect() {
        Logger.v(getClass().getName(), () -> ">disconnect");
        // Runs on the worker itself, so this sets its own interrupt flag and keeps the executor
        // from accepting new tasks.
        shutdown();
        if (mMessageDispatcher != null)
            mMessageDispatcher.close();

        try {
            // The inner finally closes the socket even when shutdownInput fails; either
            // IOException is only logged, so listeners are still told about the disconnect.
            try {
                mSocket.socket.shutdownInput();
            } finally {
                mSocket.close();
            }
        } catch (IOException e) {
            Logger.w(getClass().getName(),
                    e::getMessage);
        }
        for (Listener listener : mListeners)
            listener.onClientDisconnected(this);
        Logger.v(getClass().getName(), () -> "<disconnect");
    }

    /**
     * Handshake: reads a 4-byte socket type that must be 0, a 4-byte length and a serialized
     * Version message, then answers with a length-prefixed Version carrying the chosen version.
     * Versions 1 and 2 are kept and any other request is answered with 2, e.g. a client asking for
     * 3 gets 2 and a version 2 dispatcher.
     */
    private int matchProtocolVersion() throws IOException, UnsupportedMessageException {
        ByteBuffer intBuffer = ByteBuffer.allocate(4);
        // Get socket type
        mSocket.input.readData(intBuffer);
        int type = intBuffer.getInt(0);
        if (type != 0) {
            throw new UnsupportedMessageException("Unsupported socket type: " + type);
        }

        // Get version message length
        mSocket.input.readData(intBuffer);
        int size = intBuffer.getInt(0);

        // Get version
        ByteBuffer messageBuffer = readMessage(size);
        PcscVersion.Version versionMessage = PcscVersion.Version.parseFrom(messageBuffer.array());

        int version = versionMessage.getVersion();
        if (version != 1 && version != 2)
            version = 2;

        PcscVersion.Version.Builder builder = PcscVersion.Version.newBuilder();
        builder.setVersion(version);
        versionMessage = builder.build();

        // Send off new message
        intBuffer.putInt(0, versionMessage.getSerializedSize());
        mSocket.output.write(intBuffer.array());
        versionMessage.writeTo(mSocket.output);

        return version;
    }

    /**
     * Same chunked read as MessageDispatcher.readByteBuffer, used here before any dispatcher
     * exists.
     */
    private ByteBuffer readMessage(int size) throws IOException {
        if (size < 0)
            throw new IOException("Invalid message length: " + size);
        ByteArrayOutputStream message = new ByteArrayOutputStream(Math.min(size, READ_CHUNK_SIZE));
        int remaining = size;
        while (remaining > 0) {
            ByteBuffer chunk = ByteBuffer.allocate(Math.min(remaining, READ_CHUNK_SIZE));
            mSocket.input.readData(chunk);
            message.write(chunk.array(), 0, chunk.capacity());
            remaining -= chunk.capacity();
        }
        return ByteBuffer.wrap(message.toByteArray());
    }

    @Override
    public void onScardReleaseContext() {
        shutdown();
    }

    /**
     * Called on the client's worker thread: connected before the handshake, disconnected once from
     * the finally block of interact.
     */
    @WorkerThread
    interface Listener {
        void onClientConnected(NetworkClient clientThread);

        void onClientDisconnected(NetworkClient clientThread);
    }
}
