package commsInterface;

import commandBase.CmdStruct;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transport of one interface, with the connection rules that every transport follows.
 */
public abstract class CommsIOBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommsIOBase.class);
    private boolean hold = false;
    private boolean forceCloseFlag = false;

    public abstract boolean isOpen();

    public abstract boolean open();

    public abstract boolean close();

    /**
     * Sends the command on the open connection and adds the module's response lines to it.
     */
    protected abstract void transfer(CmdStruct cmd) throws IOException;

    public void executeCommand(CmdStruct cmd) {
        if (perform(() -> {
            transfer(cmd);
            return cmd;
        }) == null) {
            cmd.setCommsError(true);
        }
    }

    /**
     * Runs a transfer, opening the connection when needed and closing it afterwards unless held.
     *
     * @return the transfer's result, or null on a transport failure
     */
    protected <T> T perform(Callable<T> transfer) {
        T result = null;
        try {
            if (isOpen() || open()) {
                result = transfer.call();
            }
        } catch (Exception e) {
            LOGGER.debug("Transfer failed", e);
        }
        if (result == null || !hold || forceCloseFlag) {
            forceCloseFlag = false;
            close();
        }
        return result;
    }

    public void holdOpen() {
        hold = true;
    }

    public void forceClose() {
        hold = false;
        close();
    }

    public void setForceCloseFlag() {
        forceCloseFlag = true;
    }

    // Only USB streams
    public byte[] readStream() {
        return null;
    }

    public void sendSyncAck() {
    }
}
