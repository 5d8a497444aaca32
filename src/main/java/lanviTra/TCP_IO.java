/*
 * Line-based command transport over a TCP socket. open connects with a 3000 ms limit and uses the
 * same value as the read timeout. transfer writes the command with CR LF and reads lines until one
 * is exactly ">". close drops the socket. Telnet_IO reuses all this through the protected
 * constructor under its own type.
 */
package lanviTra;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCP_IO extends EthIOBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(TCP_IO.class);
    private Socket socket = null;
    private BufferedReader reader;

    public TCP_IO(String ipAddress, int port) {
        this(ipAddress, port, CommsInterfaceType.ETHTCP);
    }

    protected TCP_IO(String ipAddress, int port, CommsInterfaceType commsType) {
        super(ipAddress, port, commsType);
    }

    @Override
    public boolean isOpen() {
        // Only tracks whether a socket object exists. A peer that has gone away shows up on the
        // next read, which perform then treats as a failure and closes.
        return socket != null;
    }

    @Override
    public boolean open() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(getIpAddress(), port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            remoteIPAddress = socket.getInetAddress();
            return true;
        } catch (IOException e) {
            LOGGER.debug("Could not connect to {}:{}", getIpAddress(), port, e);
            // Clears the half-made socket so that isOpen reports false and the next perform tries
            // a fresh connect.
            close();
            return false;
        }
    }

    @Override
    public boolean close() {
        // The field is cleared first, then try-with-resources closes the old socket. With no
        // socket it skips the close, and a close error is only logged, so this always returns
        // true.
        try (Socket closing = socket) {
            socket = null;
        } catch (IOException e) {
            LOGGER.debug("Error while closing the connection to {}", getIpAddress(), e);
        }
        return true;
    }

    @Override
    protected void transfer(CmdStruct cmd) throws IOException {
        socket.getOutputStream().write((cmd.getCommand() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        String line;
        do {
            // A read that waits longer than 3000 ms throws SocketTimeoutException, and end of
            // stream throws EOFException. Either one reaches perform as a failure, with the lines
            // read so far left in cmd. The prompt ">" itself is kept as the last line.
            line = reader.readLine();
            if (line == null) throw new EOFException("Connection closed by " + getIpAddress());
            cmd.addResponseLine(line);
        } while (!line.equals(">"));
    }
}
