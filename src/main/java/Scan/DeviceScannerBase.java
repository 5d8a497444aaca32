/*
 * Shared base for device scanners: a subclass supplies doScan and the timeout, and adds or removes
 * interfaces in a thread-safe list that callers read through getDetectedDevicesList. startScan
 * logs and then runs doScan on the caller's thread. forceScan runs it only while scanRunning is
 * false, a flag this class never changes. The scan state and the sleep time are plain settable
 * values that nothing here acts on.
 */
package Scan;

import commsInterface.CommsInterfaceBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceScannerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceScannerBase.class);
    // Scan threads change it while a caller reads it
    protected final CopyOnWriteArrayList<CommsInterfaceBase> detectedDevicesList = new CopyOnWriteArrayList<>();
    protected final String appName;
    /**
     * volatile so that forceScan sees a change made on another thread. Nothing here sets it, so a
     * subclass has to keep it true while a scan runs, or forceScan may start another scan.
     */
    protected volatile boolean scanRunning = false;
    private final String scannerName;
    private volatile DeviceScanState scanState = DeviceScanState.NA;
    /**
     * Backs both the scanTime and the scanSleepTime accessors. getScanTime returns it as text,
     * e.g. 500 becomes "500".
     */
    private int scanSleepTime;

    protected DeviceScannerBase(String scannerName, String appName) {
        this.scannerName = scannerName;
        this.appName = appName;
    }

    public void startScan() {
        LOGGER.debug("{} starting for {}", scannerName, appName);
        doScan();
    }

    protected abstract void doScan();

    public abstract int getScanTimeout();

    /**
     * Does nothing while scanRunning is true, so a scan already in progress is not started again.
     */
    public void forceScan() {
        if (!scanRunning) startScan();
    }

    // The scanner already holds all it needs of the interface; scanners that must ask the device override this
    protected void getInterfaceInformation(CommsInterfaceBase commsInterface) {
    }

    public void shutdown() {
        setScanState(DeviceScanState.NA);
    }

    /**
     * Returns the live list, not a copy. Iterating it works on a snapshot, so scan threads may add
     * or remove entries meanwhile without a ConcurrentModificationException.
     */
    public List<CommsInterfaceBase> getDetectedDevicesList() {
        return detectedDevicesList;
    }

    protected void addToDeviceList(CommsInterfaceBase commsInterface) {
        // addIfAbsent compares with equals, which CommsInterfaceBase does not override. The same
        // object is therefore never added twice, but a second object for the same address is added
        // unless a subclass overrides equals.
        detectedDevicesList.addIfAbsent(commsInterface);
    }

    protected void removeFromDeviceList(CommsInterfaceBase commsInterface) {
        detectedDevicesList.remove(commsInterface);
    }

    public DeviceScanState getScanState() {
        return scanState;
    }

    public void setScanState(DeviceScanState scanState) {
        this.scanState = scanState;
    }

    public String getScanTime() {
        return String.valueOf(scanSleepTime);
    }

    public void setScanTime(int scanTime) {
        scanSleepTime = scanTime;
    }

    public int getScanSleepTime() {
        return scanSleepTime;
    }

    public void setScanSleepTime(int scanSleepTime) {
        this.scanSleepTime = scanSleepTime;
    }
}
