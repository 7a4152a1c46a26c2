package ru.ralvitor.rtcore.reader;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.state.ReaderState;

/**
 * Receives readers from each PcscReaderManager and re-announces them by generated name to its own
 * listeners.
 */
public interface AllPcscReaderManager extends PcscReaderManager.Listener {
    /**
     * Calls are delivered on the main thread, posted there by the implementation.
     */
    @MainThread
    interface Listener {
        void onReaderAdded(String readerName);

        void onReaderRemoved(String readerName);
    }

    List<String> getReadersNames();

    /**
     * Throws for a reader that was never added or was already removed.
     */
    String getReaderName(PcscReader reader) throws PcscException;

    PcscReader getReader(String readerName) throws PcscException;

    /**
     * Open a connection to the reader.
     *
     * @param readerName name of the reader to open a connection to.
     * @param shareMode share mode of the connection.
     * @param preferredProtocols preferred communication protocols.
     */
    Handle open(String readerName, Handle.ShareMode shareMode, int preferredProtocols)
            throws PcscException;

    /**
     * Polls the readers listed in {@code currentStateList} for state changes.
     *
     * <p>This function blocks until a change is detected (i.e. the value of a current state is
     * different from the output state) or timeout is elapsed.
     *
     * <p>To cancel an ongoing Get Status Change operation, call {@link #cancel(long)} from another
     * thread.
     *
     * @param currentStateList reader names mapped to their current state.
     * @param newStateList on success, receives the updated states.
     * @param timeout time to wait before giving up.
     * @param contextId unique id provided to {@link #cancel(long)} to be able to cancel the
     *     execution.
     */
    void getStatusChange(
            Map<String, Integer> currentStateList,
            Map<String, ReaderState> newStateList,
            int timeout,
            long contextId)
            throws PcscException;

    /**
     * Wakes a getStatusChange call waiting with the same contextId. Calls with other ids keep
     * waiting.
     */
    void cancel(long contextId);

    /**
     * Returns false if the listener is already registered. A new listener is first told about
     * every known reader.
     */
    boolean addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
