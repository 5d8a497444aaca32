/*
 * Fills the three given holders from one locate reply. The sender address becomes the IP, the text
 * is split into records on CR LF, and each record's first character selects where the rest of the
 * record goes. Afterwards the serial gets its QTL prefix, and packetError marks a reply that has
 * no serial or none of the REST, TCP or Telnet ports.
 */
package lanviTra;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;

/**
 * Decodes a module's reply to the locate datagram: host name, MAC address, then tagged records.
 */
public class UDPPacketDecoder {

    public static void decodeLocatePacket(DatagramPacket packet, LocateDataBlock locateDataBlock, IDNInfo idnInfo, FixtureIdnInfo fixtureIdnInfo) {
        // Offset and length limit decoding to the received bytes rather than the whole buffer.
        // ISO-8859-1 maps each byte to exactly one char, so tag bytes can be matched as chars.
        String[] records = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.ISO_8859_1).split("\r\n");
        locateDataBlock.setIpAddr(packet.getAddress().getHostAddress());
        locateDataBlock.setHostName(records[0]);
        // Starts at 2 to skip the host name and MAC records. Empty records are skipped so that
        // charAt(0) cannot fail. Unknown tags are ignored, and a record holding only a tag gives
        // an empty value.
        for (int i = 2; i < records.length; i++) {
            if (records[i].isEmpty()) continue;
            String value = records[i].substring(1);
            switch (records[i].charAt(0)) {
                case 0x80 -> idnInfo.setProdString(value);
                case 0x81 -> idnInfo.setBootLoader(value);
                case 0x83 -> idnInfo.setSerialNo(value);
                case 0x84 -> locateDataBlock.setRestPortStr(value);
                case 0x85 -> locateDataBlock.setTcpPortStr(value);
                case 0x86 -> idnInfo.setEnclosureSerialNo(value);
                case 0x87 -> idnInfo.setEnclosurePosition(value);
                case 0x88 -> locateDataBlock.setTelnetPortStr(value);
                case 0x8C -> fixtureIdnInfo.setName(value);
                case 0x8D -> fixtureIdnInfo.setFpga_1(value);
            }
        }
        idnInfo.postSetup();
        locateDataBlock.packetError = idnInfo.getSerialNo() == null || !(locateDataBlock.hasRestPort() || locateDataBlock.hasTCPPort() || locateDataBlock.hasTelnetPort());
    }
}
