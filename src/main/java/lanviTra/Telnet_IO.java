/*
 * Same transport as TCP_IO under the Telnet type, except that the first reply line is moved out of
 * the response lines and into the probable echo.
 */
package lanviTra;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;

import java.io.IOException;

public class Telnet_IO extends TCP_IO {

    public Telnet_IO(String ipAddress, int port) {
        super(ipAddress, port, CommsInterfaceType.ETHTELNET);
    }

    @Override
    protected void transfer(CmdStruct cmd) throws IOException {
        super.transfer(cmd);
        // The module echoes the command line before it answers
        cmd.setProbableEcho(cmd.getResponseLines().removeFirst());
    }
}
