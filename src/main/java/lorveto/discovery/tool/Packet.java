/*
 * Holds one device table row as five strings that are set once in the constructor and have no
 * setters. isPacketNotInTable compares the row field by field against the shared list from
 * IndexViewController. Callers must run it on the thread that changes that list, as the captures
 * do on the JavaFX thread.
 */
package lorveto.discovery.tool;

/**
 * One row of the device table. IndexViewController's PropertyValueFactory finds each column by
 * the name of its getter.
 */
public class Packet
{
    private String systemName;
    private String model;
    private String softwareVersion;
    private String ip;
    private String mac;

    public Packet(String systemName, String model, String softwareVersion, String ip, String mac)
    {
        this.systemName = systemName;
        this.model = model;
        this.softwareVersion = softwareVersion;
        this.ip = ip;
        this.mac = mac;
    }

    /**
     * True when the table holds no row with the same five values, so the captures add this one. A
     * device heard again, or on two interfaces, keeps a single row.
     */
    public boolean isPacketNotInTable()
    {
        // A linear scan, so each check costs one comparison per row already in the table.
        for (Packet packet : IndexViewController.getPacketsList())
        {
            // The match is exact and case-sensitive. A MAC of "00:04:56:00:00:01" matches only the
            // same text, so the same address in lower case would give a new row.
            if (packet.systemName.equals(this.systemName) && packet.model.equals(this.model) &&
                    packet.softwareVersion.equals(this.softwareVersion) &&
                    packet.ip.equals(this.ip) && packet.mac.equals(this.mac)) {
                return false;
            }
        }
        return true;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getModel() {
        return model;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }
}
