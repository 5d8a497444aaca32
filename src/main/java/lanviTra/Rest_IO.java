/*
 * Sends each command as its own HTTP GET to the module's REST port, with the URL-encoded command
 * as the path, and reads the reply body as response lines. Open and close only resolve the address
 * and set a flag, so the base class's open, transfer and close cycle opens no socket of its own.
 */
package lanviTra;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class Rest_IO extends EthIOBase {
    private boolean open = false;

    public Rest_IO(String ipAddress, int port) {
        super(ipAddress, port, CommsInterfaceType.ETHREST);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    // Each command is a request of its own: opening only resolves the address
    @Override
    public boolean open() {
        try {
            // If resolution fails, open returns false, perform skips the transfer, and the command
            // is marked as a comms error.
            remoteIPAddress = InetAddress.getByName(getIpAddress());
            open = true;
        } catch (UnknownHostException e) {
            open = false;
        }
        return open;
    }

    @Override
    public boolean close() {
        open = false;
        return true;
    }

    @Override
    protected void transfer(CmdStruct cmd) throws IOException {
        String url = "http://" + getIpAddress() + ":" + port + "/" + URLEncoder.encode(cmd.getCommand(), StandardCharsets.US_ASCII).replace("+", "%20"); // a path takes %20, not the form's +
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            cmd.addResponseLines(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).lines().toList());
        }
    }
}
