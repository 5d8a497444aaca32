package Quarch;

/**
 * Receives the change events of a library object; handed in by the library's caller.
 */
public interface QChangeHandler<T> {
    /**
     * Takes one event per call; DeviceRefTest receives each interface removal through it.
     */
    void fire(T data);
}
