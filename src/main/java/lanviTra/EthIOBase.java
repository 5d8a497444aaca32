/*
 * Shared part of LAN transports: the target address and port, the transport kind, and a 3000 ms
 * timeout that subclasses use for connecting and reading. remoteIPAddress stays null until a
 * subclass sets it, as TCP_IO.open does once connected.
 */
package lanviTra;

import commsInterface.CommsIOBase;
import commsInterface.CommsInterfaceType;

import java.net.InetAddress;

/**
 * The transport to one port of a module on the LAN.
 */
public abstract class EthIOBase extends CommsIOBase {
    protected static final int TIMEOUT_MS = 3000;
    public final int port;
    public InetAddress remoteIPAddress = null;
    private final String ipAddress;
    private final CommsInterfaceType commsType;

    protected EthIOBase(String ipAddress, int port, CommsInterfaceType commsType) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.commsType = commsType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public CommsInterfaceType getCommsType() {
        return commsType;
    }
}
