/*
 * Wraps another method handler so that each process call is bracketed by verbose entry and exit
 * log lines, while the other calls are forwarded unchanged. Both lines are labelled with the
 * wrapped handler's class name minus the word MethodHandler. PC/SC handlers also add their context
 * id to the entry line. Both lines are logged under the wrapped handler's full class name instead
 * of the decorator's.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import android.util.Log;

import com.google.protobuf.MessageLite;

import java.util.Objects;

import ru.ralvitor.shared.utility.Logger;

public class LoggingMethodHandlerDecorator<C extends MessageLite, R extends MessageLite> implements MethodHandler<C, R> {

    private final MethodHandler<C, R> mMethodHandler;

    /**
     * Instances come only from decorate, and a null handler fails here with NullPointerException.
     */
    private LoggingMethodHandlerDecorator(MethodHandler<C, R> methodHandler) {
        mMethodHandler = Objects.requireNonNull(methodHandler);
    }

    public static <C extends MessageLite, R extends MessageLite> LoggingMethodHandlerDecorator<C, R> decorate(
            MethodHandler<C, R> methodHandler) {
        return new LoggingMethodHandlerDecorator<>(methodHandler);
    }

    @Override
    public C getRequest() {
        return mMethodHandler.getRequest();
    }

    @Override
    public R process() {
        boolean shallLog = Logger.shallLog(Log.VERBOSE);
        // The short name is built only when verbose logging is on; for example,
        // ReconnectMethodHandler becomes Reconnect.
        String name = shallLog ? mMethodHandler.getClass().getSimpleName().replace("MethodHandler", "") : null;
        if (shallLog) {
            String startName = (mMethodHandler instanceof PcscMethodHandler) ? name + " context: " + ((PcscMethodHandler) mMethodHandler).getContext().getId() : name;
            logv(mMethodHandler.getClass().getName(), () -> ">process" + startName);
        }
        try {
            // The finally block logs the exit line whether process returns or throws, so entry and
            // exit lines stay paired.
            return mMethodHandler.process();
        } finally {
            logv(mMethodHandler.getClass().getName(), () -> "<process" + name);
        }
    }

    @Override
    public R buildFailedResult(int errorCode) {
        return mMethodHandler.buildFailedResult(errorCode);
    }

    @Override
    public int getDefaultErrorCode() {
        return mMethodHandler.getDefaultErrorCode();
    }
}
