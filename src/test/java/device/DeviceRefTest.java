/*
 * Exercises DeviceRef against a QuarchModule on 127.0.0.1. Its LAN interfaces come from the locate
 * discovery in EthScannerTest.discover, and its USB one comes from USBScannerTest.identify over a
 * UsbModule of the same module. Events handed to the handler collect in a copy-on-write list that
 * the tests poll. Each test starts the module through lan on its own block of ports, and the
 * after-each step stops it.
 */
package device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jalneLin.JalneLin;
import jalneLin.USBScannerTest;

import lanviTra.EthScannerTest;
import lanviTra.IDNInfo;
import lanviTra.LanviTra;
import lanviTra.LocateDataBlock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.QuarchModule;
import standin.UsbModule;

/**
 * DeviceRef jobs, over interfaces that EthScanner listed and USBScanner identified from the stand-ins.
 */
class DeviceRefTest {
    private final List<DeviceChangeEventData> events = new CopyOnWriteArrayList<>();
    private QuarchModule module;

    @AfterEach
    void stop() throws Exception {
        module.stop();
    }

    /**
     * Ports follow the TCP one: lan(29760) serves TCP on 29760, REST on 29761 and Telnet on 29762.
     * The map keyed by type would throw if discovery listed two interfaces of one type.
     */
    private Map<CommsInterfaceType, CommsInterfaceBase> lan(int tcpPort) throws Exception {
        module = new QuarchModule("127.0.0.1");
        module.hostName = "pam-bench";
        module.tcpPort = tcpPort;
        module.restPort = tcpPort + 1;
        module.telnetPort = tcpPort + 2;
        return EthScannerTest.discover(module).stream().collect(Collectors.toMap(CommsInterfaceBase::getCommsInterfaceType, ci -> ci));
    }

    /**
     * Returns null on a comms error, so a transport failure is told apart from a module answer
     * such as FAIL: unknown command.
     */
    private static List<String> run(DeviceRef deviceRef, String command) {
        CmdStruct cmd = new CmdStruct(command);
        deviceRef.executeCommand(cmd);
        return cmd.isCommsError() ? null : cmd.getResponseLines();
    }

    @Test
    void enquireFillsTheDetailsAndRecordsConflicts() throws Exception {
        Map<CommsInterfaceType, CommsInterfaceBase> lan = lan(29760);
        DeviceRef deviceRef = new DeviceRef(null, events::add, lan.get(CommsInterfaceType.ETHTCP));
        deviceRef.addCommsInterface(lan.get(CommsInterfaceType.ETHTELNET));
        assertTrue(deviceRef.enquire());
        // The expected details are the three lines the module answers to *idn? when it has no
        // fixture.
        String[] details = {"Name: Power Analysis Module", "Enclosure#: QTL1999-05-001", "HostName: pam-bench"};
        assertArrayEquals(details, deviceRef.getDetails());
        assertEquals(List.of("Power Analysis Module", "QTL1999-05-001", "pam-bench", "Power Analysis Module", "QTL1999-05-001"),
                List.of(deviceRef.getIdnName(), deviceRef.getEnclosureNumber(), deviceRef.getHostName(), deviceRef.getProductStr(), deviceRef.getUserSerialNumber()));

        // A changed host name read over Telnet does not replace the stored details; it is kept as
        // one conflict line pairing the old and new value.
        module.hostName = "pam-spare";
        deviceRef.setCurrentCommsInterface(CommsInterfaceType.ETHTELNET);
        assertTrue(deviceRef.enquire());
        assertArrayEquals(details, deviceRef.getDetails());
        assertArrayEquals(new String[] {"HostName: pam-bench / pam-spare"}, deviceRef.getConflicts());

        // With the module stopped, enquire fails but leaves the details and the single conflict in
        // place.
        module.stop();
        assertFalse(deviceRef.enquire());
        assertArrayEquals(details, deviceRef.getDetails());
        assertEquals(1, deviceRef.getConflicts().length);
    }

    @Test
    void commandsRunOverEveryTransportAndHoldOpenKeepsTheConnection() throws Exception {
        Map<CommsInterfaceType, CommsInterfaceBase> lan = lan(29770);
        DeviceRef deviceRef = new DeviceRef(null, events::add, lan.get(CommsInterfaceType.ETHTCP));
        deviceRef.addCommsInterface(lan.get(CommsInterfaceType.ETHREST));
        deviceRef.addCommsInterface(lan.get(CommsInterfaceType.ETHTELNET));
        deviceRef.addCommsInterface(USBScannerTest.identify(UsbModule.create(module, "Unknown", 16)));
        for (CommsInterfaceType type : List.of(CommsInterfaceType.ETHTCP, CommsInterfaceType.ETHREST, CommsInterfaceType.ETHTELNET, CommsInterfaceType.USB)) {
            assertTrue(deviceRef.setCurrentCommsInterface(type));
            assertEquals(List.of("1999-05-001", ">"), run(deviceRef, "*serial?"), type.getText());
        }
        // The current interface is still USB from the loop's last pass; the module answers an
        // unknown command with FAIL, which is not a comms error.
        assertEquals(List.of("FAIL: unknown command", ">"), run(deviceRef, "conf:bogus?"));
        // REST sends a space as a space, not as '+'
        deviceRef.setCurrentCommsInterface(CommsInterfaceType.ETHREST);
        // The trailing space reaches the module's REST server as %20, and its answer trims the
        // command, so the serial still comes back.
        assertEquals(List.of("1999-05-001", ">"), run(deviceRef, "*serial? "));

        deviceRef.setCurrentCommsInterface(CommsInterfaceType.ETHTELNET);
        // After holdOpen the Telnet connection stays open between commands until forceClose clears
        // the hold and closes it.
        deviceRef.holdOpen();
        run(deviceRef, "*serial?");
        assertTrue(deviceRef.isOpen());
        assertEquals(List.of("1999-05-001", ">"), run(deviceRef, "*serial?"));
        assertTrue(deviceRef.isOpen());
        deviceRef.forceClose();
        assertFalse(deviceRef.isOpen());
    }

    @Test
    void interfacesOfOneModuleAndTheMonitorRemovingADeadOne() throws Exception {
        Map<CommsInterfaceType, CommsInterfaceBase> lan = lan(29780);
        JalneLin usb = USBScannerTest.identify(UsbModule.create(module, "Unknown", 16));
        ArrayBlockingQueue<DeviceChangeEventData> queue = new ArrayBlockingQueue<>(4);
        // The device starts from its USB interface, with an ArrayBlockingQueue of capacity 4 that
        // receives events as well as the handler.
        DeviceRef deviceRef = new DeviceRef(queue, events::add, usb);
        assertEquals("QTL1999-05-001", deviceRef.getUserSerialNumber());
        CommsInterfaceBase tcp = lan.get(CommsInterfaceType.ETHTCP);
        // A TCP interface of the same module joins and the same DeviceRef is returned, yet USB is
        // still reported as the highest available type.
        assertSame(deviceRef, deviceRef.addCommsInterface(tcp));
        assertEquals(CommsInterfaceType.USB, deviceRef.getHighestAvailableInterfaceType());

        LocateDataBlock elsewhere = new LocateDataBlock();
        elsewhere.setIpAddr("127.0.0.2");
        elsewhere.setTcpPortStr("9760");
        // A TCP interface at another address with an empty IDNInfo is refused with null and flags
        // a comms conflict.
        assertNull(deviceRef.addCommsInterface(new LanviTra(CommsInterfaceType.ETHTCP, elsewhere, new IDNInfo(), "test")));
        assertTrue(deviceRef.isCommsConflict());

        // With the LAN side gone, a command fails over TCP and still works over USB
        module.stop();
        deviceRef.setCurrentCommsInterface(CommsInterfaceType.ETHTCP);
        assertNull(run(deviceRef, "*serial?"));
        deviceRef.setCurrentCommsInterface(CommsInterfaceType.USB);
        assertEquals(List.of("1999-05-001", ">"), run(deviceRef, "*serial?"));

        // Only TCP is flagged for the monitor. After its removal event, stopping and waiting 500
        // ms shows that no second event follows and that only USB remains.
        deviceRef.setDeviceInterfaceScanFlag(CommsInterfaceType.ETHTCP, true);
        deviceRef.startDeviceInterfaceScan();
        assertTrue(EthScannerTest.waitFor(() -> !events.isEmpty()));
        deviceRef.stopDeviceInterfaceScan();
        Thread.sleep(500);
        DeviceChangeEventData event = events.getFirst();
        assertEquals(List.of(deviceRef, tcp, DeviceChangeEventTypes.InterfaceWasRemoved), List.of(event.deviceRef(), event.commsInterface(), event.eventType()));
        assertEquals(List.of(event), List.copyOf(queue));
        assertEquals(1, events.size());
        assertEquals(List.of(usb), deviceRef.getCommsInterfaces());

        // The monitor starts again, also right after a stop
        deviceRef.addCommsInterface(tcp);
        // The TCP interface, added back, is monitored again after a start, an immediate stop and a
        // second start; a second removal event shows the restart took effect.
        deviceRef.startDeviceInterfaceScan();
        deviceRef.stopDeviceInterfaceScan();
        deviceRef.startDeviceInterfaceScan();
        assertTrue(EthScannerTest.waitFor(() -> events.size() == 2));
        deviceRef.stopDeviceInterfaceScan();
    }
}
