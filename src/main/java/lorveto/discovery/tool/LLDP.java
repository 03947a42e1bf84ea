/*
 * Decodes the TLV sequence of an LLDP frame payload into named fields and turns selected fields
 * into display strings. deserialize walks the buffer with LLDPTLV, stores each known type in a
 * field and appends the rest to optionalTLVList. The parse methods then read those fields and
 * return an empty string for any field that was never filled. When the chassis ID begins with the
 * second vendor prefix, type 2 goes to the management address and type 4 also fills the system
 * name.
 */
package lorveto.discovery.tool;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LLDP
{
    protected LLDPTLV chassisId;
    protected LLDPTLV portId;
    protected LLDPTLV portDescription;
    protected LLDPTLV systemName;
    protected LLDPTLV systemDescription;
    protected LLDPTLV managementAddress;

    /**
     * Unknown types collect here in arrival order; deserialize only appends, so a second call on
     * the same object keeps the earlier entries.
     */
    protected List<LLDPTLV> optionalTLVList = new ArrayList<LLDPTLV>();

    public LLDPTLV getChassisId() {
        return chassisId;
    }

    public LLDP setChassisId(LLDPTLV chassisId) {
        this.chassisId = chassisId;
        return this;
    }

    public LLDPTLV getPortId() {
        return portId;
    }

    public LLDP setPortId(LLDPTLV portId) {
        this.portId = portId;
        return this;
    }

    public LLDPTLV getPortDescription() {
        return portDescription;
    }

    public LLDP setPortDescription(LLDPTLV portDescription) {
        this.portDescription = portDescription;
        return this;
    }

    public LLDPTLV getSystemName() {
        return systemName;
    }

    public LLDP setSystemName(LLDPTLV systemName) {
        this.systemName = systemName;
        return this;
    }

    public LLDPTLV getSystemDescription() {
        return systemDescription;
    }

    public LLDP setSystemDescription(LLDPTLV systemDescription) {
        this.systemDescription = systemDescription;
        return this;
    }

    public LLDPTLV getManagementAddress() {
        return managementAddress;
    }

    public LLDP setManagementAddress(LLDPTLV managementAddress) {
        this.managementAddress = managementAddress;
        return this;
    }

    public List<LLDPTLV> getOptionalTLVList() {
        return optionalTLVList;
    }

    public LLDP setOptionalTLVList(List<LLDPTLV> optionalTLVList) {
        this.optionalTLVList = optionalTLVList;
        return this;
    }

    public LLDP deserialize(byte[] data, int offset, int length)
    {
        try
        {
            LLDPTLV tlv;
            // wrap sets the position to offset and the limit to offset + length, so reads stop at
            // the end of this slice rather than the end of the array.
            ByteBuffer bb = ByteBuffer.wrap(data, offset, length);

            // The loop stops after a type 0 TLV, which ends the LLDP data unit, or when fewer than
            // two bytes remain for another header.
            do {
                tlv = new LLDPTLV().deserialize(bb);

                // A TLV longer than the remaining bytes ends parsing, and the fields filled so far
                // are kept.
                if (tlv == null) return this;
                switch (tlv.getType()) {
                    case 0:
                        break;
                    case 1:
                        this.chassisId = tlv;
                        break;
                    case 2:
                        // This relies on the chassis ID TLV arriving earlier; without it
                        // parseChassisID returns an empty string and the value goes to portId.
                        if (this.parseChassisID().startsWith(LLDPController.lorvetoMacPrefix_2))
                        {
                            this.managementAddress = tlv;
                        } else {
                            this.portId = tlv;
                        }
                        break;
                    case 4:
                        // Both branches leave portDescription set; the prefix only decides whether
                        // systemName is also filled from the same TLV.
                        this.portDescription = tlv;

                        if (this.parseChassisID().startsWith(LLDPController.lorvetoMacPrefix_2))
                        {
                            this.systemName = tlv;
                        } else {
                            this.portDescription = tlv;
                        }
                        break;
                    case 5:
                        this.systemName = tlv;
                        break;
                    case 6:
                        this.systemDescription = tlv;
                        break;
                    case 8:
                        this.managementAddress = tlv;
                        break;
                    default:
                        optionalTLVList.add(tlv);
                        break;
                }
            } while (tlv.getType() != 0 && bb.remaining() >= 2);

        } catch (BufferUnderflowException e) {
            // A header read past the limit lands here, and the object is returned with whatever
            // was parsed before it.
            System.out.println(e);
        }
        return this;
    }

    public String parseSystemName()
    {
        String systemName = "";

        try
        {
            // Uses the platform default charset; a missing system name TLV throws the
            // NullPointerException caught below, which yields an empty string.
            systemName = new String(this.getSystemName().getValue());
        } catch (NullPointerException e) {
            System.out.println(e);
        }

        return systemName;
    }

    public String parseManagementAddress()
    {
        String ip = "";

        try
        {
            byte[] address = this.getManagementAddress().getValue();
            String hex;
            Integer decimal;

            for(int i = 2; i<address.length; i++) {

                if (i < 6) {
                    hex = String.format("%02X", address[i]);
                    // Going through %02X gives the unsigned value, so byte 0xC0 becomes 192 rather
                    // than -64.
                    decimal = Integer.parseInt(hex, 16);
                    ip += decimal.toString();

                    if (i < 5) ip += ".";
                }
            }
        } catch (NullPointerException e) {
            System.out.println(e);
        }

        return ip;
    }

    public String parseChassisID()
    {
        String mac = "";

        try
        {
            byte[] chassisId = this.getChassisId().getValue();
            String macPart;

            // Byte 0 is skipped and the rest become colon-separated uppercase hex, the form the
            // MAC prefix checks compare against; {04, 00, 1A, 2B, 3C, 4D, 5E} gives
            // "00:1A:2B:3C:4D:5E".
            for(int i = 1; i<chassisId.length; i++) {
                macPart = String.format("%02X", chassisId[i]);
                macPart = macPart.replaceAll("[^a-zA-Z0-9]", "");
                mac += macPart;

                if (i < chassisId.length - 1) mac += ":";
            }
        } catch (NullPointerException e) {
            System.out.println(e);
        }

        return mac;
    }
}
