/*
 * Holds the shared settings every Api is built with: currently only the reader manager, which the
 * constructor requires to be non-null.
 */
package ru.ralvitor.rtcore.network.api;

import java.util.Objects;

import ru.ralvitor.rtcore.reader.AllPcscReaderManager;

public final class Parameters {
    private final AllPcscReaderManager mAllPcscReaderManager;

    public Parameters(AllPcscReaderManager readerManager) {
        mAllPcscReaderManager = Objects.requireNonNull(readerManager);
    }

    public AllPcscReaderManager getAllReadersManager() {
        return mAllPcscReaderManager;
    }
}
