/*
 * DeviceRef wraps a DeviceBase and one chosen "current" comms interface, and passes the IFCommsIO
 * calls on to that interface. A fair one-permit semaphore keeps commands, open, holdOpen, lock and
 * unlock from running at the same time as the background scan. The scan thread (run) wakes about
 * every 300 ms. When no interface is open and the permit is free, it probes the next interface
 * whose type is flagged in the scan map with "*Serial?". It removes an interface whose probe
 * reports a comms error and announces the removal through the change handler and the optional
 * queue. enquire sends "*idn?" under the same permit and merges the parsed reply into the device
 * details.
 */
package device;

import Quarch.QChangeHandler;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;
import commsInterface.IFCommsIO;

import lanviTra.IDNInfo;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceRef implements IFCommsIO, Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceRef.class);
    /**
     * Order used by getHighestAvailableInterfaceType, where an earlier entry wins; VIRTUAL is not
     * listed, so a device with only virtual interfaces yields null there.
     */
    private static final List<CommsInterfaceType> DEFAULT_COMMS_PRIORITY = Arrays.asList(CommsInterfaceType.USB,
            CommsInterfaceType.ETHTCP,
            CommsInterfaceType.ETHREST,
            CommsInterfaceType.ETHTELNET,
            CommsInterfaceType.SERIAL,
            CommsInterfaceType.CONTROLLER);
    /**
     * Per-type flag that tells the scan thread whether to probe interfaces of that type. basicInit
     * gives every enum value a false entry, so lookups by a non-null type never unbox null. All
     * access is synchronized on the map itself.
     */
    private final Map<CommsInterfaceType, Boolean> deviceInterfaceScanMap = new HashMap<>();
    /**
     * A Thread can be started only once, so startDeviceInterfaceScan replaces this one after it
     * has terminated.
     */
    private Thread thread = new Thread(this);
    /**
     * Fair single permit held around each command, open, holdOpen, lock and unlock, and around
     * each scan pass. The scan uses tryAcquire, so it skips a pass rather than waiting for a
     * caller.
     */
    private final Semaphore deviceAccessLock = new Semaphore(1, true);
    private CommsInterfaceBase currentCommsInterfaceBase = null;
    /**
     * Flag that indicates if current comms interface type should be locked, so no interface scan should perform any switch over.
     */
    private boolean lockCommsInterfaceType = false;
    private DeviceBase deviceBase;
    /**
     * Volatile because it may be written and read by different threads.
     */
    private volatile boolean isCommsConflict = false;
    /**
     * Optional queue that also receives the device change events fired through the change handler.
     */
    private ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue;
    private QChangeHandler<DeviceChangeEventData> changeHandler;
    private boolean isStreaming = false;
    /**
     * Cached product string, used when the current interface has none; kept in sync by
     * getProductStr.
     */
    private String productStr = "";
    /**
     * Volatile stop flag read by the scan loop and delayMsTestTerminate. It is set by
     * stopDeviceInterfaceScan and shutDown and cleared by run on exit.
     */
    private volatile boolean terminate = false;

    /**
     * Constructor for just a Device Ref, assuming only comms details known, and no device specific details
     */
    public DeviceRef(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue,
                     QChangeHandler<DeviceChangeEventData> changeHandler,
                     CommsInterfaceBase commsInterface) {
        basicInit(deviceChangeQueue, changeHandler, commsInterface);
    }

    /**
     * deviceBase is assigned after basicInit, so when commsInterface is non-null the DeviceBase
     * that createDevice built is replaced by device, while the current interface stays
     * commsInterface.
     */
    public DeviceRef(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue, QChangeHandler<DeviceChangeEventData> changeHandler, CommsInterfaceBase commsInterface, DeviceBase device) {
        basicInit(deviceChangeQueue, changeHandler, commsInterface);
        deviceBase = device;
    }

    /**
     * With a null commsInterface, deviceBase stays null until createDevice or the other
     * constructor sets it, and most methods dereference it.
     */
    private void basicInit(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue, QChangeHandler<DeviceChangeEventData> changeHandler, CommsInterfaceBase commsInterface) {
        for (CommsInterfaceType cit :
                CommsInterfaceType.values()) {
            deviceInterfaceScanMap.put(cit, false);
        }
        this.deviceChangeQueue = deviceChangeQueue;
        this.changeHandler = changeHandler;

        // If a comms interface was provided, create generic Device
        if (commsInterface != null) createDevice(commsInterface);

    }

    /**
     * Needs deviceBase set, since the thread name reads its serial number. After a stop, join
     * waits until run has left its loop and cleared terminate; the finished thread is then
     * replaced. Calling this while a scan is still running makes Thread.start throw
     * IllegalThreadStateException.
     */
    public void startDeviceInterfaceScan() {
        // Wait for a stopped monitor to end; a thread starts only once, so the next monitor gets a new one
        if (terminate) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                LOGGER.error("Interrupted while waiting for the device scan to stop", e);
            }
        }
        if (thread.getState() == Thread.State.TERMINATED) thread = new Thread(this);
        thread.setName("Device Scan " + deviceBase.getCommsSerialNo());
        thread.start();
    }

    /**
     * Only raises the flag; the loop notices it within about 10 ms of sleeping, or after the
     * current probe finishes.
     */
    public void stopDeviceInterfaceScan() {
        terminate = true;
    }

    /**
     * cit must not be null: HashMap returns null for an absent key, and unboxing that throws.
     */
    public boolean getDeviceInterfaceScanFlag(CommsInterfaceType cit) {
        boolean retVal;
        synchronized (deviceInterfaceScanMap) {
            retVal = deviceInterfaceScanMap.get(cit);
        }
        return retVal;
    }

    public void setDeviceInterfaceScanFlag(CommsInterfaceType cit, boolean value) {
        // VIRTUAL is ignored, so its flag stays false and the scan never probes virtual
        // interfaces.
        if (cit == CommsInterfaceType.VIRTUAL) {
            return;
        }
        synchronized (deviceInterfaceScanMap) {
            deviceInterfaceScanMap.put(cit,value);
        }
    }

    public EnumSet<CommsInterfaceType> getCommsInterfaceTypes() {
        // Several interfaces of the same type collapse to one entry in the set.
        EnumSet<CommsInterfaceType> retVal = EnumSet.noneOf(CommsInterfaceType.class);

        for (CommsInterfaceBase ci :
                deviceBase.getCommsInterfaces()) {
            retVal.add(ci.getCommsInterfaceType());
        }
        return retVal;
    }

    /**
     * The first interface of the requested type becomes current. When none matches, it returns
     * false and leaves the current interface unchanged.
     */
    public boolean setCurrentCommsInterface(CommsInterfaceType commsInterfaceType) {
        boolean retVal = false;
        for (CommsInterfaceBase ci :
                deviceBase.getCommsInterfaces()) {
            if (ci.getCommsInterfaceType() == commsInterfaceType) {
                currentCommsInterfaceBase = ci;
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    public CommsInterfaceType getCurrentCommsInterfaceType() {
        if (currentCommsInterfaceBase == null) return null;
        return currentCommsInterfaceBase.getCommsInterfaceType();
    }

    public String getCurrentCommsInterfaceAddress() {
        if (currentCommsInterfaceBase == null) return null;
        return currentCommsInterfaceBase.getCommsInterfaceAddress();
    }

    /**
     * This device will only have basic comms interface info.
     *
     * @param commsInterface the interface the device is created from, also made the current one
     */
    public void createDevice(CommsInterfaceBase commsInterface) {
        deviceBase = new DeviceBase(commsInterface);
        currentCommsInterfaceBase = commsInterface;
    }

    /**
     * Returns this on success so calls can be chained. On rejection it returns null and sets the
     * conflict flag, which a later success does not clear.
     */
    public DeviceRef addCommsInterface(CommsInterfaceBase commsInterface) {
        boolean result;
        synchronized (deviceBase) {
            result = deviceBase.addCommsInterface(commsInterface);
        }
        if (!result) {
            setIsCommsConflict(true);
            return null;
        } else return this;
    }

    /**
     * The outer loop runs in priority order and the inner loop looks for that type, so the first
     * match wins. Example: with interfaces [SERIAL, ETHTCP], USB finds nothing and ETHTCP matches,
     * so ETHTCP is returned although SERIAL comes first in the list.
     */
    public CommsInterfaceType getHighestAvailableInterfaceType() {
        CommsInterfaceBase retVal = null;
        for (CommsInterfaceType cit :
                DEFAULT_COMMS_PRIORITY) {
            // Check this is not already met
            if (retVal != null) break;
            // Scan for the matching interface based on the instance
            for (CommsInterfaceBase ci :
                    deviceBase.getCommsInterfaces()) {
                if (ci.getCommsInterfaceType() == cit) {
                    retVal = ci;
                    break;
                }
            }
        }

        if (retVal != null) return retVal.getCommsInterfaceType();
        return null;
    }

    public void setIsCommsConflict(boolean value) {
        isCommsConflict = value;
    }

    public boolean isCommsConflict() {
        return isCommsConflict;
    }

    /**
     * Syncs in both directions. If the current interface's string is empty, the cached value is
     * pushed down to it; otherwise the cache adopts the interface's value. Example: cache "" and
     * interface "X" make the cache "X".
     */
    public String getProductStr() {
        if (currentCommsInterfaceBase == null) {
            return productStr;
        }
        if (currentCommsInterfaceBase.getProductStr().isEmpty()) {
            currentCommsInterfaceBase.setProductStr(productStr);
        } else {
            productStr = currentCommsInterfaceBase.getProductStr();
        }
        return productStr;
    }

    /**
     * Writes only to the current interface, not to the cache; the next getProductStr call copies
     * the value into the cache.
     */
    public void setProductStr(String productStr) {
        currentCommsInterfaceBase.setProductStr(productStr);
    }

    public String getUserSerialNumber() {
        return deviceBase.getUserSerialNumber();
    }

    public String getPort() {
        return currentCommsInterfaceBase.getPortNumber();
    }

    /**
     * Overwrites the "Name" detail that getIdnName reads back.
     */
    public void forceIdnName(String forcedIdnName) {
        deviceBase.details.put("Name", forcedIdnName);
    }

    public String getIdnName() {
        return deviceBase.details.get("Name");
    }

    public String getEnclosureNumber() {
        return deviceBase.details.get("Enclosure#");
    }

    public boolean getCanStream() {
        return currentCommsInterfaceBase.getMyFeatures().canStream;
    }

    public String getHostName() {
        // A missing entry gives "" rather than null, and a present one is trimmed.
        String hostName = deviceBase.details.get("HostName");
        if (hostName != null) {
            return hostName.trim();
        } else return "";
    }

    public String getUniqueID() {
        return currentCommsInterfaceBase.getUniqueId();
    }

    public String getCommsSerialNumber() {
        return deviceBase.getCommsSerialNo();
    }

    /**
     * Returns the details map object itself, so changes made through it alter the device's
     * details.
     */
    public Map<String, String> getDetailsAsMap() {
        return deviceBase.details;
    }

    /**
     * Returns null, not an empty array, when there are no details. Each entry is "key: value", in
     * the map's iteration order.
     */
    public String[] getDetails() {
        int size = deviceBase.details.size();
        String[] retVal = null;

        if (size > 0) {
            retVal = new String[size];
            int i = 0;
            for (String key :
                    deviceBase.details.keySet()) {
                retVal[i++] = key + ": " + deviceBase.details.get(key);
            }
        }
        return retVal;
    }

    /**
     * Like getDetails, returns null when there are no conflicts.
     */
    public String[] getConflicts() {
        int size = deviceBase.detailsConflicts.size();
        String[] retVal = null;

        if (size > 0) {
            retVal = new String[size];

            int i = 0;
            for (String s :
                    deviceBase.detailsConflicts) {
                retVal[i++] = s;
            }
        }
        return retVal;
    }

    public boolean isLockCommsInterfaceType() {
        return lockCommsInterfaceType;
    }

    public void setLockCommsInterfaceType(boolean lockCommsInterfaceType) {
        this.lockCommsInterfaceType = lockCommsInterfaceType;
    }

    /**
     * Succeeds only when the reply has no comms error and at least three lines, which are then
     * parsed and merged into details and conflicts. forceClose runs whatever the outcome. The
     * debug line needs a current interface.
     */
    public synchronized boolean enquire() {
        boolean retVal = false;
        CmdStruct cmd = new CmdStruct("*idn?");

        long timer = System.currentTimeMillis();
        executeCommand(cmd);

        // Testing to measure time response.
        LOGGER.debug("DeviceRef->enquire() time " + currentCommsInterfaceBase.getCommsSerialNo() + " " + getCurrentCommsInterfaceType().getText() + " " + (System.currentTimeMillis() - timer) + "ms (" + System.currentTimeMillis() + ")");

        if (!cmd.isCommsError() && cmd.getResponseLines().size() > 2) {
            IDNInfo iDNInfo = new IDNInfo(cmd.getResponseLines());
            iDNInfo.mergeIdnInfo(deviceBase.details, deviceBase.detailsConflicts);
            retVal = true;
        }
        forceClose();
        return retVal;
    }

    /**
     * True while any holder has the permit, whether a caller's command or a scan pass.
     */
    public boolean isDeviceAccessLock() {
        return deviceAccessLock.availablePermits() == 0;
    }

    public void shutDown() {
        terminate = true;
    }

    /**
     * Sleeps in 10 ms steps until the period has passed or terminate is set, and returns
     * terminate. For 300 ms that is about 30 sleeps. An interrupt is logged and the wait carries
     * on.
     */
    private boolean delayMsTestTerminate(int period) {
        long endTime = System.currentTimeMillis() + period;

        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                LOGGER.error("Interrupted while delayMsTestTerminate", e);
            }
        } while (!terminate && !(endTime < System.currentTimeMillis()));

        return terminate;
    }

    @Override
    public void run() {
        // Index carried across passes, so each pass probes at most one interface, round-robin.
        int interfaceIdx = 0;
        CommsInterfaceBase interfaceToScan = null;
        // A single command object is reused and cleared before each probe.
        CmdStruct testCmd = new CmdStruct("*Serial?");

        while (!terminate) {

            // continue goes back to the loop head, which checks terminate again.
            if (delayMsTestTerminate(300)) continue;

            // Scan only if no comms are currently open and the device access lock can be acquired.
            if (deviceBase.getOpenInterface() != null
                    || !deviceAccessLock.tryAcquire()) {
                continue;
            }
            try {
                // A null result is treated as the end of the list. Example: with two interfaces,
                // indices 0 and 1 are probed, index 2 gives null, and the index resets to 0 for
                // the next pass.
                interfaceToScan = deviceBase.getInterface(interfaceIdx++);

                if (interfaceToScan == null) {
                    interfaceIdx = 0;
                } else {

                    boolean scanrequired;
                    synchronized (deviceInterfaceScanMap) {
                        scanrequired = deviceInterfaceScanMap.get(interfaceToScan.getCommsInterfaceType());
                    }

                    if (scanrequired) {

                        testCmd.clearResponseFields();
                        // Called on the interface directly because this thread already holds the
                        // permit; the semaphore is not reentrant, so going through
                        // this.executeCommand would block forever.
                        interfaceToScan.executeCommand(testCmd);

                        // A failed probe closes the interface and removes it from the device,
                        // which also fires the removal event.
                        if (testCmd.isCommsError()) {
                            interfaceToScan.close();
                            testCmd.clearResponseFields();
                            removeCommsInterface(interfaceToScan);
                        }
                    }
                }
            } finally {
                // Released in finally so an exception during a probe cannot leave the permit taken
                // and block every command.
                deviceAccessLock.release();
            }
        }
        // Cleared so that a later startDeviceInterfaceScan can run a fresh loop; its join relies
        // on run reaching this point.
        terminate = false;
    }

    /**
     * The handler is fired first, then the event is queued if a queue exists;
     * ArrayBlockingQueue.add throws IllegalStateException when the queue is full. The current
     * interface is not changed here, even if it was the one removed.
     */
    public void removeCommsInterface(CommsInterfaceBase commsInterface) {
        deviceBase.removeCommsInterface(commsInterface);
        DeviceChangeEventData ed = new DeviceChangeEventData(
                this,
                commsInterface,
                DeviceChangeEventTypes.InterfaceWasRemoved
        );
        changeHandler.fire(ed);
        if (deviceChangeQueue != null) {
            deviceChangeQueue.add(ed);
        }
    }

    public List<CommsInterfaceBase> getCommsInterfaces() {
        return deviceBase.getCommsInterfaces();
    }

    /**
     * Returns the first interface of the type, or null if there is none.
     */
    public CommsInterfaceBase getCommsInterfaceBaseFor(CommsInterfaceType ifType) {
        List<CommsInterfaceBase> commsInterfaces = getCommsInterfaces();
        for (CommsInterfaceBase ci :
                commsInterfaces) {
            if (ci.getCommsInterfaceType() == ifType) {
                return ci;
            }
        }
        return null;
    }

    @Override
    public boolean isOpen() {
        return deviceBase.getOpenInterface() != null;
    }

    @Override
    public boolean open() {
        boolean retVal = false;
        deviceAccessLock.acquireUninterruptibly();
        try {
            retVal = currentCommsInterfaceBase.open();
        } finally {
            deviceAccessLock.release();
        }
        return retVal;
    }

    @Override
    public boolean close() {
        return currentCommsInterfaceBase.close();
    }

    @Override
    public byte[] readStream() {
        return currentCommsInterfaceBase.readStream();
    }

    @Override
    public void holdOpen() {
        deviceAccessLock.acquireUninterruptibly();
        try {
            currentCommsInterfaceBase.holdOpen();
        } finally {
            deviceAccessLock.release();
        }
    }

    @Override
    public void forceClose() {
        currentCommsInterfaceBase.forceClose();
    }

    @Override
    public void setForceCloseFlag() {
        currentCommsInterfaceBase.setForceCloseFlag();
    }

    @Override
    public void lockDevice() {
        deviceAccessLock.acquireUninterruptibly();
        try {
            currentCommsInterfaceBase.lockDevice();
        } finally {
            deviceAccessLock.release();
        }
    }

    @Override
    public void unlockDevice() {
        deviceAccessLock.acquireUninterruptibly();
        try {
            currentCommsInterfaceBase.unlockDevice();
        } finally {
            deviceAccessLock.release();
        }
    }

    @Override
    public void forceLockFlag(boolean value) {
        currentCommsInterfaceBase.forceLockFlag(value);
    }

    @Override
    public void executeCommand(CmdStruct cmd) {
        deviceAccessLock.acquireUninterruptibly();
        try {
            currentCommsInterfaceBase.executeCommand(cmd);
        } finally {
            deviceAccessLock.release();
        }
    }

    public boolean isStreaming() {
        return isStreaming;
    }

    public void setStreaming(boolean isStreaming) {
        this.isStreaming = isStreaming;
    }

    @Override
    public void sendSyncAck() {
        currentCommsInterfaceBase.sendSyncAck();
    }
}
