/*
 * Scans the LAN and USB for three seconds and probes the given address over TCP when the locate
 * scan lists nothing. It prints every interface found, then builds a DeviceRef on the first LAN
 * interface to enquire it and run each further argument as a command.
 */
package examples;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;

import device.DeviceRef;

import jalneLin.USBScanner;

import java.util.ArrayList;
import java.util.List;

import lanviTra.EthScanner;

/**
 * A caller of qcinterface: finds modules on the LAN and USB, identifies the first LAN one and runs commands on it.
 * Arguments: [address of the module, default 127.0.0.1] [command ...]; see the README for the command that runs it.
 */
public class LanExample {

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        EthScanner ethScanner = new EthScanner("LanExample");
        USBScanner usbScanner = new USBScanner("LanExample");
        ethScanner.startScan();
        usbScanner.startScan();
        Thread.sleep(3000);
        if (ethScanner.getDetectedDevicesList().isEmpty()) {
            // scanIPAddress returns whether the address answered, and an answering module joins
            // the same detected list read below.
            System.out.println("The locate scan found nothing; scanning " + address + ": " + ethScanner.scanIPAddress(address));
        }
        List<CommsInterfaceBase> found = new ArrayList<>(ethScanner.getDetectedDevicesList());
        found.addAll(usbScanner.getDetectedDevicesList());
        for (CommsInterfaceBase ci : found) {
            System.out.println(ci.getCommsInterfaceType().getText() + " " + ci.getCommsInterfaceAddress() + ":" + ci.getPortNumber()
                    + " " + ci.getCommsSerialNo() + " " + ci.getProductStr());
        }

        // Only a LAN interface is used for the DeviceRef, so a module found only over USB is
        // listed but not enquired.
        if (ethScanner.getDetectedDevicesList().isEmpty()) {
            System.out.println("No module answered at " + address);
        } else {
            // No event queue is passed, so events go only to the printing handler.
            DeviceRef deviceRef = new DeviceRef(null, event -> System.out.println("Event: " + event), ethScanner.getDetectedDevicesList().getFirst());
            System.out.println("enquire: " + deviceRef.enquire());
            // Details and conflicts are guarded against null before they are joined.
            System.out.println("Details: " + String.join(", ", deviceRef.getDetails() == null ? new String[0] : deviceRef.getDetails()));
            System.out.println("Conflicts: " + (deviceRef.getConflicts() == null ? "none" : String.join(", ", deviceRef.getConflicts())));
            for (int i = 1; i < args.length; i++) {
                CmdStruct cmd = new CmdStruct(args[i]);
                deviceRef.executeCommand(cmd);
                // On a comms error the response lines are not printed.
                System.out.println(args[i] + " -> " + (cmd.isCommsError() ? "comms error" : String.join(" | ", cmd.getResponseLines())));
            }
        }
        ethScanner.shutdown();
        usbScanner.shutdown();
        System.exit(0);
    }
}
