/*
 * Holds one decoded type-length-value record, filled by the LLDPTLV and MNDPTLV readers; its
 * setters return this for chaining.
 */
package lorveto.discovery.tool;

public class TLV {
    protected byte type;
    protected short length;
    protected byte[] value;

    public byte getType() {
        return type;
    }

    public TLV setType(byte type) {
        this.type = type;
        return this;
    }

    public short getLength() {
        return length;
    }

    public TLV setLength(short length) {
        this.length = length;
        return this;
    }

    public byte[] getValue() {
        return value;
    }

    public TLV setValue(byte[] value) {
        this.value = value;
        return this;
    }

    public String toString() {
        String result = "type=" + Integer.toString(type, 16).toUpperCase() + " length=" + length + " value=";
        // Bytes are written without padding or separators and keep their sign, so {0x0A, 0xF0}
        // prints "A-10".
        for (byte b : value)
            result += Integer.toString(b, 16).toUpperCase();

        return result;
    }
}
