/*
 * Listens on a per-process local socket, starts a NetworkClient for each accepted connection and
 * turns client connect and disconnect events into listener callbacks. The constructor binds the
 * socket and starts two pool threads, one accepting connections and one running the Notificator,
 * which delivers notifications one at a time. Clients are kept in a synchronized set from
 * acceptance until their disconnect callback removes them, and onLastClientDisconnected fires when
 * that removal empties the set. close stops both threads and asks every remaining client to shut
 * down.
 */
package ru.ralvitor.rtcore.network;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;

import ru.ralvitor.rtcore.network.api.Parameters;
import ru.ralvitor.rtcore.utils.ContextCloseable;
import ru.ralvitor.shared.utility.Logger;

public class NetworkServer implements NetworkClient.Listener, ContextCloseable {
    private static final String SOCKET_ADDRESS;

    static {
        // Including the process id gives each process its own socket name.
        SOCKET_ADDRESS = "ru.ralvitor.rtcore.socket." + android.os.Process.myPid();
    }

    private final LocalServerSocket mServer;
    private final Parameters mParameters;
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private final Notificator mNotificator = new Notificator();
    private final Set<NetworkClient> mNetworkClients =
            Collections.synchronizedSet(new HashSet<>());
    /**
     * Cached pool hosting the accept loop and the notification loop; shutdownNow in close
     * interrupts both.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public NetworkServer(Parameters parameters) {
        mParameters = Objects.requireNonNull(parameters);
        try {
            mServer = new LocalServerSocket(SOCKET_ADDRESS);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mExecutor.submit(mNotificator::sendNotifications);
        mExecutor.submit(this::acceptConnections);
    }

    public void addListener(Listener listener) {
        mListeners.add(Objects.requireNonNull(listener));
    }

    /**
     * Connects a fresh client socket to this server and returns a duplicate of its descriptor;
     * try-with-resources closes the original, leaving the duplicate, owned by the caller, as the
     * open end. The accept loop picks up the other end as a new NetworkClient.
     */
    public ParcelFileDescriptor makeNewConnectedSocketFd() throws IOException {
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(mServer.getLocalSocketAddress());
            return ParcelFileDescriptor.dup(socket.getFileDescriptor());
        }
    }

    @Override
    public void close(@NonNull Context context) {
        try {
            mExecutor.shutdownNow();

            // Shutting down the listening descriptor ends a pending accept with an IOException,
            // after which the loop sees the interrupt set by shutdownNow and exits.
            Os.shutdown(mServer.getFileDescriptor(), OsConstants.SHUT_RDWR);
            mServer.close();

            // A copy, because clients remove themselves from the set as they disconnect.
            for (NetworkClient networkClient : new ArrayList<>(mNetworkClients)) {
                networkClient.shutdown();
            }
        } catch (IOException | ErrnoException e) {
            Logger.w(getClass().getName(), e::getMessage);
        }
    }

    @WorkerThread
    private void acceptConnections() {
        Thread.currentThread().setName(getClass().getName() + " " + Thread.currentThread().getName());
        while (!Thread.currentThread().isInterrupted()) {
            try {
                LocalSocket socket = mServer.accept();
                Logger.v(getClass().getName(), () -> "new client accepted, socket: " + socket);
                NetworkClient networkClient = new NetworkClient(socket, mParameters);
                networkClient.addListener(this);

                // Added before start so the client is already in the set when its disconnect
                // callback tries to remove it.
                mNetworkClients.add(networkClient);

                networkClient.start();
            } catch (IOException e) {
                // Accept and client setup errors are logged and the loop keeps accepting until
                // interrupted.
                Logger.i(getClass().getName(), e::getMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @WorkerThread
    @Override
    public void onClientConnected(NetworkClient client) {
        // A Collections.synchronizedSet is its own lock, so this also waits for adds and removals;
        // holding it during the hand-off keeps connect notifications ordered against the
        // last-disconnect notification. The put blocks until the Notificator thread takes the
        // task.
        synchronized (mNetworkClients) {
            mNotificator.putNotification(() -> {
                Logger.v(getClass().getName(),
                        () -> "client connected, socket: " + client.getSocket().socket);
                for (Listener listener : mListeners)
                    listener.onClientConnected();
            });
        }
    }

    @WorkerThread
    @Override
    public void onClientDisconnected(NetworkClient client) {
        Logger.v(getClass().getName(),
                () -> "client disconnected, socket: " + client.getSocket().socket);
        synchronized (mNetworkClients) {
            // True only when this call actually removed the client and left the set empty: with
            // two clients the first disconnect gives false, the second true, and a repeated
            // callback for the same client gives false.
            boolean isLastClientDisconnected =
                    mNetworkClients.remove(client) && mNetworkClients.isEmpty();

            if (isLastClientDisconnected) {
                mNotificator.putNotification(() -> {
                    Logger.v(getClass().getName(), () -> "it was last client, socket: "
                            + client.getSocket().socket);
                    for (Listener listener : mListeners)
                        listener.onLastClientDisconnected();
                });
            }
        }
    }

    @WorkerThread
    public interface Listener {
        void onClientConnected();

        void onLastClientDisconnected();
    }

    /**
     * Allows sequential notifications for listeners.
     * Last sent notification is always last received notification.
     */
    private static class Notificator {
        /**
         * No capacity: each put waits until sendNotifications takes it, and one thread runs them
         * in the order taken.
         */
        private final BlockingQueue<Notification> mNotifications = new SynchronousQueue<>();

        @WorkerThread
        void sendNotifications() {
            Thread.currentThread().setName(getClass().getName() + ' ' + Thread.currentThread().getName());
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Notification notification = mNotifications.take();
                    notification.send();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the loop condition ends the thread.
                    Thread.currentThread().interrupt();
                }
            }
        }

        void putNotification(Notification notification) {
            try {
                mNotifications.put(notification);
            } catch (InterruptedException e) {
                // The notification is dropped and the flag restored for the caller.
                Thread.currentThread().interrupt();
            }
        }

        @FunctionalInterface
        interface Notification {
            void send();
        }
    }
}
