package lorveto.discovery.tool;

import static lorveto.discovery.tool.LLDPControllerTest.assertRow;
import static lorveto.discovery.tool.LLDPControllerTest.rowsWithMac;
import static lorveto.discovery.tool.LLDPTest.join;
import static lorveto.discovery.tool.LLDPTest.macBytes;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MNDPControllerTest
{
    @BeforeAll
    static void startCapture() throws Exception
    {
        Platform.startup(() -> {});
        new MNDPController().startMNDPPacketsCapture();
    }

    static byte[] tlv(int type, byte[] value)
    {
        // Type and length are written as big-endian shorts, ByteBuffer's default order. For
        // example, type 5 with 9 bytes of value starts 00 05 00 09.
        return ByteBuffer.allocate(4 + value.length).putShort((short) type).putShort((short) value.length).put(value).array();
    }

    /** A 4-byte header, then the TLVs. */
    static byte[] datagram(byte[]... tlvs)
    {
        return join(new byte[4], join(tlvs));
    }

    static void send(byte[] data) throws Exception
    {
        try (DatagramSocket socket = new DatagramSocket()) {
            // A new socket for each send uses an ephemeral source port and closes right away.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 5678));
        }
    }

    static List<Packet> awaitRows(String mac) throws Exception
    {
        // Waits up to about five seconds for the first row, then 200 ms more so that a late
        // duplicate would also show up.
        for (int i = 0; i < 50 && rowsWithMac(mac).isEmpty(); i++) Thread.sleep(100);
        Thread.sleep(200);
        return rowsWithMac(mac);
    }

    @Test
    void mndpDatagramGivesOneRow() throws Exception
    {
        byte[] data = datagram(tlv(1, macBytes("00:04:56:44:55:66")), tlv(5, "mt-router".getBytes()),
                tlv(7, "6.49.10".getBytes()), tlv(8, "RouterOS".getBytes()), tlv(10, new byte[] {1, 2, 3, 4}));
        send(data);
        // Sending the same data twice checks that a repeated announcement still gives one row.
        send(data);

        List<Packet> rows = awaitRows("00:04:56:44:55:66");
        assertEquals(1, rows.size());
        // The expected IP is the loopback address that the datagram was sent from.
        assertRow(rows.get(0), "mt-router", "RouterOS", "6.49.10", "127.0.0.1");
    }

    @Test
    void eachDatagramIsParsedAlone() throws Exception
    {
        // It fills the 1500-byte receive buffer.
        byte[] longer = join(datagram(tlv(1, macBytes("00:04:56:00:00:0A")), tlv(5, "stale".getBytes()),
                tlv(10, new byte[1471])), new byte[] {0, 5});
        // The length adds up to the buffer size: a 4-byte header, a 10-byte MAC TLV, a 9-byte
        // identity TLV, a 1475-byte padding TLV and 2 trailing bytes make 1500.
        send(longer);
        // Shorter, so a reused buffer would still hold the identity TLV above after its MAC.
        send(datagram(tlv(1, macBytes("00:04:56:77:88:99"))));

        List<Packet> rows = awaitRows("00:04:56:77:88:99");
        assertEquals(1, rows.size());
        // An empty system name shows that the identity could only have come from this datagram.
        assertEquals("", rows.get(0).getSystemName());
    }

    @Test
    void truncatedTlvKeepsTheFieldsBeforeIt() throws Exception
    {
        // The last TLV claims 50 bytes of value but carries only 2, so parsing has to stop there.
        byte[] data = join(datagram(tlv(5, "mt-router".getBytes())), new byte[] {0, 7, 0, 50, '6', '.'});
        MNDP mndp = new MNDP();
        mndp.deserialize(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 5678));

        assertEquals("mt-router", mndp.parseIdentity());
        // The cut version TLV gives an empty string, not the partial "6.".
        assertEquals("", mndp.parseVersion());
    }
}
