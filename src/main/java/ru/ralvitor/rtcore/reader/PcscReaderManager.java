package ru.ralvitor.rtcore.reader;

import androidx.annotation.AnyThread;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;

public interface PcscReaderManager {
    @AnyThread
    interface Listener {
        void onReaderAdded(PcscReader reader, PcscReaderManager pcscReaderManager);

        void onReaderRemoved(PcscReader reader);
    }

    /**
     * Open a connection to the reader.
     *
     * @param allPcscReaderManager the manager that requests the connection.
     * @param reader The Pcsc reader to open the connection.
     * @param shareMode share mode of the connection.
     * @param preferredProtocols preferred communication protocols.
     */
    Handle open(
            AllPcscReaderManager allPcscReaderManager,
            PcscReader reader,
            Handle.ShareMode shareMode,
            int preferredProtocols)
            throws PcscException;

    void addListener(Listener listener);
}
