/*
 * Describes one way to reach a module, keyed by type, address and port, and passes every open,
 * close, command and stream call on to the CommsIOBase object in io. A subclass must set io before
 * any of those calls. Interfaces are compared with matches, which by default compares getUniqueId
 * text; listNeDiff uses it to find entries in one list that have no counterpart in another. The
 * lock flag and the public isValid and isInUse flags are kept for callers; the IO forwarding never
 * consults them.
 */
package commsInterface;

import commandBase.CmdStruct;

import lanviTra.FixtureIdnInfo;

import java.util.List;
import java.util.Objects;

/**
 * One interface (transport and address) of a module; hands each IO call to its IO object.
 */
public abstract class CommsInterfaceBase implements IFCommsIO {
    public boolean isValid = true;
    public boolean isInUse = false;
    protected final String appName;
    protected CommsIOBase io;
    private final CommsInterfaceType commsInterfaceType;
    private final String commsInterfaceAddress;
    private final String portNumber;
    /**
     * canStream starts false; JalneLin sets it to true in its constructor.
     */
    private final Features myFeatures = new Features();
    private String commsSerialNo;
    /**
     * Never null: it starts empty, and setProductStr turns null into "".
     */
    private String productStr = "";
    private boolean interfaceLocked = false;
    private FixtureIdnInfo fixtureIdnInfo;

    public static class Features {
        public boolean canStream = false;
    }

    protected CommsInterfaceBase(CommsInterfaceType commsInterfaceType, String commsInterfaceAddress, String portNumber, String appName) {
        this.commsInterfaceType = commsInterfaceType;
        this.commsInterfaceAddress = commsInterfaceAddress;
        this.portNumber = portNumber;
        this.appName = appName;
    }

    /**
     * @return the items of a that match none in b
     */
    public static <T extends CommsInterfaceBase> List<T> listNeDiff(List<T> a, List<T> b) {
        // Checks each item of a against all of b, so the cost grows as a.size() times b.size().
        // The result is unmodifiable. For example, a = [USB:X:, TCP:A:9760] and b = [TCP:A:9760]
        // gives [USB:X:].
        return a.stream().filter(item -> b.stream().noneMatch(item::matches)).toList();
    }

    public boolean matches(CommsInterfaceBase other) {
        // Two interfaces match when type text, address and port all agree. A null address or port
        // appears as "null" in the id, so two such interfaces still match.
        return getUniqueId().equals(other.getUniqueId());
    }

    public String getUniqueId() {
        // Joins the parts with colons. For example, ETHTCP at address A with port 9760 gives
        // "TCP:A:9760", and a USB interface with its empty port gives "USB:serial:".
        return commsInterfaceType.getText() + ":" + commsInterfaceAddress + ":" + portNumber;
    }

    public CommsInterfaceType getCommsInterfaceType() {
        return commsInterfaceType;
    }

    public String getCommsInterfaceAddress() {
        return commsInterfaceAddress;
    }

    public String getPortNumber() {
        return portNumber;
    }

    public Features getMyFeatures() {
        return myFeatures;
    }

    public String getCommsSerialNo() {
        return commsSerialNo;
    }

    public void setCommsSerialNo(String commsSerialNo) {
        this.commsSerialNo = commsSerialNo;
    }

    public String getProductStr() {
        return productStr;
    }

    public void setProductStr(String productStr) {
        this.productStr = Objects.requireNonNullElse(productStr, "");
    }

    public FixtureIdnInfo getFixtureIdnInfo() {
        return fixtureIdnInfo;
    }

    public void setFixtureIdnInfo(FixtureIdnInfo fixtureIdnInfo) {
        this.fixtureIdnInfo = fixtureIdnInfo;
    }

    public boolean isInterfaceLocked() {
        return interfaceLocked;
    }

    @Override
    public void lockDevice() {
        interfaceLocked = true;
    }

    @Override
    public void unlockDevice() {
        interfaceLocked = false;
    }

    @Override
    public void forceLockFlag(boolean value) {
        interfaceLocked = value;
    }

    /**
     * Each IO method from here on forwards to io, so it throws NullPointerException until a
     * subclass sets io, as JalneLin.createIO and LanviTra.setEth_IO do.
     */
    @Override
    public boolean isOpen() {
        return io.isOpen();
    }

    @Override
    public boolean open() {
        return io.open();
    }

    @Override
    public boolean close() {
        return io.close();
    }

    @Override
    public byte[] readStream() {
        return io.readStream();
    }

    @Override
    public void holdOpen() {
        io.holdOpen();
    }

    @Override
    public void forceClose() {
        io.forceClose();
    }

    @Override
    public void setForceCloseFlag() {
        io.setForceCloseFlag();
    }

    @Override
    public void executeCommand(CmdStruct cmd) {
        io.executeCommand(cmd);
    }

    @Override
    public void sendSyncAck() {
        io.sendSyncAck();
    }
}
