package lanviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.QuarchModule;

/**
 * LAN jobs through EthScanner against the module stand-in; surefire sets both settings to 127.0.0.1.
 */
public class EthScannerTest {
    private EthScanner scanner;
    private QuarchModule module;

    @AfterEach
    void stop() throws Exception {
        scanner.shutdown();
        module.stop();
    }

    /**
     * Checks up to 100 times, 100 ms apart, giving a condition about ten seconds. The result is
     * one last check, so a timeout returns false rather than throwing.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        return condition.getAsBoolean();
    }

    /** Lists the module's LAN interfaces through the locate discovery, as a caller does. */
    public static List<CommsInterfaceBase> discover(QuarchModule module) throws Exception {
        module.start();
        EthScanner scanner = new EthScanner("test");
        // With mDNS off, only locate replies list interfaces. The wait expects one per served
        // port, three in all, and on a timeout the shorter list is returned.
        scanner.setEnableMdns(false);
        scanner.startScan();
        waitFor(() -> scanner.getDetectedDevicesList().size() == 3);
        scanner.shutdown();
        // The list is read after shutdown and holds what was detected until then.
        return scanner.getDetectedDevicesList();
    }

    private static QuarchModule module(String serial, int tcp, int rest, int telnet) throws Exception {
        QuarchModule module = new QuarchModule("127.0.0.1");
        module.serial = serial;
        module.tcpPort = tcp;
        module.restPort = rest;
        module.telnetPort = telnet;
        return module;
    }

    private List<CommsInterfaceBase> listed(String serial) {
        // Listed serials carry the QTL prefix, so the module set to 1999-05-001 is found as
        // QTL1999-05-001.
        return scanner.getDetectedDevicesList().stream().filter(ci -> ci.getCommsSerialNo().equals(serial)).toList();
    }

    @Test
    void locateListsOneInterfacePerPortAndEachModule() throws Exception {
        module = module("1999-05-001", 19760, 18080, 12323);
        module.start();
        scanner = new EthScanner("test");
        scanner.setEnableMdns(false);
        scanner.startScan();
        assertTrue(waitFor(() -> scanner.getDetectedDevicesList().size() == 3));
        // After the three are listed, a 300 ms pause gives later replies time to arrive before the
        // list is checked.
        Thread.sleep(300);
        List<CommsInterfaceBase> first = listed("QTL1999-05-001");
        assertEquals(Map.of(CommsInterfaceType.ETHTCP, "19760", CommsInterfaceType.ETHREST, "18080", CommsInterfaceType.ETHTELNET, "12323"),
                first.stream().collect(Collectors.toMap(CommsInterfaceBase::getCommsInterfaceType, CommsInterfaceBase::getPortNumber)));
        for (CommsInterfaceBase ci : first) {
            assertEquals("127.0.0.1", ci.getCommsInterfaceAddress());
            assertEquals("Power Analysis Module", ci.getProductStr());
        }

        // Another module answers the next locate
        module.stop();
        // Telnet port 0 leaves this module with two interfaces; the three of the stopped module
        // stay listed, making five.
        module = module("1999-05-002", 19761, 18081, 0);
        module.start();
        scanner.forceScan();
        assertTrue(waitFor(() -> listed("QTL1999-05-002").size() == 2));
        assertEquals(5, scanner.getDetectedDevicesList().size());
    }

    @Test
    void locateReplyWithoutSerialOrUnder35BytesAddsNothing() throws Exception {
        // A module without a serial sends no 83 record.
        module = module(null, 19760, 18080, 0);
        module.start();
        scanner = new EthScanner("test");
        scanner.setEnableMdns(false);
        scanner.startScan();
        module.stop();
        // This reply is 26 bytes: host x and MAC x take 3 each, records 80, 83 and 86 take 4 each,
        // and record 85 with 19763 takes 8, which is under the 35 the test name sets.
        module = module("1", 19763, 0, 0);
        module.name = module.enclosure = module.hostName = module.mac = "x";
        module.start();
        scanner.forceScan();
        // An empty list cannot be waited for, so a fixed second passes instead.
        Thread.sleep(1000);
        assertTrue(scanner.getDetectedDevicesList().isEmpty());
    }

    @Test
    void mdnsListsTheAdvertisedModule() throws Exception {
        module = module("1999-05-003", 19762, 18082, 0);
        // Locate is off, so the two interfaces, TCP and REST with Telnet at 0, can only come from
        // the mDNS advertisement.
        module.locate = false;
        module.mdns = true;
        module.start();
        scanner = new EthScanner("test");
        scanner.startScan();
        assertTrue(waitFor(() -> listed("QTL1999-05-003").size() == 2));
        assertEquals("127.0.0.1", listed("QTL1999-05-003").getFirst().getCommsInterfaceAddress());
    }

    @Test
    void scanIPAddressListsTheModuleThroughTcpOrNothing() throws Exception {
        // Locate is off, and the module serves TCP on 9760, the port the probe is expected to
        // list.
        module = module("1999-05-004", 9760, 0, 0);
        module.locate = false;
        module.start();
        scanner = new EthScanner("test");
        assertTrue(scanner.scanIPAddress("127.0.0.1"));
        CommsInterfaceBase ci = scanner.getDetectedDevicesList().getFirst();
        assertEquals(List.of(CommsInterfaceType.ETHTCP, "9760", "QTL1999-05-004"), List.of(ci.getCommsInterfaceType(), ci.getPortNumber(), ci.getCommsSerialNo()));

        module.stop();
        // A failed probe returns false and leaves the interface already listed.
        assertFalse(scanner.scanIPAddress("127.0.0.1"));
        assertEquals(1, scanner.getDetectedDevicesList().size());
    }
}
