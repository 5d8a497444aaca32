/*
 * Contract for IO calls on an interface: connection control, commands, stream reads, sync acks and
 * the lock flag. CommsInterfaceBase implements it and forwards all but the lock calls to its IO
 * object.
 */
package commsInterface;

import commandBase.CmdStruct;

public interface IFCommsIO {
    boolean isOpen();

    boolean open();

    boolean close();

    byte[] readStream();

    void holdOpen();

    void forceClose();

    void setForceCloseFlag();

    void lockDevice();

    void unlockDevice();

    void forceLockFlag(boolean value);

    void executeCommand(CmdStruct cmd);

    void sendSyncAck();
}
