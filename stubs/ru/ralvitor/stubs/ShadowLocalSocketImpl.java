/*
 * Stand-in for the host's local sockets: Robolectric has no natives for android.net.LocalSocketImpl,
 * so this shadow backs LocalServerSocket and LocalSocket with the JDK's Unix-domain socket channels,
 * each abstract socket name mapped to a path under the temp folder. Not rebuilt, it lets the
 * library's socket server run unchanged under Robolectric (registered in robolectric.properties).
 * It needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED for the channels' file descriptors.
 */
package ru.ralvitor.stubs;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Each shadowed socket holds a server channel, set by bind, or a connected channel, set by connect
 * or by a server's accept writing into the accepted socket's shadow; streams and shutdowns go to
 * that channel, and getFileDescriptor reaches into the JDK channel by reflection.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private static final Path SOCKET_FOLDER =
            Path.of(System.getProperty("java.io.tmpdir"), "localsocket-" + ProcessHandle.current().pid());

    private ServerSocketChannel mServer;
    private SocketChannel mChannel;

    @Implementation
    protected void create(int sockType) {
        // The channel is made by bind or connect, once the address is known.
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        Path path = pathOf(address);
        Files.createDirectories(SOCKET_FOLDER);
        Files.deleteIfExists(path);
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path));
    }

    /**
     * Unlike the platform, which calls listen with the given backlog here, this stub ignores it;
     * the JDK bind above already listens with its default backlog.
     */
    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object acceptedImpl) throws IOException {
        ShadowLocalSocketImpl accepted = Shadow.extract(acceptedImpl);
        accepted.mChannel = mServer.accept();
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        mChannel = SocketChannel.open(UnixDomainSocketAddress.of(pathOf(address)));
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : mChannel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    mChannel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        mChannel.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        mChannel.shutdownOutput();
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        Channel channel = mServer != null ? mServer : mChannel;
        if (channel == null) {
            return null;
        }
        try {
            Method getFd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD");
            return (FileDescriptor) getFd.invoke(channel);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void close() throws IOException {
        if (mServer != null) {
            mServer.close();
        }
        if (mChannel != null) {
            mChannel.close();
        }
    }

    @Implementation
    protected void finalize() {
    }

    private static Path pathOf(LocalSocketAddress address) {
        return SOCKET_FOLDER.resolve(address.getName());
    }
}
