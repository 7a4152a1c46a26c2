package ru.ralvitor.rtcore.network.api;

import androidx.annotation.CallSuper;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.methodhandler.LoggingMethodHandlerDecorator;
import ru.ralvitor.rtcore.network.methodhandler.Method;
import ru.ralvitor.rtcore.network.methodhandler.MethodHandler;
import ru.ralvitor.shared.utility.NamingThreadFactoryDecorator;

/**
 * Represents an API instance.
 */
abstract public class Api implements Closeable {
    /**
     * Core size 0, an unbounded maximum and a SynchronousQueue mean each task is handed straight
     * to a thread, and a new thread is started if none is idle. Long calls therefore never queue
     * behind each other. Idle threads end after 5 minutes.
     */
    protected final ExecutorService mAsyncExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 5, TimeUnit.MINUTES, new SynchronousQueue<>(), NamingThreadFactoryDecorator.defaultThreadFactory("AsyncApiExecutor"));

    private final Parameters mParameters;

    Api(Parameters params) {
        mParameters = Objects.requireNonNull(params);
    }

    /**
     *  Stops asynchronous executor.
     */
    @CallSuper
    @Override
    public void close() {
        // Interrupts handlers that are running. Later processAsync calls are rejected.
        mAsyncExecutor.shutdownNow();
    }

    /**
     * Returns API common parameters.
     *
     * @return API common parameters.
     */
    public Parameters getParameters() {
        return mParameters;
    }

    /**
     * Every handler class must declare a (ByteString, Api) constructor. Reflection failures and
     * exceptions thrown by the constructor, such as protobuf parse errors wrapped in
     * InvocationTargetException, are rethrown unchecked. The returned handler is wrapped for
     * logging.
     */
    public MethodHandler makeMethodHandler(Method method, ByteString methodInput) {
        try {
            final Constructor<? extends MethodHandler<?, ?>> constructor =
                    method.getMethodHandlerClass().getDeclaredConstructor(ByteString.class, Api.class);

            constructor.setAccessible(true);
            return LoggingMethodHandlerDecorator.decorate(constructor.newInstance(methodInput, this));
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the shared pool, so calls made this way have no ordering between them.
     */
    final CompletableFuture<MessageLite> processAsync(MethodHandler<?, ?> handler) {
        return CompletableFuture.supplyAsync(handler::process, mAsyncExecutor);
    }

    /**
     * Processes a call of some API {@link Method}.
     *
     * @param method     A method of the API to process its call, {@code methodInput} has to be of proper format for this method.
     * @param methodInput An input serialized to the bytes using protobuf format.
     * @return {@link CompletableFuture} with the result message of this method call.
     * @throws UnsupportedMessageException if the specified method is not supported.
     */
    abstract public CompletableFuture<MessageLite> processMethodCall(Method method, ByteString methodInput) throws UnsupportedMessageException;

    /**
     * Creates an already completed {@link CompletableFuture} holding the given {@link MessageLite}.
     */
    CompletableFuture<MessageLite> toCompletableFuture(MessageLite message) {
        return CompletableFuture.completedFuture(message);
    }
}
