/*
 * Carries one device change: the device, the interface involved and the event kind.
 */
package device;

import commsInterface.CommsInterfaceBase;

public record DeviceChangeEventData(DeviceRef deviceRef, CommsInterfaceBase commsInterface, DeviceChangeEventTypes eventType) {
}
