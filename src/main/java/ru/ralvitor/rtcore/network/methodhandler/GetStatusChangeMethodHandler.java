/*
 * Handles a PC/SC status-change request. It pairs each requested reader name with the caller's
 * last known state and passes that map, the request's timeout and this context's id to the
 * all-readers manager. The manager fills a second map with each reader's new state and ATR, which
 * are then copied into the result in request order. checkRequest rejects requests whose name and
 * state lists differ in length.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.proto.PcscResult;
import ru.ralvitor.rtcore.exception.pcsc.InvalidParameterException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.reader.state.ReaderState;
import ru.ralvitor.shared.utility.BytesToHexKt;
import ru.ralvitor.shared.utility.Logger;

class GetStatusChangeMethodHandler extends PcscMethodHandler<PcscCall.GetStatusChangeCall, PcscResult.GetStatusChangeResult> {
    GetStatusChangeMethodHandler(ByteString request, Api api) throws InvalidProtocolBufferException {
        super(PcscCall.GetStatusChangeCall.parseFrom(request), api);
    }

    @Override
    public PcscResult.GetStatusChangeResult doProcess() throws PcscException {
        // Names and states are paired by position, and the loop stops at the shorter list. A
        // repeated name keeps only its last state, so names [A, A] with states [1, 2] give {A=2}.
        Map<String, Integer> currentStates = new HashMap<>();
        Iterator<String> name = mRequest.getReaderNamesList().iterator();
        Iterator<Integer> state = mRequest.getCurrentStatesList().iterator();
        while (name.hasNext() && state.hasNext()) {
            currentStates.put(name.next(), state.next());
        }
        // The explicit level check skips the whole loop when verbose logging is off, not just the
        // building of each message.
        if (Logger.shallLog(Log.VERBOSE)) {
            for (String reader : currentStates.keySet()) {
                logv(() -> "_processGetStatusChange reader: " + reader +
                        String.format(", currentState: %x", currentStates.get(reader)));
            }
        }
        Map<String, ReaderState> newStates = new HashMap<>();
        PcscResult.GetStatusChangeResult.Builder result = PcscResult.GetStatusChangeResult.newBuilder();
        // The manager writes its answers into newStates instead of returning them, so this method
        // reads them back from that map afterwards.
        getParameters().getAllReadersManager().getStatusChange(
                currentStates, newStates, mRequest.getTimeout(), getContext().getId());
        // Output follows the request's name list, not the map. A repeated name therefore yields
        // one ATR and one state per occurrence, which keeps both repeated result lists
        // index-aligned with the request.
        for (String n : mRequest.getReaderNamesList()) {
            ReaderState s =  newStates.get(n);
            result.addAtrs(ByteString.copyFrom(s.atr));
            result.addReaderStates(s.state);
            logv(() -> "_processGetStatusChange reader: " + n +
                    String.format(", state: %x, ATR: ", s.state) + BytesToHexKt.asHex(s.atr));
        }
        return result.build();
    }

    @Override
    protected void checkRequest() throws InvalidParameterException {
        // Because both lists are compared here, names [A, B] with a single state fail with "wanted
        // 2, got 1".
        if (mRequest.getCurrentStatesCount() != mRequest.getReaderNamesCount()) {
            throw new InvalidParameterException("Invalid current states count: wanted " +
                    mRequest.getReaderNamesCount() + ", got " + mRequest.getCurrentStatesCount());
        }
    }

    @Override
    public PcscResult.GetStatusChangeResult buildFailedResult(int errorCode) {
        return PcscResult.GetStatusChangeResult.newBuilder().setResult(errorCode).build();
    }
}
