/*
 * Scan state held by DeviceScannerBase; shutdown sets it back to NA, which is also its starting
 * value.
 */
package Scan;

public enum DeviceScanState {
    NA,
    INPROGRESS
}
