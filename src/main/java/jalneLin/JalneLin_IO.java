/*
 * Runs commands and stream transfers over a JalneLin's USB endpoints through CommsIOBase.perform,
 * which opens the device when it is not open and closes it afterwards unless it is held. A command
 * goes out as text ending in CR LF on the command endpoint, and the reply is read until the prompt
 * line. Sync acks and stream reads use the stream endpoint. ownsDevice records whether this object
 * opened the device, so that close leaves alone a device opened elsewhere.
 */
package jalneLin;

import commandBase.CmdStruct;

import commsInterface.CommsIOBase;

import java.nio.charset.StandardCharsets;

import net.codecrete.usb.UsbDevice;

/**
 * Commands and the stream over the endpoints of a JalneLin.
 */
class JalneLin_IO extends CommsIOBase
{
	private static final int TIMEOUT_MS = 3000;
	private static final byte SYNC_ACK = 0x06;
	private final JalneLin jalneLin;
	private final UsbDevice usbDevice;
	private boolean ownsDevice = false;

	JalneLin_IO(JalneLin jalneLin)
	{
		this.jalneLin = jalneLin;
		this.usbDevice = jalneLin.getUsbDevice();
	}

	@Override
	public boolean isOpen()
	{
		return usbDevice.isOpened();
	}

	@Override
	public boolean open()
	{
		usbDevice.open();
		// Set before claimInterface, so if the claim throws, perform's close still closes the
		// device this call opened.
		ownsDevice = true;
		usbDevice.claimInterface(0);
		return true;
	}

	// A device that another part (USBScanner) opened is left to it to close
	@Override
	public boolean close()
	{
		if (ownsDevice)
		{
			ownsDevice = false;
			usbDevice.close();
		}
		return true;
	}

	@Override
	protected void transfer(CmdStruct cmd)
	{
		usbDevice.transferOut(jalneLin.commandEndpoint, (cmd.getCommand() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		StringBuilder text = new StringBuilder("\n");
		// The leading newline lets a reply that is only the prompt ">\r\n" still end with
		// "\n>\r\n". The loop ends only on that tail. A read that gets no data within 3000 ms
		// throws, and perform turns that into a comms error.
		while (!text.toString().endsWith("\n>\r\n"))
		{
			text.append(new String(usbDevice.transferIn(jalneLin.commandEndpoint, TIMEOUT_MS), StandardCharsets.ISO_8859_1));
		}
		// Drops the added newline and then splits on line breaks, so "\nOK\r\n>\r\n" gives the
		// lines ["OK", ">"], with the prompt last.
		cmd.addResponseLines(text.substring(1).lines().toList());
	}

	@Override
	public void sendSyncAck()
	{
		// The non-null result matters: perform closes the device when the result is null, even if
		// it is held.
		perform(() -> {
			usbDevice.transferOut(jalneLin.streamEndpoint, new byte[] {SYNC_ACK});
			return true;
		});
	}

	@Override
	public byte[] readStream()
	{
		// Returns null when the read fails or times out, because perform gives null on any
		// exception.
		return perform(() -> usbDevice.transferIn(jalneLin.streamEndpoint, TIMEOUT_MS));
	}
}
