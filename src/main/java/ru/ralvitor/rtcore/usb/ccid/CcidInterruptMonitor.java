/*
 * Watches a CCID reader's interrupt endpoint and turns slot-change notifications into
 * card-inserted and card-removed callbacks. Construction starts the loop at once. Each cycle makes
 * a blocking receiveInterrupt call on the given scheduler, and each result is delivered on the
 * Android main thread to handleInterruptMessage, which fans out to the registered listeners. close
 * stops the loop and then closes the receiver.
 */
package ru.ralvitor.rtcore.usb.ccid;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.ralvitor.rtcore.exception.CcidException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.usb.ccid.message.InterruptReceiver;
import ru.ralvitor.shared.utility.Logger;

public class CcidInterruptMonitor implements AutoCloseable {
    private final InterruptReceiver mInterruptReceiver;
    /**
     * A copy-on-write set lets listeners be added while callbacks are iterating, and adding the
     * same listener twice keeps only one entry.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private final Disposable mInterruptMonitorDisposable;

    @AnyThread
    interface Listener {
        void onCardInserted();

        void onCardRemoved();
    }

    /**
     * repeatTimes limits how many times the receive call is repeated, and subscribeScheduler is
     * where the blocking receive runs.
     */
    static class RxParameters {
        final long repeatTimes;
        @NonNull
        final Scheduler subscribeScheduler;

        RxParameters(long repeatTimes, @NonNull Scheduler subscribeScheduler) {
            this.repeatTimes = repeatTimes;
            this.subscribeScheduler = Objects.requireNonNull(subscribeScheduler);
        }
    }

    CcidInterruptMonitor(@NonNull InterruptReceiver interruptReceiver, @NonNull RxParameters rxParameters) {
        mInterruptReceiver = Objects.requireNonNull(interruptReceiver);

        // retry() resubscribes after any receive error, with no limit. Exceptions thrown by
        // handleInterruptMessage arise after observeOn, so they are not retried. RxJava hands them
        // to the error consumer, which logs them, and the subscription then ends.
        mInterruptMonitorDisposable = Observable.fromCallable(mInterruptReceiver::receiveInterrupt)
                .subscribeOn(rxParameters.subscribeScheduler)
                .repeat(rxParameters.repeatTimes).retry()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::handleInterruptMessage,
                        error -> Logger.w(getClass().getName(), error,
                                () -> "Interrupt receive error")
                );
    }

    private void handleInterruptMessage(InterruptReceiver.ReceiveResult result) throws CcidException {
        final InterruptReceiver.Message message = result.getMessage();
        switch (message.getType()) {
            case RDR_to_PC_NotifySlotChange:
                // Only slot 0 is read. If its state bit is unchanged, nothing is sent; otherwise
                // the presence bit chooses insert or remove for every listener.
                if (message.isSlot0StateChanged()) {
                    for (Listener listener : mListeners) {
                        if (message.isSlot0Present()) {
                            listener.onCardInserted();
                        } else {
                            listener.onCardRemoved();
                        }
                    }
                }
                break;
            case RDR_to_PC_HardwareError:
                throw new CcidException("Ccid hardware error");
            default:
                throw new IllegalArgumentException("Unexpected message: " + message.getType());
        }
    }

    public void addListener(@NonNull Listener listener) {
        mListeners.add(Objects.requireNonNull(listener));
    }

    @Override
    public void close() throws PcscException {
        // Disposing first stops new receive cycles and deliveries before the receiver is closed.
        mInterruptMonitorDisposable.dispose();
        mInterruptReceiver.close();
    }
}
