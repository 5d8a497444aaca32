/*
 * Transport kinds. getText gives the short label that forms the first part of an interface's
 * unique id, e.g. ETHTCP gives "TCP".
 */
package commsInterface;

public enum CommsInterfaceType {
    USB("USB"),
    ETHTCP("TCP"),
    ETHREST("REST"),
    ETHTELNET("Telnet"),
    SERIAL("Serial"),
    CONTROLLER("Controller"),
    VIRTUAL("Virtual");

    private final String text;

    CommsInterfaceType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
