/*
 * Polls USB for devices with one vendor id and keeps the inherited detected-device list in step
 * with them. The constructor builds a scheduler with one virtual thread, doScan schedules
 * performUSBScan on it, and shutdown cancels that task. Each pass rebuilds scannedDevices, reusing
 * JalneLin objects from the previous pass, then diffs it against prevScannedDevices. It probes new
 * devices with getInterfaceInformation and adds or removes entries in the detected list. Devices
 * whose probe left them invalid are parked in usbDevicesInUse and dropped from the list at the
 * start of the next pass.
 */
package jalneLin;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;

import lanviTra.FixtureIdnInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.codecrete.usb.Usb;
import net.codecrete.usb.UsbDevice;
import net.codecrete.usb.UsbEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class USBScanner extends DeviceScannerBase
{
	private static final Logger LOGGER = LoggerFactory.getLogger(USBScanner.class);

	/**
	 * Matches lines starting with "Fixture:" in any case, skips an optional QTL code of digits and
	 * dashes, and captures the rest as name; for "fixture: QTL12-3 Load Box" the name group is
	 * "Load Box".
	 */
	private static final Pattern FIXTURE_NAME_REGEX =
			Pattern.compile("Fixture:\\s*(QTL[0-9-]+)?\\s*(?<name>.*)", Pattern.CASE_INSENSITIVE);

	/**
	 * Filled with invalid devices at the end of a pass; the next pass removes each one from the
	 * detected list and then empties this list.
	 */
	private final List<JalneLin> usbDevicesInUse = new ArrayList<>();
	private final ScheduledExecutorService executorService;
	private ScheduledFuture<?> future        = null;

	/**
	 * The current and previous pass results; findExistingDevice carries JalneLin objects from one
	 * to the other by UsbDevice equality.
	 */
	private List<JalneLin> scannedDevices = new ArrayList<>();
	private List<JalneLin> prevScannedDevices = null;
	
	public USBScanner(String appName) throws IOException
	{
		super("USBScanner", appName);
		setScanState(DeviceScanState.NA);
		setScanSleepTime(300);
		// Threads are named usb-scanner-virtual-thread-0, -1 and so on; because the executor has a
		// single thread, passes of performUSBScan never overlap one another.
		ThreadFactory factory = Thread.ofVirtual().name("usb-scanner-virtual-thread-", 0).factory();
		executorService = Executors.newSingleThreadScheduledExecutor(factory);
	}

	@Override
	protected void doScan()
	{
		scanRunning = true;
		setScanState(DeviceScanState.INPROGRESS);
		// The first pass starts at once, and later ones start every getScanSleepTime()
		// milliseconds (300 unless changed); under fixed-rate scheduling an overrunning pass
		// delays the next rather than running alongside it.
		future = executorService.scheduleAtFixedRate(this::performUSBScan,0, getScanSleepTime(), TimeUnit.MILLISECONDS);
	}

	@Override
	public void shutdown()
	{
		if(future != null){
			// cancel(true) interrupts a pass in progress before the executor stops accepting work.
			future.cancel(true);
		}
		executorService.shutdown();
		scanRunning = false;
		super.shutdown();
	}

	private void performUSBScan()
	{
		List<JalneLin> newDevices = null;
		List<JalneLin> removedDevices = null;

		//Quick Clean up
		if(!usbDevicesInUse.isEmpty()){
			for (JalneLin cI : usbDevicesInUse){
				removeFromDeviceList(cI);
			}
			usbDevicesInUse.clear();
		}

    // The swap must come before getAttachedDevices, which looks up reusable objects in
    // prevScannedDevices; on the first pass that is the initial empty list, so every device found
    // counts as new.
    prevScannedDevices = scannedDevices;
    scannedDevices = new ArrayList<>();
    getAttachedDevices();

    // With no previous devices, all current ones are new; with no current devices, all previous
    // ones are removed; otherwise both directions come from listNeDiff.
    if(prevScannedDevices.isEmpty())
    {
      newDevices = new ArrayList<>(scannedDevices);
    }
    else if(scannedDevices.isEmpty()){
      removedDevices = prevScannedDevices;
    }
    else {
      newDevices = JalneLin.listNeDiff(scannedDevices, prevScannedDevices);
      removedDevices = JalneLin.listNeDiff(prevScannedDevices, scannedDevices);
    }

    //Handle Added Devices
    if(newDevices != null) {
      for (JalneLin ciUSB : newDevices) {
        getInterfaceInformation(ciUSB);
      }
    }
    //Handle Removed Devices
    if(removedDevices != null && !removedDevices.isEmpty()){
      removeDevices(removedDevices);
    }

    // An invalid device is taken out of scannedDevices, so the next pass finds nothing to reuse
    // and builds a fresh JalneLin for it. A device whose probe threw has the product "Unknown" and
    // is still listed until the next pass removes it.
    if (newDevices != null && !newDevices.isEmpty()) {
      for (JalneLin cI : newDevices) {
        if (cI.isValid) {
          addToDeviceList(cI);
        } else {
          scannedDevices.remove(cI);
          usbDevicesInUse.add(cI);
          if (cI.getProductStr().equalsIgnoreCase("unknown")) {
            addToDeviceList(cI);
          }
        }
      }
    }
  }

  private void getAttachedDevices()
  {
    List<UsbDevice> quarchDevices = Usb.findDevices(usbDevice -> usbDevice.getVendorId() == 5840);
    for (UsbDevice device : quarchDevices)
    {
      JalneLin jalneLin = findExistingDevice(prevScannedDevices, device);
      if (jalneLin == null){
        scannedDevices.add(new JalneLin(device, appName));
      }
      else {
        scannedDevices.add(jalneLin);
      }
    }
  }

  /**
   * Returns the first previous entry whose UsbDevice equals testDevice, or null when there is
   * none.
   */
  private JalneLin findExistingDevice(List<JalneLin> prevScannedDevices, UsbDevice testDevice){
    return prevScannedDevices.stream()
      .filter(jalneLin -> jalneLin.getUsbDevice().equals(testDevice))
      .findFirst()
      .orElse(null);
  }

	private void removeDevices(List<JalneLin>removedDevices){
		//find matching device from list of detected devices and remove them.
		List<JalneLin> toDelete = new ArrayList<>();
		for(JalneLin rCi : removedDevices){
			// Each removed device is tested with matches against every detected entry, so it can
			// delete several entries; the cast expects every detected entry to be a JalneLin.
			for(CommsInterfaceBase dCi : getDetectedDevicesList()){
				JalneLin ciu = (JalneLin) dCi;
				if (rCi.matches(ciu)) {
					toDelete.add(ciu);
				}
			}
		}
		for (JalneLin dCi : toDelete){
			removeFromDeviceList(dCi);
		}
	}

	@Override
	protected void getInterfaceInformation(CommsInterfaceBase ciBase)
	{
		JalneLin jalneLin = (JalneLin) ciBase;
		UsbDevice usbDevice = jalneLin.getUsbDevice();

		// A locked interface is skipped entirely, so the device keeps its current product, serial
		// and flags.
		if (!jalneLin.isInterfaceLocked())
		{
			try
			{
				usbDevice.open();
				// Interface 0 must be claimed before its endpoints are read and before createIO
				// lets commands be sent.
				usbDevice.claimInterface(0);
	      jalneLin.setProductStr(usbDevice.getProduct());

        String serialNumberFromUSBDevice = usbDevice.getSerialNumber();
        jalneLin.setCommsSerialNo(serialNumberFromUSBDevice); // pre-assert the serial number

        jalneLin.streamEndpoint = 1;

        // Get the highest-numbered endpoint for commands
        List<UsbEndpoint> endpoints = usbDevice.getInterface(0).getCurrentAlternate().getEndpoints();
        // The highest endpoint number in the current alternate setting becomes the command
        // endpoint, or 1 with no endpoints; its packet size falls back to 512 if no endpoint
        // matches.
        int maxEndpoint = endpoints.stream()
          .mapToInt(UsbEndpoint::getNumber)
          .max()
          .orElse(1);
        jalneLin.commandEndpoint = maxEndpoint;
        // Get the endpoint size for the command endpoint
        jalneLin.endpointSize = endpoints.stream()
          .filter(ep -> ep.getNumber() == maxEndpoint)
          .findFirst()
          .map(UsbEndpoint::getPacketSize)
          .orElse(512);
        jalneLin.createIO();

        jalneLin.forceUsbUnlock(); // make sure the interface is free and unlocked.
        // Devices in update mode get the serial "Blank". Others are sent *Serial? and marked
        // invalid if the command has a comms error, returns fewer than two lines, or its first
        // line contains "fail:".
        if(serialNumberFromUSBDevice.contains("Unknown"))
        {
          //Serial number not reported over USB -> ask the device for it
          if(jalneLin.getProductStr().contains("(Update Mode)"))
          {
            jalneLin.setCommsSerialNo("Blank");
          }
          else
          {
            CmdStruct sNoCmd = new CmdStruct("*Serial?");
            jalneLin.executeCommand(sNoCmd);
            if (!sNoCmd.isCommsError() && sNoCmd.getResponseLines().size() > 1 && !sNoCmd.getResponseLines().getFirst().toLowerCase().contains("fail:"))
            {
              jalneLin.setCommsSerialNo(sNoCmd.getResponseLines().getFirst());
            }
            else
            {
              jalneLin.isValid = false;
            }
          }
        }

        // Get the fixture name from the *idn? command
        CmdStruct idnCmd = new CmdStruct("*idn?");
        jalneLin.executeCommand(idnCmd);
        if (!idnCmd.isCommsError() &&
            idnCmd.getResponseLines().size() > 1 &&
            !idnCmd.getResponseLines().getFirst().toLowerCase().contains("fail:"))
        {
          // Every line is tried; if several match with non-empty names, the last one sets the
          // fixture info.
          for(String line: idnCmd.getResponseLines())
          {
            Matcher matcher = FIXTURE_NAME_REGEX.matcher(line);
            if (matcher.matches())
            {
              String fixtureName = matcher.group("name").trim();
              if (!fixtureName.isEmpty())
              {
                FixtureIdnInfo fixtureIdnInfo = new FixtureIdnInfo();
                fixtureIdnInfo.setName(fixtureName);
                jalneLin.setFixtureIdnInfo(fixtureIdnInfo);
              }
            }
          }
        }
        else
        {
          LOGGER.error("Error getting IDN from device with S/N {}", jalneLin.getCommsSerialNo());
        }

        // Only a probe that finishes without throwing clears isInUse; the catch sets it true.
        jalneLin.isInUse = false;
      }
			catch(Exception e)
			{
				// Access-denied failures are logged only at debug level. Every failure marks the
				// device invalid and in use and sets the product "Unknown", which makes
				// performUSBScan park the device but still list it.
				if(e.getMessage() != null && e.getMessage().contains("Access is denied")){
					LOGGER.debug("USB access denied for device {}", usbDevice.getSerialNumber(), e);
				}
				else{
					LOGGER.error("Error getting USB interface information",e);
				}
				jalneLin.isValid = false;
				jalneLin.isInUse = true;
				jalneLin.setProductStr("Unknown");
				jalneLin.setCommsSerialNo("QTL0000-00-000");
			}
			finally {
				// Runs whether the probe succeeded or threw, so the device is closed after every
				// attempt.
				usbDevice.close();
			}
		}
	}

	@Override public int getScanTimeout() {
		return 1000;
	}
}
