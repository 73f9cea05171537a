package host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's local sockets: a filesystem-namespace LocalSocket backed by a Unix-domain socket
 * channel of the JDK. Descriptors cannot travel over it: those set for sending are dropped and
 * none are received.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static final Map<FileDescriptor, ServerSocketChannel> BOUND = new ConcurrentHashMap<>();

    private ServerSocketChannel server;
    private Path shortPath;
    private FileDescriptor fd;
    private SocketChannel channel;
    private InputStream in;
    private OutputStream out;

    /** The listening channel behind a descriptor that bind handed out, or null. */
    static ServerSocketChannel boundChannel(FileDescriptor fd) {
        return fd == null ? null : BOUND.get(fd);
    }

    /** Makes this socket the accepted end of a connection. */
    void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        Path path = Path.of(address.getName());
        // A socket file left by an earlier run would make the bind fail.
        Files.deleteIfExists(path);
        Path socketPath = path;
        // Robolectric's data directories can make a socket path too long: sun_path's 108 bytes keep
        // one for the terminator, so 107 bytes or more are refused. The socket then lives in a
        // short temporary directory and the given path links to it.
        if (path.toString().getBytes().length >= 107) {
            socketPath = Files.createTempDirectory("socket").resolve(path.getFileName());
            Files.createSymbolicLink(path, socketPath);
            shortPath = socketPath;
        }
        ServerSocketChannel listening = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            listening.bind(UnixDomainSocketAddress.of(socketPath));
        } catch (IOException e) {
            listening.close();
            throw e;
        }
        server = listening;
        fd = new FileDescriptor();
        BOUND.put(fd, server);
    }

    @Implementation
    protected boolean isBound() {
        return server != null;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
        if (in == null) {
            // Reads go straight to the channel, so a blocked read does not hold up writes from
            // another thread.
            in = new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
                }
            };
        }
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
        if (out == null) {
            out = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                    while (buffer.hasRemaining()) channel.write(buffer);
                }
            };
        }
        return out;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() throws IOException {
        return null;
    }

    @Implementation
    protected void close() throws IOException {
        if (fd != null) BOUND.remove(fd);
        if (channel != null) channel.close();
        if (server != null) server.close();
        if (shortPath != null) {
            Files.deleteIfExists(shortPath);
            Files.deleteIfExists(shortPath.getParent());
        }
    }
}
