/*
 * Robolectric shadow of LocalServerSocket for host tests. The constructor looks up the listening
 * channel that ShadowLocalSocket.bind registered under the given descriptor. accept wraps each
 * accepted channel in a new LocalSocket whose shadow receives it.
 */
package host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

/**
 * The host's LocalServerSocket over a descriptor that a {@link ShadowLocalSocket} was bound to:
 * it accepts on that socket's Unix-domain channel.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel server;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        server = ShadowLocalSocket.boundChannel(fd);
        // A descriptor that bind did not hand out, or whose socket was already closed, has no
        // channel.
        if (server == null) throw new IOException("socket not bound");
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ShadowLocalSocket shadow = Shadow.extract(socket);
        // Blocks until a client connects.
        shadow.setChannel(server.accept());
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
