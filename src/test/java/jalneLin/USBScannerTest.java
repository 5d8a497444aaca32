/*
 * Checks USB identification, command transfer and streaming through JalneLin over UsbModule
 * devices built from a QuarchModule that is not started here, so no LAN port is opened. identify
 * runs the scanner's per-device step on one device and is shared with DeviceRefTest.
 */
package jalneLin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commandBase.CmdStruct;

import device.DeviceRef;

import java.util.List;

import net.codecrete.usb.UsbDevice;

import org.junit.jupiter.api.Test;

import standin.QuarchModule;
import standin.UsbModule;

/**
 * USB jobs against the USB module stand-in, handed to JalneLin as performUSBScan hands a found device.
 */
public class USBScannerTest {

    /** Identifies the device as USBScanner does for each device it finds. */
    public static JalneLin identify(UsbDevice device) throws Exception {
        // A fresh USBScanner per call reads the interface information and is shut down straight
        // after, while the JalneLin keeps what was read.
        JalneLin jalneLin = new JalneLin(device, "test");
        USBScanner scanner = new USBScanner("test");
        scanner.getInterfaceInformation(jalneLin);
        scanner.shutdown();
        return jalneLin;
    }

    @Test
    void identifiesTheModuleWithItsSerialFixtureAndEndpoints() throws Exception {
        QuarchModule module = new QuarchModule("127.0.0.1");
        // The expected fixture name is the text after the part number: "QTL2347-01 Drive fixture"
        // yields "Drive fixture".
        module.fixture = "QTL2347-01 Drive fixture";
        UsbDevice device = UsbModule.create(module, "Unknown", 16);
        JalneLin jalneLin = identify(device);
        assertTrue(jalneLin.isValid);
        assertEquals(List.of("Power Analysis Module", "1999-05-001", 2, 16, "Drive fixture"), List.of(jalneLin.getProductStr(),
                jalneLin.getCommsSerialNo(), jalneLin.commandEndpoint, jalneLin.endpointSize, jalneLin.getFixtureIdnInfo().getName()));
        // Identification leaves the device closed again.
        assertFalse(device.isOpened());

        // Passing "QTL1999-05-009" where the other calls pass "Unknown" makes that the listed
        // serial instead of the module's 1999-05-001.
        assertEquals("QTL1999-05-009", identify(UsbModule.create(module, "QTL1999-05-009", 16)).getCommsSerialNo());
    }

    @Test
    void failedSerialLeavesTheInterfaceInvalidAndALockedOneIsLeftAlone() throws Exception {
        QuarchModule module = new QuarchModule("127.0.0.1");
        // With no serial, *serial? gets FAIL: unknown command and the interface stays invalid.
        module.serial = null;
        assertFalse(identify(UsbModule.create(module, "Unknown", 16)).isValid);

        JalneLin locked = new JalneLin(UsbModule.create(module, "Unknown", 16), "test");
        // A device locked beforehand is not read: the product stays empty while isValid is true.
        locked.lockDevice();
        new USBScanner("test").getInterfaceInformation(locked);
        assertEquals(List.of("", true), List.of(locked.getProductStr(), locked.isValid));
    }

    @Test
    void scanLoopRunsWhereNoDeviceIsAttached() throws Exception {
        USBScanner scanner = new USBScanner("test");
        scanner.startScan();
        Thread.sleep(1000);
        scanner.shutdown();
        // With no device attached, a second of scanning leaves the list empty.
        assertTrue(scanner.getDetectedDevicesList().isEmpty());
    }

    @Test
    void commandOnAClosedInterfaceOpensTheDeviceAndClosesItAgain() throws Exception {
        UsbDevice device = UsbModule.create(new QuarchModule("127.0.0.1"), "Unknown", 16);
        JalneLin jalneLin = identify(device);
        CmdStruct cmd = new CmdStruct("*serial?");
        jalneLin.executeCommand(cmd);
        assertEquals(List.of("1999-05-001", ">"), cmd.getResponseLines());
        // A comms error and a device left open both fail this single check.
        assertFalse(cmd.isCommsError() || device.isOpened());
    }

    @Test
    void streamsTheNextBlockAfterEachSyncAck() throws Exception {
        DeviceRef deviceRef = new DeviceRef(null, event -> { }, identify(UsbModule.create(new QuarchModule("127.0.0.1"), "Unknown", 16)));
        assertTrue(deviceRef.getCanStream());
        for (int block = 0; block < 2; block++) {
            deviceRef.sendSyncAck();
            byte[] expected = new byte[UsbModule.STREAM_BLOCK_SIZE];
            // Byte i of block b holds b times the block size plus i, cast to byte and so wrapping
            // mod 256. Block 1 starts where block 0 ended, so a skipped or repeated block shows.
            for (int i = 0; i < expected.length; i++) expected[i] = (byte) (block * expected.length + i);
            assertArrayEquals(expected, deviceRef.readStream());
        }
    }
}
