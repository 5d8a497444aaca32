/*
 * Keeps a module's identity details as ordered key/value text. They are filled either from "Key:
 * Value" reply lines or by setters under fixed keys. postSetup normalises the serial so it starts
 * with QTL, and mergeIdnInfo copies the details into a device's map while recording disagreements.
 */
package lanviTra;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The identity details of a module, as the "Key: Value" lines of its *idn? answer.
 */
public class IDNInfo {
    private final Map<String, String> info = new LinkedHashMap<>();

    public IDNInfo() {
    }

    public IDNInfo(List<String> idnLines) {
        for (String line : idnLines) {
            int colon = line.indexOf(':');
            // colon > 0 skips lines with no colon and lines that start with one, so an empty key
            // is never stored. A later line with the same key replaces the earlier value. For
            // example, "Serial#: 1234 " stores "Serial#" -> "1234".
            if (colon > 0) {
                info.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    public String getProdString() {
        return info.get("Name");
    }

    public void setProdString(String prodString) {
        info.put("Name", prodString);
    }

    public void setBootLoader(String bootLoader) {
        info.put("Bootloader", bootLoader);
    }

    public String getSerialNo() {
        return info.get("Serial#");
    }

    public void setSerialNo(String serialNo) {
        info.put("Serial#", serialNo);
    }

    public void setEnclosureSerialNo(String enclosureSerialNo) {
        info.put("Enclosure#", enclosureSerialNo);
    }

    public void setEnclosurePosition(String enclosurePosition) {
        info.put("Position", enclosurePosition);
    }

    /**
     * For example, "1234" becomes "QTL1234", while "QTL1234" and a missing serial are left
     * unchanged.
     */
    public void postSetup() {
        String serialNo = getSerialNo();
        if (serialNo != null && !serialNo.startsWith("QTL")) {
            setSerialNo("QTL" + serialNo);
        }
    }

    public int getPortAsInt(String port) {
        // Throws NumberFormatException for text that is not a whole number after trimming, and
        // NullPointerException for null.
        return Integer.parseInt(port.trim());
    }

    /**
     * Adds these details to a device's details; a key that already has another value adds a conflict line.
     */
    public void mergeIdnInfo(Map<String, String> details, List<String> conflicts) {
        info.forEach((key, value) -> {
            // putIfAbsent keeps the value already there, so the first source wins and a differing
            // later value only adds a line. For example, Name "A" followed by Name "B" keeps "A"
            // and adds "Name: A / B"; an equal value adds nothing.
            String known = details.putIfAbsent(key, value);
            if (known != null && !known.equals(value)) {
                conflicts.add(key + ": " + known + " / " + value);
            }
        });
    }
}
