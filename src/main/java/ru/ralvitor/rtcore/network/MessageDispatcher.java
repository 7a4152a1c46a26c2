/*
 * Base for the protocol dispatchers that serve one client connection: it owns the API object that
 * handles calls, a single-thread executor for sending responses, and helpers that read big-endian
 * length fields and bodies from the socket. Subclasses implement dispatch to read and answer one
 * message per call, and close must run when the connection ends.
 */
package ru.ralvitor.rtcore.network;

import androidx.annotation.CallSuper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.network.api.Parameters;
import ru.ralvitor.rtcore.network.api.PcscApi;
import ru.ralvitor.rtcore.network.methodhandler.Method;
import ru.ralvitor.shared.utility.NamingThreadFactoryDecorator;

public abstract class MessageDispatcher implements Closeable {
    private static final int READ_CHUNK_SIZE = 8192;

    private final PcscApi mPcscApi;
    protected final Socket mSocket;

    /**
     * One thread, so responses handed to it are written one at a time in submission order;
     * shutdownNow in close drops any still queued.
     */
    protected final ExecutorService mResponseSender =
            Executors.newSingleThreadExecutor(NamingThreadFactoryDecorator.defaultThreadFactory("ResponseSender"));

    MessageDispatcher(Socket socket, Parameters parameters) {
        mSocket = Objects.requireNonNull(socket);
        mPcscApi = new PcscApi(parameters);
    }

    public abstract void dispatch() throws IOException, UnsupportedMessageException;

    @Override
    @CallSuper
    public void close() {
        mPcscApi.close();
        mResponseSender.shutdownNow();
    }

    /**
     * Returns the single PcscApi instance when the method's API class is PcscApi's class or one of
     * its supertypes; any other method is rejected.
     */
    Api getApiByMethod(Method method) throws UnsupportedMessageException {
        if (method.getApiClass().isAssignableFrom(mPcscApi.getClass()))
            return mPcscApi;
        else
            throw new UnsupportedMessageException("Unsupported method: " + method);
    }

    int readInt() throws IOException {
        ByteBuffer intBuffer = ByteBuffer.allocate(4);
        mSocket.input.readData(intBuffer);
        // ByteBuffer defaults to big-endian, so bytes 00 00 01 00 read as 256.
        return intBuffer.getInt(0);
    }

    ByteBuffer readByteBuffer(int size) throws IOException {
        if (size < 0)
            throw new IOException("Invalid message length: " + size);
        ByteArrayOutputStream message = new ByteArrayOutputStream(Math.min(size, READ_CHUNK_SIZE));
        int remaining = size;
        // Reads in chunks of at most 8192 bytes, e.g. size 20000 gives 8192, 8192 and 3616; each
        // chunk counts as fully read, so readData must fill it, and size 0 yields an empty buffer.
        while (remaining > 0) {
            ByteBuffer chunk = ByteBuffer.allocate(Math.min(remaining, READ_CHUNK_SIZE));
            mSocket.input.readData(chunk);
            message.write(chunk.array(), 0, chunk.capacity());
            remaining -= chunk.capacity();
        }
        return ByteBuffer.wrap(message.toByteArray());
    }
}
