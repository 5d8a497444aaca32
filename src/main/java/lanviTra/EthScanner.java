/*
 * Discovers network devices by broadcasting a UDP discovery datagram from every local IPv4 address
 * and, optionally, by polling mDNS HTTP services, then turns each reply into REST, TCP and Telnet
 * interface entries. doScan starts repeating tasks on a virtual-thread scheduler: a periodic
 * broadcast, one receiver per socket feeding a bounded packet queue, a single consumer that
 * decodes queued replies, a periodic retirement check and an mDNS poll. Replies and mDNS results
 * both reach createInterfaces under the scannedDevices lock, which keeps the current responders,
 * the accepted devices and the inherited device list in step. scanIPAddress probes one address
 * directly on fixed ports, and shutdown closes sockets before cancelling tasks.
 */
package lanviTra;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import mDNS.ListenerHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EthScanner extends DeviceScannerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(EthScanner.class);
    /**
     * Used both as the socket receive buffer size and as each datagram buffer; 1472 is the UDP
     * payload that fits a 1500-byte Ethernet frame after 20 bytes of IPv4 and 8 bytes of UDP
     * header.
     */
    private static final int udpBufferSize = 1472;
    private static final String DISCOVERY_STRING = "Discovery: Who is out there?\0\n";
    /**
     * Destination port of the broadcast only; the local sockets bind to ephemeral ports.
     */
    private static final int DEFAULT_SOCKET_PORT_NUMBER = 30303;

    /**
     * Time of the most recent broadcast; checkPacket subtracts it from the arrival time to get
     * each device's locate time.
     */
    private final AtomicLong scanStartTime = new AtomicLong();

    /**
     * Built once and reused by every send, so the destination address and port are fixed for the
     * scanner's lifetime.
     */
    private final DatagramPacket packet;

    private final ScheduledExecutorService executorService;
    /**
     * Handles of every task scheduled by doScan, kept so shutdown can cancel them.
     */
    private final List<Future<?>> futures = new ArrayList<>();

    private boolean enable_mdns = true;
    /**
     * Period in milliseconds of the broadcast, the retirement check and the mDNS poll, and also
     * the minimum age before a silent device becomes a removal candidate.
     */
    private final AtomicLong locateMsgSendPeriod = new AtomicLong(20000L);
    private boolean scanning = false;

    /**
     * Bounded hand-off between the receivers and the single consumer; with 1024 packets waiting,
     * put blocks the receiving task until a slot frees.
     */
    private final BlockingQueue<DatagramPacket> packetQ = new ArrayBlockingQueue<>(1024);

    /**
     * Devices seen in current responses; every change to it in this class happens inside
     * synchronized(scannedDevices).
     */
    private final List<LanviTra> scannedDevices = new ArrayList<>();
    /**
     * Devices already accepted and published; createInterfaces matches replies against it so a
     * known device keeps its existing object.
     */
    private final List<LanviTra> prevScannedDevices = new ArrayList<>();
    /**
     * Scratch list filled by checkForRetiredDevices and emptied after each pass.
     */
    private final List<LanviTra> removedDevices = new ArrayList<>();
    /**
     * One bound UDP socket per local IPv4 address plus the wildcard address, rebuilt by
     * populateSockets.
     */
    private final List<DatagramSocket> sockets = new ArrayList<>();

    public EthScanner(String appName) {
        super("EthScanner", appName);
        setScanSleepTime(300);
        setScanState(DeviceScanState.NA);

        try {
            packet = new DatagramPacket(DISCOVERY_STRING.getBytes(), DISCOVERY_STRING.length(), InetAddress.getByName(System.getProperty("qcinterface.discoveryAddress", "255.255.255.255")), DEFAULT_SOCKET_PORT_NUMBER);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        // The 24 core threads are shared by all repeating tasks; each receiver holds one for up to
        // its 100 ms socket timeout and the consumer holds one while waiting on the queue.
        var factory = Thread.ofVirtual()
                .name("eth-scanner-virtual-thread-", 0)
                .factory();
        executorService = Executors.newScheduledThreadPool(24, factory);

    }

    @Override
    public String getScanTime() {
        return String.valueOf(locateMsgSendPeriod.get());
    }

    @Override
    public void setScanTime(int scanTime) {
        // Values below 1, such as 0 or -5, become 1 ms; tasks already scheduled keep the period
        // read when doScan scheduled them.
        locateMsgSendPeriod.set(Math.max(scanTime, 1));
    }

    @Override
    protected void doScan() {
        // The flag is set below and never cleared in this class, so the setup runs at most once
        // per instance.
        if (scanning) return;

        setScanState(DeviceScanState.INPROGRESS);
        scanning = true;
        // Sockets must exist before the receivers are scheduled, since one receiver is created per
        // socket present at this point.
        populateSockets();
        if (enable_mdns) {
            try {
                LOGGER.debug("Creating a single JmDNS instance...");
                JmDNS jmdns = JmDNS.create(InetAddress.getByName(System.getProperty("qcinterface.mdnsAddress", "0.0.0.0")));
                ListenerHandler listenerHandler = new ListenerHandler(jmdns);
                jmdns.addServiceListener("_http._tcp.local.", listenerHandler);
                futures.add(executorService.scheduleAtFixedRate(() -> mdnsScan(jmdns.list("_http._tcp.local.")), 0, locateMsgSendPeriod.get(), TimeUnit.MILLISECONDS));
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                LOGGER.error("Failed to start mDNS listener", e);
                throw new RuntimeException(e);
            }
        }

        // Fixed rate keeps the retirement check and the broadcast starting at multiples of the
        // period, both from time 0.
        futures.add(executorService.scheduleAtFixedRate(this::checkForRetiredDevices, 0, locateMsgSendPeriod.get(), TimeUnit.MILLISECONDS));
        futures.add(executorService.scheduleAtFixedRate(this::doSendDiscoveryPacket, 0, locateMsgSendPeriod.get(), TimeUnit.MILLISECONDS));
        for (var socket : sockets) {
            // Fixed delay restarts each receiver 1 ms after its previous receive returns, so with
            // the 100 ms timeout every socket is polled almost continuously without overlapping
            // runs.
            futures.add(executorService.scheduleWithFixedDelay(() -> doReceiveDiscoveryPacket(socket), 0, 1, TimeUnit.MILLISECONDS));
        }
        // A single consumer means replies are decoded one at a time in queue order.
        futures.add(executorService.scheduleWithFixedDelay(this::doProcessDiscoveryPacket, 0, 1, TimeUnit.MILLISECONDS));
    }

    @Override
    public void forceScan() {
        // Pings every non-manual scanned device and drops those that fail; passing scannedDevices
        // itself works because removeDevices copies it before deleting.
        removeDevices(scannedDevices);
        setScanState(DeviceScanState.INPROGRESS);
        scanStartTime.set(System.currentTimeMillis());
        // One extra broadcast on the scheduler, outside the periodic schedule;
        // doSendDiscoveryPacket resets scanStartTime again just before sending.
        executorService.execute(this::doSendDiscoveryPacket);
    }

    @Override
    public int getScanTimeout() {
        // getRemoveTime uses this as the floor of a device's removal age.
        return (int) locateMsgSendPeriod.get();
    }

    @Override
    public void shutdown() {
        // Closing sockets first makes any receiver blocked in receive() return with a logged
        // exception before the futures are cancelled with interruption.
        clearAllSockets();
        futures.forEach(future -> future.cancel(true));
        executorService.shutdown();
        super.shutdown();
    }

    public boolean isMdnsEnabled() {
        return enable_mdns;
    }

    /**
     * Must be false before doScan to avoid creating the JmDNS instance; clearing it later only
     * makes mdnsScan skip its work on each poll.
     */
    public void setEnableMdns(boolean enable_mdns) {
        this.enable_mdns = enable_mdns;
    }

    /**
     * Performs a forced discovery on a specific IP address.
     * This execution will try multiple comms types including TCP, REST, and Telnet.
     * This method is blocking.
     *
     * @param address  The IP address to scan
     * @return {@code true} if the scan was successful in identifying a device, {@code false} otherwise
     */
    public boolean scanIPAddress(String address) {
        record ScanProtocol(String name, Callable<Boolean> task) {
        }

        // Probes run in the order TCP on 9760, REST on 80, Telnet on 23; the first success ends
        // the scan.
        List<ScanProtocol> protocols = List.of(
                new ScanProtocol("TCP", () -> doScanOnFixedIO(new TCP_IO(address, 9760))),
                new ScanProtocol("REST", () -> doScanOnFixedIO(new Rest_IO(address, 80))),
                new ScanProtocol("Telnet", () -> doScanOnFixedIO(new Telnet_IO(address, 23)))
        );
        for (ScanProtocol protocol : protocols) {
            // Running each probe on the scheduler lets this thread bound it with a 5-second wait;
            // a false result or thrown exception moves on to the next protocol.
            Future<Boolean> future = executorService.submit(protocol.task());
            try {
                if (future.get(5000, TimeUnit.MILLISECONDS)) {
                    LOGGER.debug("{} scan succeeded for {}", protocol.name(), address);
                    return true;
                }
            } catch (TimeoutException e) {
                LOGGER.debug("{} scan timed out after 5s for {}. Attempting to cancel thread.", protocol.name(), address);
                future.cancel(true);
            } catch (ExecutionException e) {
                // The task threw an exception (e.g., IOException)
                LOGGER.debug("{} scan failed for {} due to error: {}",
                        protocol.name(), address, (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), e);
            } catch (InterruptedException e) {
                // The thread calling get() was interrupted
                LOGGER.debug("{} scan interrupted for {}. Aborting remaining scans.", protocol.name(), address);
                future.cancel(true);
                // Restores the interrupt status for the caller and skips the remaining protocols.
                Thread.currentThread().interrupt();
                return false;
            }
            try {
                // The pause follows every unsuccessful probe, the last included, so a full miss
                // can take about 3 × 5 s + 3 × 0.2 s = 15.6 s.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                LOGGER.debug("Sleep interrupted between scans for {}. Aborting remaining scans.", address);
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private void populateSockets() {
        synchronized (sockets) {
            // The monitor is reentrant, so the nested lock in clearAllSockets does not block; old
            // sockets are closed before new ones are bound.
            clearAllSockets();
            List<InetAddress> ipAddresses = new ArrayList<>();

            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();

                    // Loopback and down interfaces are skipped, and IPv6 addresses below, so only
                    // IPv4 addresses get a socket.
                    if (networkInterface.isLoopback() || !networkInterface.isUp())
                        continue;

                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();

                        if (address instanceof Inet6Address)
                            continue;

                        ipAddresses.add(address);
                    }
                }
                // Always add 0.0.0.0 to catch any non-specific IP address discovery packets from the devices
                ipAddresses.add(InetAddress.getByName("0.0.0.0"));

            } catch (SocketException | UnknownHostException e) {
                LOGGER.error("Failed to enumerate network interfaces", e);
                // The sockets were already closed above, so a failed enumeration leaves the
                // scanner with none.
                throw new IllegalStateException(e);
            }

            ipAddresses.forEach(inetAddress -> {
                try {
                    DatagramSocket socket = new DatagramSocket(0, inetAddress); // Automatic port assignment
                    socket.setBroadcast(true);
                    socket.setReceiveBufferSize(udpBufferSize);
                    socket.setSoTimeout(100); // Don't let the receive block for too long
                    socket.setReuseAddress(false);
                    sockets.add(socket);
                } catch (SocketException e) {
                    // A failed bind skips only that address; the others still get sockets.
                    LOGGER.error("Failed to create scan socket for address: " + inetAddress, e);
                }
            });
        }
    }

    private void clearAllSockets() {
        synchronized (sockets) {
            sockets.forEach(DatagramSocket::close);
            sockets.clear();
        }
    }

    private void doSendDiscoveryPacket() {
        // Every broadcast restarts the locate clock, so a reply's locate time counts from the
        // latest send.
        scanStartTime.set(System.currentTimeMillis());
        for (DatagramSocket socket : sockets) {
            try {
                socket.send(packet);
            } catch (IOException e) {
                LOGGER.error("Error while sending locate packet", e);
            }
        }
    }

    /**
     * Catching every failure keeps this repeating task alive, because an exception escaping a
     * scheduled task stops its future runs.
     */
    private void doReceiveDiscoveryPacket(DatagramSocket socket) {
        // Simple blocking receive for incoming message on the provided socket
        // This method will attempt to loop without blocking indefinitely by leveraging the socket setSoTimeout method
        // The receive timeout is configured in the 'populateSockets' method
        try {
            long rxTimeBase = System.currentTimeMillis();

            // A fresh buffer per call is needed because the packet is queued and read later; a
            // shared array would be overwritten by the next receive.
            byte[] buffer = new byte[udpBufferSize];
            DatagramPacket receivedPacket = new DatagramPacket(buffer, buffer.length);
            socket.receive(receivedPacket); // This method will block, but only for as long as the defined socket read timeout

            long rxTime = calcScanElapsedTime_mS(rxTimeBase);
            LOGGER.debug("\r\n[Time in RX:" + rxTime + "ms]");

            int length = receivedPacket.getLength();
            // Only datagrams longer than 35 bytes are queued; the 30-byte discovery text, if
            // received back, falls under this limit and is dropped.
            if (length > 35) {
                packetQ.put(receivedPacket);
            } else {
                LOGGER.debug("Skipping Short Packet [" + new String(receivedPacket.getData()).trim() + "]");
            }
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted while waiting for response packet", e);
        } catch (SocketTimeoutException e) {
            LOGGER.trace("Socket timeout while waiting for a response packet", e);
        } catch (IOException e) {
            LOGGER.error("Error while receiving response packets", e);
        }
    }

    private void doProcessDiscoveryPacket() {
        try {
            // take() holds this task's thread until a packet arrives; the catch below keeps
            // decoding errors from ending the fixed-delay task.
            DatagramPacket receivedPacket = packetQ.take();
            checkPacket(receivedPacket);
        } catch (Exception e) {
            LOGGER.error("Error while processing scan responses", e);
        }
    }

    private void checkForRetiredDevices() {
        // Holding the scannedDevices lock stops replies from adding devices while the list is
        // walked and pruned.
        synchronized (scannedDevices) {
            for (LanviTra sd : scannedDevices) {
                // Example with the default 20000 ms timeout: a device last heard 25 s ago whose
                // locate took 15000 ms has a limit of 30000 ms and stays; one whose locate took
                // 4000 ms gets the 20000 ms floor and becomes a candidate.
                long removeTime = getRemoveTime(sd);
                long timeSinceLastResponse = (System.currentTimeMillis() - sd.getLastScannedTime_mS());
                if (timeSinceLastResponse > removeTime) {
                    removedDevices.add(sd);
                }
            }
            // Candidates are only pinged here; removeDevices drops those that fail to answer.
            if (!removedDevices.isEmpty())
                removeDevices(removedDevices);
            removedDevices.clear();
        }
    }

    /**
     * Returns max(getScanTimeout(), 2 × prevTimeToLocate).
     */
    private long getRemoveTime(LanviTra sd) {
        int minResponseExpiryTimeMs = getScanTimeout();
        long doublePrevTimeToLocate = sd.getLocateDataBlock().prevTimeToLocate * 2;
        long removeTime;
        if (doublePrevTimeToLocate < minResponseExpiryTimeMs) {
            removeTime = minResponseExpiryTimeMs;
        } else {
            removeTime = doublePrevTimeToLocate;
        }
        return removeTime;
    }

    private void mdnsScan(final ServiceInfo[] serviceInfoList) {
        // Checked on each poll, so setEnableMdns(false) after doScan silences the poll without
        // cancelling it.
        if (enable_mdns) {
            LOGGER.debug("mDNS Scan Started...");
            for (var serviceInfo : serviceInfoList) {
                // Only services carrying TXT property 85, the TCP port per
                // setLocateBlockProperties, are treated as devices.
                if (serviceInfo.getPropertyString("85") != null) {
                    boolean deviceScanned = false;
                    String moduleAddress = serviceInfo.getHostAddresses()[0];
                    synchronized (scannedDevices) {
                        for (LanviTra device : scannedDevices) {
                            // The duplicate check compares IP address only and ignores port and
                            // serial.
                            if (device.getLocateDataBlock().getIpAddr().equals(moduleAddress)) { // Check For Duplicates
                                deviceScanned = true;
                                break;
                            }
                        }
                    }
                    // The ping, up to 1 s, runs outside the lock; the lock is taken again only to
                    // create interfaces.
                    if (pingModule(moduleAddress) && !deviceScanned) {
                        LOGGER.debug("mDNS Found Device: {}", serviceInfo.getPropertyString("86"));
                        LocateDataBlock locateDataBlock = new LocateDataBlock();
                        IDNInfo idnInfo = new IDNInfo();
                        setLocateBlockProperties(serviceInfo, locateDataBlock);
                        setIDNInfo(serviceInfo, idnInfo);
                        FixtureIdnInfo fixtureIdnInfo = createFixtureInfo(serviceInfo);
                        synchronized (scannedDevices) {
                            createInterfaces(locateDataBlock, idnInfo, fixtureIdnInfo);
                        }
                    }
                }
            }
        }
    }

    private void checkPacket(DatagramPacket packet) {
        if (packet.getLength() < 35)
            return;

        try {
            LocateDataBlock locateDataBlock = new LocateDataBlock();
            IDNInfo idnInfo = new IDNInfo();
            FixtureIdnInfo fixtureIdnInfo = new FixtureIdnInfo();

            // A reply arriving 150 ms after the last send gets a locate time of 150, which
            // getRemoveTime later doubles to 300.
            locateDataBlock.prevTimeToLocate = calcScanElapsedTime_mS();
            UDPPacketDecoder.decodeLocatePacket(packet, locateDataBlock, idnInfo, fixtureIdnInfo);
            synchronized (scannedDevices) {
                createInterfaces(locateDataBlock, idnInfo, fixtureIdnInfo);
            }
        } catch (Exception e) {
            LOGGER.error("Error while checking packet", e);
        }
    }

    private long calcScanElapsedTime_mS(long baseTime) {
        return System.currentTimeMillis() - baseTime;
    }

    private long calcScanElapsedTime_mS() {
        return calcScanElapsedTime_mS(scanStartTime.get());
    }

    /**
     * Locks scannedDevices, then this.removedDevices, and holds both until all ping results are
     * in, which can take up to the 1 s ping timeout.
     */
    private void removeDevices(List<LanviTra> removedDevices) {
        synchronized (scannedDevices) {
            synchronized (this.removedDevices) {
                List<LanviTra> itemsToDelete = new ArrayList<>();
                // The stream builds a new list, so the argument may be scannedDevices or
                // removedDevices themselves; nulls and manually identified devices are never
                // removed here.
                var filteredRemoveDevices = removedDevices.stream().filter(Objects::nonNull).filter(lanviTra -> !lanviTra.isManualIndentify()).toList();
                // Each candidate's first match in the inherited detectedDevicesList is marked
                // pendingResponseTimeout and pinged on the scheduler; with no match the future
                // returns false, so that candidate is removed. One future per candidate, in
                // candidate order.
                var pingFutures = filteredRemoveDevices.stream()
                        .map(removeDevice -> detectedDevicesList.stream()
                            .filter(commsInterfaceBase -> removeDevice.matches(commsInterfaceBase))
                            .map(commsInterfaceBase -> (LanviTra) commsInterfaceBase)
                            .findFirst()
                            .map(matchedDevice -> {
                                matchedDevice.pendingResponseTimeout = true;
                                return executorService.submit(() -> pingModule(matchedDevice.getCommsInterfaceAddress()));
                            }).orElse(executorService.submit(()-> false)))
                        .toList();

                // Index i pairs each future with its candidate, relying on that one-to-one order.
                for (int i =0; i < pingFutures.size(); i++) {
                    var future = pingFutures.get(i);
                    var cie = filteredRemoveDevices.get(i);

                    boolean remove = false;
                    try {
                        // An unreachable host returns false, giving remove = true.
                        remove = !future.get();
                    } catch (InterruptedException | ExecutionException e) {
                        LOGGER.error("Interrupted while removing devices", e);
                        // A failed or interrupted ping also counts as unreachable.
                        remove = true;
                    }
                    if (remove) {
                        prevScannedDevices.remove(cie);
                        itemsToDelete.add(cie);
                    }
                }

                // Deletion runs after every result is in; each device leaves the inherited list
                // and scannedDevices, having left prevScannedDevices above.
                for (LanviTra dCi : itemsToDelete) {
                    removeFromDeviceList(dCi);
                    scannedDevices.remove(dCi);
                    LOGGER.debug("Removing network device at " + dCi.getCommsInterfaceAddress() + " from the known list");
                }
            }
        }
    }

    /**
     * Returns the first accepted device matching the locate data and interface type, or null.
     */
    private LanviTra findByLocateInfo(List<LanviTra> prevScannedDevices, LocateDataBlock locateDataBlock, CommsInterfaceType commsType) {
        LanviTra retVal = null;
        for (LanviTra cie : prevScannedDevices) {
            if (cie.matches(locateDataBlock, commsType)) {
                retVal = cie;
                break;
            }
        }
        return retVal;
    }

    /**
     * Callers must hold the scannedDevices lock, because addUniqueScannedDevice changes
     * scannedDevices without locking.
     */
    private void createInterfaces(LocateDataBlock locateDataBlock, IDNInfo idnInfo, FixtureIdnInfo fixtureIdnInfo) {

        // Replies the decoder marked as faulty create nothing.
        if (locateDataBlock.packetError) {
            return;
        }
        List<LanviTra> newDevices = new ArrayList<>();

        // Look for a REST port
        if (locateDataBlock.hasRestPort()) {
            // A reply matching an accepted REST device reuses that object and clears the
            // pendingResponseTimeout set by removeDevices.
            LanviTra ci = findByLocateInfo(prevScannedDevices, locateDataBlock, CommsInterfaceType.ETHREST);
            if (ci != null) {
                ci.pendingResponseTimeout = false;
                addUniqueScannedDevice(ci);
            } else {
                LanviTra cie = new LanviTra(CommsInterfaceType.ETHREST, locateDataBlock, idnInfo, appName);
                if (fixtureIdnInfo != null)
                    cie.setFixtureIdnInfo(fixtureIdnInfo);
                Rest_IO io = new Rest_IO(locateDataBlock.getIpAddr(), idnInfo.getPortAsInt(locateDataBlock.getRestPortStr()));
                cie.setEth_IO(io);
                addUniqueScannedDevice(cie);
                LOGGER.debug("Discovered REST device at " + locateDataBlock.getIpAddr() + ":" + locateDataBlock.getRestPortStr());
            }
        }

        // Look for a TCP port
        if (locateDataBlock.hasTCPPort()) {
            // TCP and Telnet follow the REST pattern, so a reply listing several ports yields one
            // entry per interface type.
            LanviTra ci = findByLocateInfo(prevScannedDevices, locateDataBlock, CommsInterfaceType.ETHTCP);
            if (ci != null) {
                ci.pendingResponseTimeout = false;
                addUniqueScannedDevice(ci);
            } else {
                LanviTra cie = new LanviTra(CommsInterfaceType.ETHTCP, locateDataBlock, idnInfo, appName);
                if (fixtureIdnInfo != null)
                    cie.setFixtureIdnInfo(fixtureIdnInfo);
                TCP_IO io = new TCP_IO(locateDataBlock.getIpAddr(), idnInfo.getPortAsInt(locateDataBlock.getTcpPortStr()));
                cie.setEth_IO(io);
                addUniqueScannedDevice(cie);
                LOGGER.debug("Discovered TCP device at " + locateDataBlock.getIpAddr() + ":" + locateDataBlock.getTcpPortStr());
            }
        }

        // Look for a Telnet port
        if (locateDataBlock.hasTelnetPort()) {
            LanviTra ci = findByLocateInfo(prevScannedDevices, locateDataBlock, CommsInterfaceType.ETHTELNET);
            if (ci != null) {
                ci.pendingResponseTimeout = false;
                addUniqueScannedDevice(ci);
            } else {
                LanviTra cie = new LanviTra(CommsInterfaceType.ETHTELNET, locateDataBlock, idnInfo, appName);
                if (fixtureIdnInfo != null)
                    cie.setFixtureIdnInfo(fixtureIdnInfo);
                Telnet_IO io = new Telnet_IO(locateDataBlock.getIpAddr(), idnInfo.getPortAsInt(locateDataBlock.getTelnetPortStr()));
                cie.setEth_IO(io);
                addUniqueScannedDevice(cie);
                LOGGER.debug("Discovered Telnet device at " + locateDataBlock.getIpAddr() + ":" + locateDataBlock.getTelnetPortStr());
            }
        }

        // Sync up scanned devices with the previously scanned devices
        if (prevScannedDevices.isEmpty()) {
            // With nothing accepted yet, every current device counts as new.
            newDevices.addAll(scannedDevices);
        } else if (scannedDevices.isEmpty()) {
            newDevices = null;
        } else {
            synchronized (scannedDevices) {
                // Otherwise the new devices are whatever LanviTra.listNeDiff returns for the
                // current and accepted lists; the nested lock is reentrant.
                newDevices.addAll(LanviTra.listNeDiff(scannedDevices, prevScannedDevices));
            }
        }

        if (newDevices != null && !newDevices.isEmpty()) {
            for (LanviTra cI : newDevices) {
                // Each new device is queried through the inherited getInterfaceInformation and
                // flagged valid before publishing.
                getInterfaceInformation(cI);
                cI.isValid = true;
            }
        }

        if (newDevices != null && !newDevices.isEmpty()) {
            for (LanviTra cI : newDevices) {
                if (cI.isValid) {
                    // Once in prevScannedDevices, later replies reach this device through
                    // findByLocateInfo instead of building a new object.
                    prevScannedDevices.add(cI);
                    addToDeviceList(cI);
                } else {
                    scannedDevices.remove(cI);
                }
            }
        }
    }

    // Adds the device, or refreshes the last scanned time of an already known device with the same port and serial number
    private void addUniqueScannedDevice(LanviTra ci) {
        // Both values must be non-null because equals is called on them; a match on port and
        // serial refreshes the stored device and discards ci.
        String portNumber = ci.getPortNumber();
        String serialNo = ci.getCommsSerialNo();
        Optional<LanviTra> device = scannedDevices.stream()
                .filter(sd -> portNumber.equals(sd.getPortNumber()) && serialNo.equals(sd.getCommsSerialNo()))
                .findFirst();
        if (device.isPresent()) {
            // This refresh keeps a device under its removal age in checkForRetiredDevices.
            device.get().setLastScannedTime_mS(System.currentTimeMillis());
        } else {
            ci.setLastScannedTime_mS(System.currentTimeMillis());
            scannedDevices.add(ci);
        }
    }

    private boolean pingModule(String ipAddress) {
        try {
            InetAddress addressToPing = InetAddress.getByName(ipAddress);
            // A 1000 ms reachability test; an unresolvable name or IO failure counts as
            // unreachable.
            return addressToPing.isReachable(1000);
        } catch (IOException e) {
            return false;
        }
    }

    private void setLocateBlockProperties(ServiceInfo properties, LocateDataBlock locateDataBlock) {
        // Takes the first host address, the same one mdnsScan used for its duplicate check.
        locateDataBlock.setIpAddr(properties.getHostAddresses()[0]);
        if (properties.getPropertyString("85") != null)
            locateDataBlock.setTcpPortStr(properties.getPropertyString("85")); // txtRecord item for TCP LAN port
        if (properties.getPropertyString("84") != null)
            locateDataBlock.setRestPortStr(properties.getPropertyString("84"));// txtRecord item for REST LAN port
        if (properties.getPropertyString("88") != null)
            locateDataBlock.setTelnetPortStr(properties.getPropertyString("88"));// txtRecord item for Telnet LAN port
    }

    /**
     * Copies TXT properties 80, 81, 83, 86 and 87 into product string, boot loader, serial,
     * enclosure serial and position; absent keys leave fields untouched.
     */
    private void setIDNInfo(ServiceInfo properties, IDNInfo idnInfo) {
        if (properties.getPropertyString("80") != null)
            idnInfo.setProdString(properties.getPropertyString("80"));
        if (properties.getPropertyString("81") != null)
            idnInfo.setBootLoader(properties.getPropertyString("81"));
        if (properties.getPropertyString("83") != null)
            idnInfo.setSerialNo(properties.getPropertyString("83"));
        if (properties.getPropertyString("86") != null) {
            String encSerialNo = properties.getPropertyString("86");
            // The prefix is added unless it already appears anywhere in the value, e.g. 12345 gets
            // it while a value containing it is kept.
            if (!encSerialNo.contains("QTL"))
                encSerialNo = "QTL" + encSerialNo;
            idnInfo.setEnclosureSerialNo(encSerialNo);
        }
        if (properties.getPropertyString("87") != null)
            idnInfo.setEnclosurePosition(properties.getPropertyString("87"));
        // Called last, after every available property is set.
        idnInfo.postSetup();
    }

    private FixtureIdnInfo createFixtureInfo(ServiceInfo properties) {
        // Null when property 8C is absent, so createInterfaces leaves fixture info unset; a
        // missing 8D passes null to setFpga_1.
        String fixtureName = properties.getPropertyString("8C");
        String fixtureVersion = properties.getPropertyString("8D");
        if (fixtureName != null) {
            FixtureIdnInfo result = new FixtureIdnInfo();
            result.setName(fixtureName);
            result.setFpga_1(fixtureVersion);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns false if the connection fails or the replies lack the expected shape; otherwise
     * registers the device like a discovery reply but flagged as manually identified.
     */
    private boolean doScanOnFixedIO(EthIOBase ethIOBase) {
        boolean open = ethIOBase.open();
        if (!open) {
            LOGGER.info("Force scan could not open connection to {} via {}", ethIOBase.getIpAddress(), ethIOBase.getCommsType().toString());
            return false;
        }

        // Attempt to get the *serial? and *IDN? responses
        CmdStruct serialNoCmd = new CmdStruct("*Serial?");
        CmdStruct idnCmd = new CmdStruct("*idn?");
        ethIOBase.executeCommand(serialNoCmd);
        ethIOBase.executeCommand(idnCmd);
        // Closed before validation so the connection is released on both outcomes.
        ethIOBase.forceClose();

        // From this point we don't want to keep the connection open any longer

        // Validate the responses
        if (serialNoCmd.isCommsError() || serialNoCmd.getResponseLines().size() != 2 || idnCmd.isCommsError() || !(idnCmd.getResponseLines().size() > 2)) {
            // Accepted only with exactly 2 serial lines, more than 2 identity lines and no comms
            // error on either command.
            LOGGER.info("Force scan could not get serial and idn from " + ethIOBase.getIpAddress() + " via " + ethIOBase.getCommsType().toString());
            return false;
        }

        // Create the LocateDataBlock
        LocateDataBlock locateDataBlock = new LocateDataBlock();

        // Set the port based on the scan object
        locateDataBlock.setPort(ethIOBase.getCommsType(), ethIOBase.port);
        // The connected socket's remote IP serves as both IP and host name; without it neither is
        // set here.
        if (ethIOBase.remoteIPAddress != null) {
            String ip = ethIOBase.remoteIPAddress.getHostAddress();
            locateDataBlock.setIpAddr(ip);
            locateDataBlock.setHostName(ip);
        }

        // Signify that the scan was performed manually
        locateDataBlock.setManualIdentify(true);

        // Create the IDNInfo
        IDNInfo idnInfo = new IDNInfo(idnCmd.getResponseLines());

        // Get the serial number and parse
        String serialNumber = serialNoCmd.getResponseLines().getFirst().trim();
        // Unlike setIDNInfo, this checks only the start of the trimmed first line before adding
        // the prefix.
        if (!serialNumber.startsWith("QTL"))
            serialNumber = "QTL" + serialNumber;
        idnInfo.setSerialNo(serialNumber);

        // Add to the detected devices
        synchronized (scannedDevices) {
            // No fixture info is gathered by the probe; the lock is required by createInterfaces.
            createInterfaces(locateDataBlock, idnInfo, null);
        }

        LOGGER.info("Force scan identified device " + serialNumber + " at " + ethIOBase.getIpAddress() + " via " + ethIOBase.getCommsType().toString());

        return true;
    }

}
