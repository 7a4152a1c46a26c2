/*
 * Routes PC/SC method calls to handlers and picks the thread each one runs on. Reader-wide calls
 * (listing readers, cancel and status-change waits) go to the shared async pool. Connect runs on
 * the caller's thread, so a successful card id is registered before the future is returned. Every
 * call tied to a card id is queued on that card's own single-thread executor, which keeps the
 * card's calls in submission order. Disconnect retires that executor, and close tears down the
 * executors, the open handles and the async pool, in that order.
 */
package ru.ralvitor.rtcore.network.api;

import androidx.annotation.CallSuper;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.proto.PcscResult;
import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.methodhandler.Method;
import ru.ralvitor.rtcore.network.methodhandler.MethodHandler;
import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;
import ru.ralvitor.shared.utility.NamingThreadFactoryDecorator;

/**
 * {@link Api} implementation using PC/SC API.
 */
public class PcscApi extends Api {
    private final ScardContext mContext = new ScardContext();
    /**
     * Maps the card id from a successful connect to that card's executor; an id with no entry is
     * answered with SCARD_E_INVALID_HANDLE instead of being run.
     */
    private final Map<Integer, ExecutorService> mSmartcardExecutors = new HashMap<>();

    public PcscApi(Parameters parameters) {
        super(parameters);
    }

    /**
     * Also stops {@link ExecutorService}s associated with connected smartcards.
     */
    @CallSuper
    @Override
    public void close() {
        // Running card tasks are interrupted first, then the context closes any handles still
        // open, and only then does the shared async pool stop.
        for (ExecutorService executor : mSmartcardExecutors.values()) {
            executor.shutdownNow();
        }
        mSmartcardExecutors.clear();
        mContext.close();
        super.close();
    }

    public ScardContext getContext() {
        return mContext;
    }

    /**
     * Returns an already completed failed future instead of running the handler when the card id
     * was never connected or has been disconnected.
     */
    private CompletableFuture<MessageLite> processAsyncOnSmartcardExecutor(int smartcardId, MethodHandler<?, ?> handler) {
        ExecutorService smartcardExecutor = mSmartcardExecutors.get(smartcardId);
        return null != smartcardExecutor
                ? CompletableFuture.supplyAsync(handler::process, smartcardExecutor)
                : toCompletableFuture(handler.buildFailedResult(PcscErrorCodes.SCARD_E_INVALID_HANDLE.getValue()));
    }

    @Override
    public CompletableFuture<MessageLite> processMethodCall(Method method, ByteString methodInput) throws UnsupportedMessageException {
        switch (method) {
            case SCARD_LIST_READERS:
            case SCARD_CANCEL:
            case SCARD_GET_STATUS_CHANGE:
                return processAsync(makeMethodHandler(method, methodInput));
            case SCARD_CONNECT: {
                final MethodHandler<?, PcscResult.ConnectResult> handler = makeMethodHandler(method, methodInput);
                // Processed synchronously, so the executor exists before the future is handed
                // back; a successful result leaves result at the protobuf default of 0, while
                // failures carry the code set by buildFailedResult.
                final PcscResult.ConnectResult res = handler.process();
                // Each connected card gets its own single-threaded executor
                if (0 == res.getResult()) {
                    mSmartcardExecutors.put(res.getCard(), Executors.newSingleThreadExecutor(NamingThreadFactoryDecorator.defaultThreadFactory("SmartcardExecutor")));
                }
                return toCompletableFuture(res);
            }
            case SCARD_STATUS: {
                final MethodHandler<PcscCall.StatusCall, ?> handler = makeMethodHandler(method, methodInput);
                return processAsyncOnSmartcardExecutor(handler.getRequest().getCard(), handler);
            }
            case SCARD_BEGIN_TRANSACTION: {
                final MethodHandler<PcscCall.BeginTransactionCall, ?> handler = makeMethodHandler(method, methodInput);
                return processAsyncOnSmartcardExecutor(handler.getRequest().getCard(), handler);
            }
            case SCARD_END_TRANSACTION: {
                final MethodHandler<PcscCall.EndTransactionCall, ?> handler = makeMethodHandler(method, methodInput);
                return processAsyncOnSmartcardExecutor(handler.getRequest().getCard(), handler);
            }
            case SCARD_TRANSMIT: {
                final MethodHandler<PcscCall.TransmitCall, ?> handler = makeMethodHandler(method, methodInput);
                return processAsyncOnSmartcardExecutor(handler.getRequest().getCard(), handler);
            }
            case SCARD_GET_ATTRIB: {
                final MethodHandler<PcscCall.GetAttribCall, ?> handler = makeMethodHandler(method, methodInput);
                return processAsyncOnSmartcardExecutor(handler.getRequest().getCard(), handler);
            }
            case SCARD_RECONNECT: {
                final MethodHandler<PcscCall.ReconnectCall, ?> handler = makeMethodHandler(method, methodInput);
                return processAsyncOnSmartcardExecutor(handler.getRequest().getCard(), handler);
            }
            case SCARD_DISCONNECT: {
                final MethodHandler<PcscCall.DisconnectCall, ?> handler = makeMethodHandler(method, methodInput);
                // Removing the entry first means any call for this card that arrives afterwards
                // gets an invalid-handle result and never reaches a closing executor.
                final ExecutorService smartcardExecutor = mSmartcardExecutors.remove(handler.getRequest().getCard());
                if (null != smartcardExecutor) {
                    // The disconnect runs as the last task of the card executor, which is then shut down
                    CompletableFuture<MessageLite> res = CompletableFuture.supplyAsync(handler::process, smartcardExecutor);
                    // A plain shutdown lets calls already queued for the card complete instead of
                    // interrupting them.
                    smartcardExecutor.shutdown();
                    return res;
                }
                // With no executor, the failure is still delivered asynchronously through the
                // shared pool.
                return CompletableFuture.supplyAsync(() -> handler.buildFailedResult(PcscErrorCodes.SCARD_E_INVALID_HANDLE.getValue()), mAsyncExecutor);
            }
            default:
                throw new UnsupportedMessageException("Unsupported method: " + method);
        }
    }
}
