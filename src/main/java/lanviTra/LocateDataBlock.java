/*
 * Collects what a locate reply says about one module: its IP address, its host name and, for each
 * interface type, its port as text. The REST, TCP and Telnet getters and setters are shortcuts
 * over the same per-type map, so setTcpPortStr("9760") and getPortStr(ETHTCP) refer to one entry.
 * UDPPacketDecoder sets packetError when a reply lacks a serial or lacks every port.
 */
package lanviTra;

import commsInterface.CommsInterfaceType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Where a module on the LAN is and which ports it serves.
 */
public class LocateDataBlock {
    public long prevTimeToLocate = 0;
    public boolean packetError = false;
    /**
     * The EnumMap holds at most one port per type. Setting a port again replaces it, and a type
     * never set gives null.
     */
    private final Map<CommsInterfaceType, String> ports = new EnumMap<>(CommsInterfaceType.class);
    private String ipAddr;
    private String hostName;
    private boolean manualIdentify = false;

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean isManualIdentify() {
        return manualIdentify;
    }

    public void setManualIdentify(boolean manualIdentify) {
        this.manualIdentify = manualIdentify;
    }

    public String getPortStr(CommsInterfaceType commsType) {
        return ports.get(commsType);
    }

    public void setPort(CommsInterfaceType commsType, int port) {
        // Stored as text like the decoded ports, e.g. 9760 becomes "9760", because LanviTra
        // compares ports as strings.
        ports.put(commsType, String.valueOf(port));
    }

    public String getRestPortStr() {
        return ports.get(CommsInterfaceType.ETHREST);
    }

    public void setRestPortStr(String port) {
        ports.put(CommsInterfaceType.ETHREST, port);
    }

    /**
     * True once any value is set for REST, even an empty one; the TCP and Telnet checks below
     * behave the same way.
     */
    public boolean hasRestPort() {
        return ports.containsKey(CommsInterfaceType.ETHREST);
    }

    public String getTcpPortStr() {
        return ports.get(CommsInterfaceType.ETHTCP);
    }

    public void setTcpPortStr(String port) {
        ports.put(CommsInterfaceType.ETHTCP, port);
    }

    public boolean hasTCPPort() {
        return ports.containsKey(CommsInterfaceType.ETHTCP);
    }

    public String getTelnetPortStr() {
        return ports.get(CommsInterfaceType.ETHTELNET);
    }

    public void setTelnetPortStr(String port) {
        ports.put(CommsInterfaceType.ETHTELNET, port);
    }

    public boolean hasTelnetPort() {
        return ports.containsKey(CommsInterfaceType.ETHTELNET);
    }
}
