/*
 * Checks locate reply decoding and IDN line parsing on data built in memory, with no network
 * traffic.
 */
package lanviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class LanRulesTest {
    private final LocateDataBlock locateDataBlock = new LocateDataBlock();
    private final IDNInfo idnInfo = new IDNInfo();
    private final FixtureIdnInfo fixtureIdnInfo = new FixtureIdnInfo();

    private void decode(String... records) throws Exception {
        byte[] data = (String.join("\r\n", records) + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        UDPPacketDecoder.decodeLocatePacket(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.7"), 30303),
                locateDataBlock, idnInfo, fixtureIdnInfo);
    }

    @Test
    void locateReplyRecordsAreDecoded() throws Exception {
        decode("host", "00:50:C2:00:05:01", "\u0080PAM", "\u00831999-05-001", "\u00859760", "\u008CDrive fixture");
        assertFalse(locateDataBlock.packetError);
        // The IP comes from the packet's source rather than the records, and the serial gains the
        // QTL prefix.
        assertEquals(List.of("127.0.0.7", "9760", "QTL1999-05-001", "PAM", "Drive fixture"), List.of(locateDataBlock.getIpAddr(),
                locateDataBlock.getTcpPortStr(), idnInfo.getSerialNo(), idnInfo.getProdString(), fixtureIdnInfo.getName()));
        // Without 84 or 88 records, neither a REST nor a Telnet port is set.
        assertFalse(locateDataBlock.hasRestPort() || locateDataBlock.hasTelnetPort());
    }

    @Test
    void locateReplyWithoutSerialIsAnError() throws Exception {
        decode("host", "00:50:C2:00:05:01", "\u0080PAM", "\u00859760");
        // A reply missing the 83 serial record is flagged as an error.
        assertTrue(locateDataBlock.packetError);
    }

    @Test
    void locateReplyWithoutPortIsAnError() throws Exception {
        decode("host", "00:50:C2:00:05:01", "\u00831999-05-001");
        // A reply missing the 85 TCP port record is flagged as an error as well.
        assertTrue(locateDataBlock.packetError);
    }

    @Test
    void idnLinesAreParsedAndPostSetupAddsQtlOnce() {
        IDNInfo idn = new IDNInfo(List.of("Name: PAM", "Serial#: 1999-05-001", "Fixture: QTL2347-01 Drive", ">"));
        idn.postSetup();
        assertEquals(List.of("PAM", "QTL1999-05-001"), List.of(idn.getProdString(), idn.getSerialNo()));
        // A second postSetup leaves "QTL1999-05-001" as it is, so the prefix is added only once.
        idn.postSetup();
        assertEquals("QTL1999-05-001", idn.getSerialNo());
    }
}
