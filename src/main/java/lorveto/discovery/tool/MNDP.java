/*
 * Decodes an MNDP UDP datagram into the sender's IP and its MAC, identity, version and platform
 * TLVs, and formats these as strings. deserialize records the source address and skips four header
 * bytes. It then reads MNDPTLV records until it meets type 0 or a truncated value, or until fewer
 * than four bytes remain; types other than 1, 5, 7 and 8 are dropped. The parse methods return an
 * empty string for any TLV that never arrived.
 */
package lorveto.discovery.tool;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class MNDP
{
    private String ip;
    private MNDPTLV mac;
    private MNDPTLV identity;
    private MNDPTLV version;
    private MNDPTLV platform;

    public void deserialize(DatagramPacket packet) throws UnsupportedEncodingException
    {
        byte[] telegramContent = packet.getData();
        // The IP comes from the datagram's source address, not from a TLV.
        this.setIp(packet.getAddress().getHostAddress());
        short payloadStartIndex = 4;
        byte[] payload = Arrays.copyOfRange(telegramContent, payloadStartIndex, telegramContent.length);

        MNDPTLV tlv;
        ByteBuffer bb = ByteBuffer.wrap(payload);

        // Four bytes is the size of a TLV header, so a shorter tail cannot hold another record.
        do {
            tlv = new MNDPTLV().deserialize(bb);

            // A value longer than what remains ends parsing, and the fields already set are kept.
            if (tlv == null) return;
            switch (tlv.getType()) {
                case 1: // 1 dec = 1 hex - MAC address
                    this.mac = tlv;
                break;
                case 5: // 5 dec = 5 hex - Identity
                    this.identity = tlv;
                break;
                case 7: // 7 dec = 7 hex - Version
                    this.version = tlv;
                break;
                case 8: // 8 dec = 8 hex - Platform
                    this.platform = tlv;
                break;
                default:
                    break;
            }
        } while (tlv.getType() != 0 && bb.remaining() >= 4);
    }

    public String parseMacAddress()
    {
        String mac = "";

        try
        {
            byte[] macAddress = this.getMac().getValue();
            String macPart;

            // Every byte is used here, unlike in LLDP's chassis ID; {1B, 2C, 03} gives "1B:2C:03".
            for(int i = 0; i<macAddress.length; i++)
            {
                macPart = String.format("%02X", macAddress[i]);
                macPart = macPart.replaceAll("[^a-zA-Z0-9]", "");
                mac += macPart;

                if (i < macAddress.length - 1) mac += ":";
            }
        } catch (NullPointerException e) {
            System.out.println(e);
        }

        return mac;
    }

    public String parseIdentity()
    {
        String identity = "";

        try
        {
            // Uses the platform default charset; a missing TLV yields an empty string through the
            // caught NullPointerException.
            identity = new String(this.getIdentity().getValue());
        } catch (NullPointerException e) {
            System.out.println(e);
        }

        return identity;
    }

    public String parseVersion()
    {
        String version = "";

        try
        {
            version = new String(this.getVersion().getValue());
        } catch (NullPointerException e) {
            System.out.println(e);
        }

        return version;
    }

    public String parsePlatform()
    {
        String platform = "";

        try
        {
            platform = new String(this.getPlatform().getValue());
        } catch (NullPointerException e) {
            System.out.println(e);
        }

        return platform;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public MNDPTLV getMac() {
        return mac;
    }

    public void setMac(MNDPTLV mac) {
        this.mac = mac;
    }

    public MNDPTLV getIdentity() {
        return identity;
    }

    public void setIdentity(MNDPTLV identity) {
        this.identity = identity;
    }

    public MNDPTLV getVersion() {
        return version;
    }

    public void setVersion(MNDPTLV version) {
        this.version = version;
    }

    public MNDPTLV getPlatform() {
        return platform;
    }

    public void setPlatform(MNDPTLV platform) {
        this.platform = platform;
    }
}
