/*
 * Base for method handlers: keeps the parsed request and the owning Api, and turns every
 * processing outcome into a result message.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.MessageLite;

import java.util.Objects;

import ru.ralvitor.rtcore.exception.ApiException;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.network.api.Parameters;

public abstract class AbstractMethodHandler<C extends MessageLite, R extends MessageLite, A extends Api> implements MethodHandler<C, R> {
    final C mRequest;
    final A mApi;

    AbstractMethodHandler(C request, Api api) {
        mRequest = Objects.requireNonNull(request);
        mApi = (A) Objects.requireNonNull(api);
    }

    protected abstract R doProcess() throws ApiException;

    /**
     * The default accepts any request; subclasses override it to reject bad input before doProcess
     * runs.
     */
    protected void checkRequest() throws ApiException {
    }

    @Override
    public final R process() {
        // Validation and work share one try, so a rejected request and a failed operation both end
        // as a failed result; an ApiException supplies its own error code, and any other exception
        // falls back to the default code.
        try {
            checkRequest();
            return doProcess();
        } catch (ApiException e) {
            logd(() -> "_processFailed: " + e.getMessage());
            return buildFailedResult(e.getErrorCode());
        } catch (Exception e) {
            e.printStackTrace();
            return buildFailedResult(getDefaultErrorCode());
        }
    }

    @Override
    public C getRequest() {
        return mRequest;
    }

    Parameters getParameters() {
        return mApi.getParameters();
    }
}
