package ru.ralvitor.rtcore.reader.state;

import java.util.Observable;

/** Notifies observers that the calls of a context, given by its id, are cancelled */
public class CancelNotifier extends Observable {
    @Override
    public synchronized void notifyObservers(Object contextId) {
        setChanged();
        super.notifyObservers(contextId);
    }
}
