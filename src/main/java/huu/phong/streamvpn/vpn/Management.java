/*
 * Speaks OpenVPN's line-based management protocol over a filesystem Unix socket. openManagement
 * binds the socket and builds a server socket, then run, on its own thread, accepts one
 * connection, queues any file descriptors passed with the data, and feeds each complete line to
 * processCommand. processCommand dispatches ">TYPE:" notifications to handlers that call
 * StreamVPNService and answer through sendCommand. run needs openManagement to have succeeded
 * first, and sendCommand writes nothing until run has accepted the connection.
 */
package huu.phong.streamvpn.vpn;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedList;

public class Management implements Runnable {
    /**
     * Descriptors received as ancillary data, kept in arrival order; each PROTECTFD line or
     * PROTECTFD need-ok takes the oldest one.
     */
    public LinkedList<FileDescriptor> mFDList = new LinkedList<>();
    public LocalServerSocket mServerSocket;
    public StreamVPNService mOpenVPNService;
    public LocalSocket mLocalSocket;
    /**
     * The accepted connection: null before accept and after silentClose, which is why sendCommand
     * and silentClose check it.
     */
    public LocalSocket mSocket;
    public VPNStatus mStatus;

    public Management(StreamVPNService openVpnService) {
        this.mOpenVPNService = openVpnService;
        mStatus = VPNStatus.instance;
    }

    /**
     * Attaches the tun descriptor from the service to the needok reply as ancillary data, so
     * OpenVPN receives the descriptor along with the answer. It returns false if the service gives
     * no descriptor or if anything throws, and the caller then replies cancel.
     */
    private boolean openTun(String command) {
        ParcelFileDescriptor openTun = this.mOpenVPNService.openTun();
        if (openTun == null) {
            return false;
        }
        try {
            FileDescriptor[] fileDescriptors = new FileDescriptor[1];
            fileDescriptors[0] = openTun.getFileDescriptor();

            this.mSocket.setFileDescriptorsForSend(fileDescriptors);
            sendCommand(String.format("needok '%s' %s\n", command, "ok"));
            // Cleared so later writes don't carry the descriptor again.
            this.mSocket.setFileDescriptorsForSend(null);
            openTun.close();
            return true;
        } catch (Exception e) {
            mStatus.log("Could not send fd over socket");
            return false;
        }
    }

    private void processCommand(String command) {
        // The line is split at its first colon: ">STATE:<time>,CONNECTED,..." gives cmd "STATE"
        // and argument "<time>,CONNECTED,...".
        if (command.startsWith(">") && command.contains(":")) {
            String expectNextCommand;
            String[] split = command.split(":", 2);
            String cmd = split[0].substring(1);
            String argument = split[1];

            switch (cmd) {
                case "INFO":
                    expectNextCommand = "expect_command";
                    break;
                case "PROXY":
                    expectNextCommand = "proxy";
                    break;
                case "NEED-OK":
                    expectNextCommand = "need_ok";
                    break;
                case "STATE":
                    expectNextCommand = "state_change";
                    break;
                case "NOTIFY":
                    expectNextCommand = "notify";
                    break;
                case "FATAL":
                    expectNextCommand = "openvpn_died";
                    break;
                default:
                    expectNextCommand = "unsupported";
                    break;
            }

            switch (expectNextCommand) {
                case "unsupported":
                    mStatus.log("got unrecognized command" + command);
                    return;
                case "openvpn_died":
                    // A FATAL line only marks the state as DISCONNECTED; the sockets stay open.
                    mStatus.updateState("DISCONNECTED");
                    return;
                case "state_change":
                    processState(argument);
                    return;
                case "need_ok":
                    processNeedCommand(argument);
                    return;
                case "proxy":
                    processProxyCMD(argument);
                    return;
                case "notify":
                    processNotifyCommand(argument);
                    return;
                case "expect_command":
                    // An INFO line, sent when the connection starts, is answered by releasing the
                    // hold and enabling state notifications.
                    sendReleaseHold();
                    return;
            }
        } else if (command.startsWith("SUCCESS:")) {
            return;
        } else if (command.startsWith("PROTECTFD: ")) {
            FileDescriptor fd = mFDList.pollFirst();

            if (fd != null) {
                protectFileDescriptor(fd);
            }
        } else {
            mStatus.log("got unrecognized line from management: " + command);
        }
    }

    /**
     * Handles every complete line, whether it ends in "\n" or "\r\n", and returns the unfinished
     * tail for the next read. For "A\nB\r\nC" it processes A and B and returns "C".
     */
    private String processInput(String str) {
        while (str.contains("\n")) {
            String[] split = str.split("\\r?\\n", 2);
            processCommand(split[0]);
            if (split.length == 1) {
                str = "";
            } else {
                str = split[1];
            }
        }
        return str;
    }

    private void processNeedCommand(String command) {
        String optionsString;
        String replyMessage = "ok";
        char quote = '\'';
        int i = command.indexOf(quote);
        String request = command.substring(i + 1,
                command.indexOf(quote, i + 1));
        String[] split = command.split(":", 2);
        optionsString = split[1];
        int code = -1;
        // An unknown request leaves code at -1, so the default branch prints it and no reply is
        // sent.
        switch (request) {
            case "OPENTUN":
                code = 8;
                break;
            case "PERSIST_TUN_ACTION":
                code = 7;
                break;
            case "IFCONFIG6":
                code = 6;
                break;
            case "IFCONFIG":
                code = 5;
                break;
            case "ROUTE6":
                code = 4;
                break;
            case "ROUTE":
                code = 3;
                break;
            case "DNSDOMAIN":
                code = 2;
                break;
            case "DNSSERVER":
                code = 1;
                break;
            case "PROTECTFD":
                code = 0;
                break;
        }
        String[] fields;
        switch (code) {
            case 0:
                // With an empty queue pollFirst gives null, so the reflective call fails,
                // protectFileDescriptor returns false, and the reply is cancel.
                if (!protectFileDescriptor(mFDList.pollFirst())) {
                    replyMessage = "cancel";
                    break;
                }
                break;
            case 1:
                mOpenVPNService.addDNS(optionsString);
                break;
            case 2:
                mOpenVPNService.setDomain(optionsString);
                break;
            case 3:
                fields = optionsString.split(" ");
                // With five fields the fifth is passed on; with three or four the last argument is
                // null. With fewer the line is only logged, and the reply is still ok.
                if (fields.length == 5) {
                    mOpenVPNService.addRoute(
                            fields[0], fields[1], fields[2], fields[4]);
                } else if (fields.length >= 3) {
                    mOpenVPNService.addRoute(
                            fields[0], fields[1], fields[2], null);
                } else {
                    mStatus.log("unrecognized ROUTE cmd: " + command);
                    replyMessage = "ok";
                }
                break;
            case 4:
                fields = optionsString.split(" ");
                mOpenVPNService.addRoutev6(fields[0], fields[1]);
                break;
            case 5:
                fields = optionsString.split(" ");
                // IFCONFIG options are read as address, netmask, an integer MTU and a fourth
                // field, in that order.
                int mtu = Integer.parseInt(fields[2]);
                mOpenVPNService.setLocalIP(fields[0], fields[1], mtu, fields[3]);
                break;
            case 6:
                mOpenVPNService.setLocalIPv6(optionsString);
                break;
            case 7:
                // The service chooses the reply word for this request.
                replyMessage = mOpenVPNService.getTunReopenStatus();
                break;
            case 8:
                if (!openTun(request)) {
                    replyMessage = "cancel";
                    break;
                }
                // On success openTun has already sent the reply together with the descriptor, so
                // no second reply is sent.
                return;
            default:
                System.out.println("unknown need ok command " + command);
                return;
        }
        // Builds a reply such as "needok 'ROUTE' ok".
        sendCommand(String.format("needok '%s' %s\n", request, replyMessage));
    }

    private void processNotifyCommand(String command) {
        String[] args = command.split(",");
        // Only the server-pushed connection reset is reported; other notifications are ignored.
        if (args.length >= 2 && args[1].equals("server-pushed-connection-reset")) {
            System.out.println("connection to server lost");
        }
    }

    private void processProxyCMD(String command) {
        // Every proxy query is answered with no proxy.
        sendCommand("proxy NONE\n");
    }

    private void processState(String command) {
        // The second comma-separated field is the state name, so an argument with fewer than two
        // fields throws here.
        String state = command.split(",")[1];
        // On EXITING the sockets are closed before the state is published.
        if (state.equals("EXITING")) silentClose();
        mStatus.updateState(state);
        if (state.equals("CONNECTED")) {
            // The config file is deleted once the connection is up.
            boolean deleted = new File(Utils.getConfigPath(mOpenVPNService)).delete();
            System.out.println("delete config file is " + deleted);
        }
    }

    /**
     * Returns the service's protect result, or false if the raw number can't be read.
     */
    private boolean protectFileDescriptor(FileDescriptor fd) {
        boolean protect = false;
        try {
            // Read the raw descriptor number through the hidden getInt$ method
            int fdInt = (Integer) FileDescriptor.class.getDeclaredMethod("getInt$").invoke(fd);
            protect = mOpenVPNService.protect(fdInt);
            Utils.closeStream(fdInt);
        } catch (Exception e) {
            mStatus.log("Failed to retrieve fd from socket (" + fd + ")");
        }
        return protect;
    }

    private void sendReleaseHold() {
        sendCommand("hold release\n");
        // "state on" turns on the >STATE notifications that processState handles.
        sendCommand("state on\n");
    }

    private void silentClose() {
        // After the first call mSocket is null, so later calls do nothing. The server socket is
        // already closed in run, so an error from closing it is ignored.
        if (mSocket == null) return;

        try {
            this.mSocket.close();
        } catch (Exception e) {
        }
        try {
            this.mServerSocket.close();
        } catch (Exception e) {
        }
        try {
            this.mLocalSocket.close();
        } catch (Exception e) {
        }
        this.mSocket = null;
        this.mServerSocket = null;
        this.mLocalSocket = null;
    }

    public void networkChange(boolean same) {
        if (same) {
            // The samenetwork argument tells OpenVPN that the network didn't change.
            sendCommand("network-change samenetwork\n");
        } else {
            sendCommand("network-change\n");
        }
    }

    /**
     * Binds cacheDir/mgmtsocket, retrying up to 8 times 300 ms apart (about 2.4 s), then builds
     * the server socket on the bound descriptor. An IOException there is logged and returns false.
     */
    public boolean openManagement(Context context) {
        int attempts = 8;
        String sockPath = context.getCacheDir().getAbsolutePath() + "/mgmtsocket";
        this.mLocalSocket = new LocalSocket();

        while (attempts > 0 && !this.mLocalSocket.isBound()) {
            try {
                this.mLocalSocket.bind(new LocalSocketAddress(sockPath, LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (IOException e) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e2) {
                }
                attempts--;
            }
        }
        try {
            this.mServerSocket = new LocalServerSocket(this.mLocalSocket.getFileDescriptor());
            return true;
        } catch (IOException e) {
            mStatus.log(e.getMessage());
            return false;
        }
    }

    public void pause() {
        sendPauseCommand();
    }

    public void resume() {
        sendReleaseHold();
    }

    @Override
    public void run() {
        // Reads are at most 2048 bytes, and a line can span reads, so pendingInput carries the
        // unfinished part over.
        byte[] buffer = new byte[2048];
        String pendingInput = "";
        try {
            // Blocks until one client connects, then closes the server socket, so only this one
            // connection is ever served.
            this.mSocket = this.mServerSocket.accept();
            InputStream instream = this.mSocket.getInputStream();
            this.mServerSocket.close();

            while (true) {
                int numbytesread = instream.read(buffer);
                if (numbytesread == -1) {
                    // End of stream ends the thread without closing mSocket.
                    return;
                }

                FileDescriptor[] fds = null;
                try {
                    // Descriptors are queued before this chunk's text is processed, so PROTECTFD
                    // lines in the same chunk can find them.
                    fds = this.mSocket.getAncillaryFileDescriptors();
                } catch (IOException e) {
                    mStatus.log("Error reading fds from socket");
                }
                if (fds != null) {
                    Collections.addAll(this.mFDList, fds);
                }

                pendingInput = pendingInput + new String(buffer, 0, numbytesread, Charset.forName("UTF-8"));
                pendingInput = processInput(pendingInput);
            }
        } catch (IOException e) {
            mStatus.log(e.getMessage());
        }

    }

    /**
     * Does nothing when there is no connection, and any write error is swallowed.
     */
    public void sendCommand(String cmd) {
        try {
            if (this.mSocket != null && this.mSocket.getOutputStream() != null) {
                this.mSocket.getOutputStream().write(cmd.getBytes());
                this.mSocket.getOutputStream().flush();
            }
        } catch (Exception e) {

        }
    }

    public void sendPauseCommand() {
        // Used by pause; resume releases the hold with the same commands as the INFO reply.
        sendCommand("signal SIGUSR1\n");
    }

    public void stopVPN() {
        // Asks the OpenVPN process to exit.
        sendCommand("signal SIGINT\n");
    }


}
