/*
 * Only the methods handled in invoke answer; any other UsbDevice method throws
 * UnsupportedOperationException, whereas a real library device implements them all.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import net.codecrete.usb.UsbAlternateInterface;
import net.codecrete.usb.UsbDevice;
import net.codecrete.usb.UsbEndpoint;
import net.codecrete.usb.UsbException;
import net.codecrete.usb.UsbInterface;
import net.codecrete.usb.UsbTimeoutException;

/**
 * STAND-IN, not part of qcinterface: plays one Quarch module on USB (a device these machines lack) as a
 * net.codecrete.usb.UsbDevice made with a Proxy; only the methods that qcinterface calls answer.
 * Interface 0 has the stream endpoint 1 and the command endpoint 2. Commands get QuarchModule's answers,
 * read back in packets of packetSize bytes; each sync ack (0x06 on endpoint 1) queues the next stream block.
 */
public class UsbModule implements InvocationHandler {
    public static final int STREAM_BLOCK_SIZE = 16;
    private final QuarchModule module;
    private final String usbSerial;
    private final int packetSize;
    private final Deque<byte[]> commandIn = new ArrayDeque<>();
    private final Deque<byte[]> streamIn = new ArrayDeque<>();
    private int streamCount = 0;
    private boolean opened = false;

    private UsbModule(QuarchModule module, String usbSerial, int packetSize) {
        this.module = module;
        this.usbSerial = usbSerial;
        this.packetSize = packetSize;
    }

    /** A USB module that answers as the given module; usbSerial is what USB reports ("Unknown" when none). */
    public static UsbDevice create(QuarchModule module, String usbSerial, int packetSize) {
        return proxy(UsbDevice.class, new UsbModule(module, usbSerial, packetSize));
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        return switch (method.getName()) {
            case "getVendorId" -> 5840;
            case "getProduct" -> module.name;
            case "getSerialNumber" -> usbSerial;
            case "isOpened" -> opened;
            case "open" -> {
                if (opened) throw new UsbException("the device is already open");
                opened = true;
                yield null;
            }
            case "close" -> {
                opened = false;
                yield null;
            }
            case "claimInterface" -> {
                checkOpen();
                yield null;
            }
            case "getInterface" -> proxy(UsbInterface.class, Map.of("getCurrentAlternate", proxy(UsbAlternateInterface.class,
                    Map.of("getEndpoints", List.of(endpoint(1, STREAM_BLOCK_SIZE), endpoint(2, packetSize))))));
            case "transferOut" -> {
                transferOut((int) args[0], (byte[]) args[1]);
                yield null;
            }
            // The timeout argument is ignored: an empty queue throws UsbTimeoutException at once,
            // whereas the library waits up to the timeout for data.
            case "transferIn" -> {
                checkOpen();
                byte[] data = ((int) args[0] == 1 ? streamIn : commandIn).poll();
                if (data == null) throw new UsbTimeoutException("no data");
                yield data;
            }
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "USB module stand-in " + usbSerial;
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private void transferOut(int endpoint, byte[] data) {
        checkOpen();
        // Any other data on endpoint 1 is dropped here, whereas the library would send it to the
        // device.
        if (endpoint == 1 && data.length == 1 && data[0] == 0x06) {
            byte[] block = new byte[STREAM_BLOCK_SIZE];
            for (int i = 0; i < block.length; i++) block[i] = (byte) streamCount++;
            streamIn.add(block);
        } else if (endpoint == 2) {
            byte[] answer = module.answer(new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
            for (int i = 0; i < answer.length; i += packetSize) {
                commandIn.add(Arrays.copyOfRange(answer, i, Math.min(answer.length, i + packetSize)));
            }
        }
    }

    private void checkOpen() {
        if (!opened) throw new UsbException("the device is not open");
    }

    private static UsbEndpoint endpoint(int number, int size) {
        return proxy(UsbEndpoint.class, Map.of("getNumber", number, "getPacketSize", size));
    }

    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return proxy(type, (proxy, method, args) -> answers.get(method.getName()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
