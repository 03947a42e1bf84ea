package lorveto.discovery.tool;

import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;

import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PacketListener;
import org.pcap4j.core.PcapAddress;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;

/**
 * Captures frames on every local interface and adds a table row for each LLDP frame.
 */
public class LLDPController
{
    /**
     * These are compared with the start of the uppercase, colon-separated MAC that parseChassisID
     * produces.
     */
    public static final String lorvetoMacPrefix_1 = "00:04:56";
    public static final String lorvetoMacPrefix_2 = "0A:00:3E";

    // The type 0x88cc represents the LLDP protocol
    private final int typeLLDP = 0x88cc;

    /*
    * Indicate a packet count limit, after which dump will be stopped.
    * Default: 0 - infinite loop.
    * */
    private static final short INFINITE_LOOP = 0;

    /*
    * Set a timeout to use it in PcapHandle class instance constructor when opening device.
    * Parameter is read from application JVM properties - ".readTimeout key".
    * */
    private static final String READ_TIMEOUT_KEY = Main.class.getName() + ".readTimeout";
    /**
     * The value is in milliseconds. An unset or non-integer property falls back to 10.
     */
    private static final int READ_TIMEOUT = Integer.getInteger(READ_TIMEOUT_KEY, 10);

    /*
    * Set a snaplen size to use it in PcapHandle class instance constructor when opening device.
    * This determines the size of the packet in the buffer that will accept the LLDP packet.
    * Parameter is read from application JVM properties - ".snaplen key".
    * */
    private static final String SNAPLEN_KEY = Main.class.getName() + ".snaplen";
    private static final int SNAPLEN = Integer.getInteger(SNAPLEN_KEY, 65536);

    /**
     * Class for creating a single thread for each of local valid network interface.
     */
    private class LLDPControllerRunnable implements Runnable
    {
        /**
         * Set once by start(), so a second call does not launch another thread.
         */
        private Thread t;
        private String threadName;
        private PcapNetworkInterface chosenDevice;
        private PacketListener packetListener;

        LLDPControllerRunnable(String name) {
            this.threadName = name;
            System.out.println("Creating " + this.threadName);
        }

        public void run() {
            try {
                // loop blocks on this handle until pcap stops it, and only then does the short sleep
                // run. close also runs when loop throws, for example when the interface disappears.
                // Any listed exception is printed and ends this interface's thread.
                PcapHandle handle = this.chosenDevice.openLive(SNAPLEN, PcapNetworkInterface.PromiscuousMode.PROMISCUOUS, READ_TIMEOUT);
                try {
                    handle.loop(INFINITE_LOOP, this.packetListener);
                } finally {
                    handle.close();
                }
                Thread.sleep(50);
            }
            catch (InterruptedException | ArrayIndexOutOfBoundsException | NullPointerException | PcapNativeException | NotOpenException e)
            {
                e.printStackTrace();
            }
        }

        void start() {
            System.out.println("Starting " + this.threadName);
            if (t == null) {
                t = new Thread(this, this.threadName);
                t.start();
            }
        }

        public PcapNetworkInterface getChosenDevice() { return chosenDevice; }

        void setChosenDevice(PcapNetworkInterface chosenDevice) {
            this.chosenDevice = chosenDevice;
        }

        public PacketListener getPacketListener() {
            return packetListener;
        }

        void setPacketListener(PacketListener packetListener) {
            this.packetListener = packetListener;
        }
    }

    /**
     * Starts one thread per interface, all sharing one listener, so gotPacket can run on several
     * threads at once. If there are no interfaces, no threads start.
     */
    public void startLLDPPacketsCapture() throws PcapNativeException
    {
        List<PcapNetworkInterface> devices = this.getNetworkInterfaces();
        PacketListener packetListener = createPacketListener();

        for (PcapNetworkInterface device: devices)
        {
            LLDPControllerRunnable runnable = new LLDPControllerRunnable("Thread '" + device.getName() + "'");
            runnable.setChosenDevice(device);
            runnable.setPacketListener(packetListener);
            runnable.start();
        }
    }


    /**
     * Returns all local network devices found by `findAllDevs()` and prints
     * each device's addresses.
     */
    private List<PcapNetworkInterface> getNetworkInterfaces() throws PcapNativeException
    {
        List<PcapNetworkInterface> allDevs = Pcaps.findAllDevs();
        if (allDevs.isEmpty()) {
            System.err.printf("Error: can't read list of devices");
            return allDevs;
        }

        System.out.println("Number of devices: " + allDevs.size());
        for (PcapNetworkInterface device: allDevs)
        {
            List<PcapAddress> addresses = device.getAddresses();
            System.out.println("Number of addresses: " + addresses.size());

            for(PcapAddress address: addresses)
            {
                System.out.println("\t" + address);
            }
        }

        return allDevs;
    }

    private PacketListener createPacketListener()
    {
        return new PacketListener()
        {
            @Override
            public void gotPacket(org.pcap4j.packet.Packet packet)
            {
                // The last two bytes of the link-layer header are read as the EtherType.
                short ethTypeLength = 2;

                byte[] ethHeader = packet.getHeader().getRawData();
                byte[] ethType = Arrays.copyOfRange(ethHeader, ethHeader.length - ethTypeLength, ethHeader.length);

                String typeString = "";
                String macPart;

                try
                {
                    for (byte anEthType : ethType) {
                        macPart = String.format("%02X", anEthType);
                        macPart = macPart.replaceAll("[^a-zA-Z0-9]", "");
                        typeString += macPart;
                    }
                } catch (NullPointerException e) {
                    System.out.println(e);
                }

                // For example, bytes 0x88 and 0xCC give "88CC", which parses to 0x88cc (35020).
                int packetType = Integer.parseInt(typeString, 16);

                // If the "packetType" variable value is equal to "typeLLDP" variable value, it means that
                // the listener was called by the LLDP packet and some actions occur:
                if (packetType == typeLLDP)
                {
                    byte[] payload = packet.getPayload().getRawData();
                    LLDP lldp = new LLDP();
                    // The payload after the link header begins with the first TLV, hence offset 0.
                    lldp.deserialize(payload, 0, payload.length);

                    Packet tablePacket = configurePacketForTable(lldp);
                    // The check and the add run on the JavaFX thread, where the table reads the list.
                    // There they cannot interleave, so a frame heard at once on two interfaces (lo and
                    // any) gives one row.
                    Platform.runLater(() -> {
                        // Index 0 puts the newest entry first in the unsorted list.
                        if (tablePacket.isPacketNotInTable()) IndexViewController.getPacketsList().add(0, tablePacket);
                    });
                }
            }
        };
    }

    /**
     * A missing TLV leaves its field empty instead of failing the row.
     */
    private Packet configurePacketForTable(LLDP lldp)
    {
        String systemName = lldp.parseSystemName();
        String model = "";
        String softwareVersion = "";

        try
        {
            // For example, with "ModelX, Version 1.2.3 build" the model is "ModelX". The second
            // part splits on spaces into "", "Version", "1.2.3" and "build", so the version is at
            // index 2. The leading space makes the first token empty.
            String systemDescription = new String(lldp.getSystemDescription().getValue());
            String[] systemDescriptionParts = systemDescription.split(",");

            if (systemDescriptionParts.length > 0)
            {
                if (!systemDescriptionParts[0].equals("")) {
                    model = systemDescriptionParts[0];
                } else {
                    // A leading comma leaves the first part empty, so the whole description
                    // becomes the model.
                    model = systemDescription;
                }

                try
                {
                    // With no comma, or fewer than three tokens, the version stays empty.
                    String[] softwareVersionParts = systemDescriptionParts[1].split(" ");
                    softwareVersion  = softwareVersionParts[2];
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.out.println(e);
                }
            }

        } catch (NullPointerException e) {
            System.out.println(e);
        }

        String ipAddress = lldp.parseManagementAddress();
        String macAddress = lldp.parseChassisID();

        return new Packet(systemName, model, softwareVersion, ipAddress, macAddress);
    }
}
