/*
 * Stand-in for the host's ParcelFileDescriptor.dup(FileDescriptor) under Robolectric, whose own
 * dup copies a file's contents and so cannot duplicate a socket: a shadow that duplicates the
 * descriptor itself with the JDK's natives, as the platform does, and closes it on close. Not
 * rebuilt, it lets the library hand a client its socket descriptor (registered in
 * robolectric.properties; needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED).
 */
package ru.ralvitor.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private boolean mDuplicate;

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor orig) throws IOException {
        try {
            Method fdVal = Class.forName("sun.nio.ch.IOUtil").getMethod("fdVal", FileDescriptor.class);
            Method newFd = Class.forName("sun.nio.ch.IOUtil").getMethod("newFD", int.class);
            Method dup = Class.forName("sun.nio.ch.InheritedChannel").getDeclaredMethod("dup", int.class);
            dup.setAccessible(true);
            int fd = (int) dup.invoke(null, (int) fdVal.invoke(null, orig));
            ParcelFileDescriptor result = new ParcelFileDescriptor((FileDescriptor) newFd.invoke(null, fd));
            ((ShadowSocketParcelFileDescriptor) Shadow.extract(result)).mDuplicate = true;
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (mDuplicate) {
            // Closing a stream on the descriptor closes the descriptor itself.
            new FileInputStream(getFileDescriptor()).close();
        }
        super.close();
    }
}
