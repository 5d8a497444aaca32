/*
 * USB interface of a module, addressed by its USB serial number with an empty port and marked as
 * able to stream. createIO must run before any IO call. The endpoint fields must be set before
 * commands or stream reads, because JalneLin_IO reads them on every transfer.
 */
package jalneLin;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;

import net.codecrete.usb.UsbDevice;

/**
 * The USB interface of a module.
 */
public class JalneLin extends CommsInterfaceBase
{
	public int streamEndpoint;
	public int commandEndpoint;
	public int endpointSize;
	private final UsbDevice usbDevice;

	public JalneLin(UsbDevice usbDevice, String appName)
	{
		super(CommsInterfaceType.USB, usbDevice.getSerialNumber(), "", appName);
		this.usbDevice = usbDevice;
		getMyFeatures().canStream = true;
	}

	public UsbDevice getUsbDevice()
	{
		return usbDevice;
	}

	public void createIO()
	{
		io = new JalneLin_IO(this);
	}

	public void forceUsbUnlock()
	{
		forceLockFlag(false);
	}

	@Override
	public boolean matches(CommsInterfaceBase other)
	{
		// Compares the wrapped UsbDevice objects rather than the unique id, which is built from
		// the serial number.
		return other instanceof JalneLin jalneLin && usbDevice.equals(jalneLin.usbDevice);
	}
}
