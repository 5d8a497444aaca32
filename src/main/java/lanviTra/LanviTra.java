/*
 * Interface of one module reached over the LAN, built from a decoded locate reply. The address and
 * port come from the LocateDataBlock for the given type, and the serial and product text come from
 * the IDNInfo. Its IO object is supplied from outside through setEth_IO. The two-argument matches
 * checks whether a fresh locate reply describes this same interface.
 */
package lanviTra;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;

/**
 * One LAN interface (REST, TCP or Telnet) of a module, made from its locate data.
 */
public class LanviTra extends CommsInterfaceBase {
    /**
     * volatile, like the scan time below, so that a write on one thread is seen by readers on
     * other threads.
     */
    public volatile boolean pendingResponseTimeout = false;
    private final LocateDataBlock locateDataBlock;
    private volatile long lastScannedTime_mS;

    public LanviTra(CommsInterfaceType commsInterfaceType, LocateDataBlock locateDataBlock, IDNInfo idnInfo, String appName) {
        // The port is looked up for this interface's type, so a block without that port gives a
        // null port number.
        super(commsInterfaceType, locateDataBlock.getIpAddr(), locateDataBlock.getPortStr(commsInterfaceType), appName);
        this.locateDataBlock = locateDataBlock;
        setCommsSerialNo(idnInfo.getSerialNo());
        // A null product name becomes "" through setProductStr.
        setProductStr(idnInfo.getProdString());
    }

    public void setEth_IO(EthIOBase ethIO) {
        io = ethIO;
    }

    public LocateDataBlock getLocateDataBlock() {
        return locateDataBlock;
    }

    public long getLastScannedTime_mS() {
        return lastScannedTime_mS;
    }

    public void setLastScannedTime_mS(long lastScannedTime_mS) {
        this.lastScannedTime_mS = lastScannedTime_mS;
    }

    public boolean isManualIndentify() {
        return locateDataBlock.isManualIdentify();
    }

    public boolean matches(LocateDataBlock other, CommsInterfaceType commsType) {
        // Requires the same type, the same IP and the reply's port for that type. A null port on
        // this interface throws NullPointerException.
        return getCommsInterfaceType() == commsType
                && getCommsInterfaceAddress().equals(other.getIpAddr())
                && getPortNumber().equals(other.getPortStr(commsType));
    }
}
