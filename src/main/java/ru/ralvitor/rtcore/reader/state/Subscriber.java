/*
 * Subscribes to java.util.Observable sources and drops every subscription at once.
 */
package ru.ralvitor.rtcore.reader.state;

import java.util.Observable;

public interface Subscriber {
    void subscribe(Observable observable);

    void unsubscribeAll();
}
