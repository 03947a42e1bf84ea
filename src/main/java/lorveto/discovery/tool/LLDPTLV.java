/*
 * Reads one LLDP TLV header, a 7-bit type and a 9-bit length (0x0207 gives type 1, length 7), then
 * its value, or returns null when the value is truncated.
 */
package lorveto.discovery.tool;

import java.nio.ByteBuffer;

public class LLDPTLV extends TLV
{
    public LLDPTLV deserialize(ByteBuffer bb)
    {
        short typeAndLength = bb.getShort();
        this.type = (byte) ((typeAndLength >> 9) & 0x007f);
        this.length = (short) (typeAndLength & 0x01ff);

        if (this.length > 0)
        {
            this.value = new byte[this.length];
            if (bb.remaining() < this.length) return null;

            bb.get(this.value);
        }

        return this;
    }
}
