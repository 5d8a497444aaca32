package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * STAND-IN, not part of qcinterface: plays one Quarch module (hardware these machines lack) on the LAN.
 * It answers the locate datagram on UDP 30303, serves TCP, Telnet (echoing each command line) and REST
 * on the ports it is given (0: not served), can advertise itself over mDNS, and computes every answer
 * from its settings. UsbModule gives the same answers over USB.
 * Run on its own: QuarchModule [bindAddress] (default 127.0.0.1; TCP 9760, REST 80, Telnet 23).
 */
public class QuarchModule {
    private static final String LOCATE = "Discovery: Who is out there?\0\n";
    public String serial = "1999-05-001";
    public String name = "Power Analysis Module";
    public String enclosure = "QTL1999-05-001";
    public String hostName = "QTL1999-05-001";
    public String mac = "00:50:C2:00:05:01";
    public String fixture = null;
    public int tcpPort = 9760, restPort = 80, telnetPort = 23;
    public boolean locate = true, mdns = false;
    private final InetAddress bindAddress;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();

    public QuarchModule(String bindAddress) throws IOException {
        this.bindAddress = InetAddress.getByName(bindAddress);
    }

    public static void main(String[] args) throws IOException {
        QuarchModule module = new QuarchModule(args.length > 0 ? args[0] : "127.0.0.1");
        module.mdns = true;
        module.start();
        System.out.println("Module stand-in QTL" + module.serial + " on " + module.bindAddress.getHostAddress() + ": TCP " + module.tcpPort + ", REST " + module.restPort
                + ", Telnet " + module.telnetPort + ", locate and mDNS");
    }

    /** The module's answer to a command: its response lines and the prompt line, each ended by CR LF. */
    public String answer(String command) {
        String c = command.trim().toLowerCase();
        List<String> lines = new ArrayList<>();
        if (c.equals("*serial?") && serial != null) {
            lines.add(serial);
        } else if (c.equals("*idn?")) {
            lines.addAll(List.of("Name: " + name, "Enclosure#: " + enclosure, "HostName: " + hostName));
            if (fixture != null) lines.add("Fixture: " + fixture);
        } else {
            // Only *serial? and *idn? are answered here, and any other command gives FAIL: unknown
            // command, while a real module accepts many more commands.
            lines.add("FAIL: unknown command");
        }
        lines.add(">");
        return String.join("\r\n", lines) + "\r\n";
    }

    public void start() throws IOException {
        if (tcpPort > 0) serve(new ServerSocket(tcpPort, 50, bindAddress), false);
        if (telnetPort > 0) serve(new ServerSocket(telnetPort, 50, bindAddress), true);
        if (restPort > 0) {
            HttpServer http = HttpServer.create(new InetSocketAddress(bindAddress, restPort), 0);
            http.createContext("/", exchange -> {
                byte[] body = answer(exchange.getRequestURI().getPath().substring(1)).getBytes(StandardCharsets.ISO_8859_1);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            http.start();
            open.add(() -> http.stop(0));
        }
        if (locate) {
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress(bindAddress, 30303));
            open.add(udp);
            run(() -> answerLocates(udp));
        }
        if (mdns) {
            JmDNS jmdns = JmDNS.create(bindAddress, hostName);
            open.add(jmdns);
            jmdns.registerService(ServiceInfo.create("_http._tcp.local.", "QTL" + serial, restPort, 0, 0, records()));
        }
    }

    /** Closes all and waits for its threads, so that its ports are free again. */
    public void stop() throws Exception {
        for (Closeable closeable : open) closeable.close();
        for (Thread thread : threads) thread.join();
        open.clear();
        threads.clear();
    }

    private void run(Runnable task) {
        threads.add(Thread.ofVirtual().start(task));
    }

    /** The locate records, keyed by their tag in hex as the mDNS TXT keys are. */
    private Map<String, String> records() {
        Map<String, String> records = new LinkedHashMap<>();
        records.put("80", name);
        if (serial != null) records.put("83", serial);
        if (restPort > 0) records.put("84", String.valueOf(restPort));
        if (tcpPort > 0) records.put("85", String.valueOf(tcpPort));
        records.put("86", enclosure);
        if (telnetPort > 0) records.put("88", String.valueOf(telnetPort));
        if (fixture != null) records.put("8C", fixture);
        return records;
    }

    private void answerLocates(DatagramSocket udp) {
        byte[] buffer = new byte[1500];
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                udp.receive(request);
                if (!new String(buffer, 0, request.getLength(), StandardCharsets.ISO_8859_1).equals(LOCATE)) continue;
                StringBuilder reply = new StringBuilder(hostName + "\r\n" + mac + "\r\n");
                records().forEach((tag, value) -> reply.append((char) Integer.parseInt(tag, 16)).append(value).append("\r\n"));
                byte[] data = reply.toString().getBytes(StandardCharsets.ISO_8859_1);
                udp.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void serve(ServerSocket server, boolean echo) {
        open.add(server);
        run(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    open.add(socket);
                    run(() -> session(socket, echo));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    private void session(Socket socket, boolean echo) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1))) {
            OutputStream out = socket.getOutputStream();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                out.write(((echo ? line + "\r\n" : "") + answer(line)).getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            // the host closed the connection
        }
    }
}
