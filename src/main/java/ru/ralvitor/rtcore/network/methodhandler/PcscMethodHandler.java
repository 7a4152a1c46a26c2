/*
 * Base for PC/SC handlers that reach their session through the PcscApi given to the superclass. It
 * exposes that API's card context, resolves integer card handles through that context, and fixes
 * the default error code for all subclasses.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.MessageLite;

import ru.ralvitor.rtcore.exception.pcsc.InvalidHandleException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.network.api.PcscApi;
import ru.ralvitor.rtcore.network.api.ScardContext;
import ru.ralvitor.rtcore.pcsc.PcscErrorCodes;

abstract class PcscMethodHandler<C extends MessageLite, R extends MessageLite> extends AbstractMethodHandler<C, R, PcscApi> {
    PcscMethodHandler(C request, Api api) {
        super(request, api);
    }

    ScardContext getContext() {
        return mApi.getContext();
    }

    /**
     * Resolution goes through the context, so a handle value the context cannot resolve surfaces
     * as InvalidHandleException.
     */
    Handle getScardHandle(int handle) throws InvalidHandleException {
        return getContext().getScardHandle(handle);
    }

    /**
     * This method is final, so every PC/SC handler reports SCARD_F_INTERNAL_ERROR as its default
     * code.
     */
    @Override
    public final int getDefaultErrorCode() {
        return PcscErrorCodes.SCARD_F_INTERNAL_ERROR.getValue();
    }
}
