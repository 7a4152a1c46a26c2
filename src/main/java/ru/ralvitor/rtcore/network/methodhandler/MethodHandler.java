/*
 * Declares the contract for handlers that turn a protobuf PC/SC request into a protobuf result. It
 * includes a way to build a result that carries only an error code, plus default helpers that log
 * under the implementing class's full name.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.MessageLite;

import ru.ralvitor.shared.utility.LazyString;
import ru.ralvitor.shared.utility.Logger;

/**
 * Processes protobuf PC/SC requests and builds the corresponding results
 */
public interface MethodHandler<C extends MessageLite, R extends MessageLite> {
    C getRequest();
    R process();

    R buildFailedResult(int errorCode);

    int getDefaultErrorCode();

    default void logv(LazyString msg) {
        logv(this.getClass().getName(), msg);
    }

    /**
     * Letting callers pick the tag allows the logging decorator to log under the wrapped handler's
     * class name.
     */
    default void logv(String tag, LazyString msg) {
        Logger.v(tag, msg);
    }

    default void logd(LazyString msg) {
        Logger.d(this.getClass().getName(), msg);
    }
}
