/*
 * Reads one MNDP TLV: the type from the low 7 bits of a two-byte field, a separate two-byte
 * length, then the value, or null when truncated.
 */
package lorveto.discovery.tool;

import java.nio.ByteBuffer;

public class MNDPTLV extends TLV
{
    public MNDPTLV deserialize(ByteBuffer bb)
    {
        short typeAndLength = bb.getShort();
        this.type = (byte) (typeAndLength & 0x007f);
        this.length = bb.getShort();

        if (this.length > 0)
        {
            this.value = new byte[this.length];
            if (bb.remaining() < this.length) return null;

            bb.get(this.value);
        }

        return this;
    }
}
