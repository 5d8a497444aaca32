/*
 * Kinds of device change event; removal of an interface is the only kind defined.
 */
package device;

public enum DeviceChangeEventTypes {
    InterfaceWasRemoved
}
