package lorveto.discovery.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class LLDPTest
{
    static byte[] tlv(int type, byte[] value)
    {
        return ByteBuffer.allocate(2 + value.length).putShort((short) (type << 9 | value.length)).put(value).array();
    }

    static byte[] tlv(int type, String value)
    {
        return tlv(type, value.getBytes());
    }

    static byte[] join(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    static byte[] macBytes(String mac)
    {
        byte[] bytes = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        return bytes;
    }

    /** Chassis ID subtype 4, a MAC address. */
    static byte[] chassis(String mac)
    {
        return tlv(1, join(new byte[] {4}, macBytes(mac)));
    }

    /** Address string length 5, subtype 1 (IPv4), the address, then interface numbering. */
    static byte[] managementAddress(String ip) throws Exception
    {
        return tlv(8, join(new byte[] {5, 1}, InetAddress.getByName(ip).getAddress(), new byte[] {2, 0, 0, 0, 1, 0}));
    }

    static LLDP parse(byte[]... tlvs)
    {
        byte[] data = join(tlvs);
        return new LLDP().deserialize(data, 0, data.length);
    }

    @Test
    void readsTheStandardTlvsUpToTheEndTlv() throws Exception
    {
        LLDP lldp = parse(chassis("00:04:56:11:22:33"), tlv(2, "\u0005eth1"), tlv(3, new byte[] {0, 120}),
                tlv(4, "uplink"), tlv(5, "switch-a"), tlv(6, "ModelX, Version 1.2.3 build"),
                managementAddress("192.0.2.200"), tlv(0, ""), tlv(5, "after-end"));

        assertEquals("00:04:56:11:22:33", lldp.parseChassisID());
        assertEquals("192.0.2.200", lldp.parseManagementAddress());
        assertEquals("switch-a", lldp.parseSystemName());
        assertEquals("\u0005eth1", new String(lldp.getPortId().getValue()));
        assertEquals("uplink", new String(lldp.getPortDescription().getValue()));
        assertEquals(3, lldp.getOptionalTLVList().get(0).getType());
    }

    @Test
    void chassis0A003EReadsPortIdAsAddressAndPortDescriptionAsName()
    {
        LLDP lldp = parse(chassis("0A:00:3E:01:02:03"), tlv(2, new byte[] {5, 1, 10, 0, 0, 7}), tlv(4, "ap-1"));

        assertEquals("10.0.0.7", lldp.parseManagementAddress());
        assertEquals("ap-1", lldp.parseSystemName());
        assertNull(lldp.getPortId());
    }

    @Test
    void truncatedTlvKeepsWhatCameBeforeIt()
    {
        byte[] cut = {(byte) (6 << 1), 20, 'M', 'o', 'd'};
        LLDP lldp = parse(chassis("00:04:56:11:22:33"), tlv(5, "switch-a"), cut);

        assertEquals("00:04:56:11:22:33", lldp.parseChassisID());
        assertEquals("switch-a", lldp.parseSystemName());
        assertNull(lldp.getSystemDescription());
        assertEquals("", lldp.parseManagementAddress());
    }
}
