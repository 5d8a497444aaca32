/*
 * Groups the interfaces through which one module was found, under the serial number of the first
 * interface. When interfaces are added through addCommsInterface, it keeps at most one per type.
 * details and detailsConflicts are public for callers to fill, e.g. through IDNInfo.mergeIdnInfo;
 * nothing here reads them.
 */
package device;

import commsInterface.CommsInterfaceBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One module: its interfaces and the details it gave.
 */
public class DeviceBase {
    public final Map<String, String> details = new LinkedHashMap<>();
    public final List<String> detailsConflicts = new ArrayList<>();
    private final List<CommsInterfaceBase> commsInterfaces = new CopyOnWriteArrayList<>();
    private final String commsSerialNo;

    public DeviceBase(CommsInterfaceBase commsInterface) {
        commsInterfaces.add(commsInterface);
        // The serial number is fixed here from the first interface; interfaces added later do not
        // change it.
        commsSerialNo = commsInterface.getCommsSerialNo();
    }

    public List<CommsInterfaceBase> getCommsInterfaces() {
        return commsInterfaces;
    }

    public String getCommsSerialNo() {
        return commsSerialNo;
    }

    /**
     * Adds the QTL prefix unless it is already there, e.g. "1234" gives "QTL1234". A null serial
     * throws NullPointerException.
     */
    public String getUserSerialNumber() {
        return commsSerialNo.startsWith("QTL") ? commsSerialNo : "QTL" + commsSerialNo;
    }

    /**
     * Returns the first interface, in list order, whose isOpen is true, or null when none is open.
     */
    public CommsInterfaceBase getOpenInterface() {
        return commsInterfaces.stream().filter(CommsInterfaceBase::isOpen).findFirst().orElse(null);
    }

    public CommsInterfaceBase getInterface(int index) {
        // An index past the end gives null, but a negative index throws IndexOutOfBoundsException.
        return index < commsInterfaces.size() ? commsInterfaces.get(index) : null;
    }

    /**
     * @return false when an interface of the same type at another address is already there
     */
    public boolean addCommsInterface(CommsInterfaceBase commsInterface) {
        // Only the first interface of the same type is checked. If it has the same address, this
        // returns true without adding, so a repeat is not stored twice; if the address differs, it
        // returns false.
        for (CommsInterfaceBase known : commsInterfaces) {
            if (known.getCommsInterfaceType() == commsInterface.getCommsInterfaceType()) {
                return known.getCommsInterfaceAddress().equals(commsInterface.getCommsInterfaceAddress());
            }
        }
        // Reached only when no interface of this type exists yet; add on this list always returns
        // true.
        return commsInterfaces.add(commsInterface);
    }

    public void removeCommsInterface(CommsInterfaceBase commsInterface) {
        commsInterfaces.remove(commsInterface);
    }
}
