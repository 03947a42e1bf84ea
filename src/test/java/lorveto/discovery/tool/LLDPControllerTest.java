/*
 * Drives the real LLDP capture over the loopback interface. startCapture starts the JavaFX
 * toolkit, records which threads change the row list, starts the capture and opens a separate
 * handle on "lo" for sending frames. sendUntilRow builds an Ethernet LLDP frame from LLDPTest's
 * helpers and resends it until a row with the source MAC appears. It then sends the frame once
 * more and requires exactly one row. Each case uses its own MAC, so rows left by earlier cases do
 * not disturb the count.
 */
package lorveto.discovery.tool;

import static lorveto.discovery.tool.LLDPTest.chassis;
import static lorveto.discovery.tool.LLDPTest.join;
import static lorveto.discovery.tool.LLDPTest.macBytes;
import static lorveto.discovery.tool.LLDPTest.managementAddress;
import static lorveto.discovery.tool.LLDPTest.tlv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;

/**
 * Sends LLDP frames on the loopback interface, which needs root or CAP_NET_RAW.
 */
class LLDPControllerTest
{
    /**
     * A handle used only for sending test frames, apart from the capture's own handles.
     */
    private static PcapHandle lo;
    /** The threads that changed the row list. The table reads it on the JavaFX thread. */
    private static final Set<String> listWriters = ConcurrentHashMap.newKeySet();

    @BeforeAll
    static void startCapture() throws Exception
    {
        // The captures add their rows on the JavaFX thread.
        Platform.startup(() -> {});
        // The listener runs on whichever thread changes the list, so the set collects every
        // writer.
        IndexViewController.getPacketsList().addListener((ListChangeListener<Packet>) c -> listWriters.add(Thread.currentThread().getName()));
        new LLDPController().startLLDPPacketsCapture();
        // Non-promiscuous mode is enough, because this handle only sends.
        lo = Pcaps.getDevByName("lo").openLive(65536, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, 10);
    }

    static List<Packet> rowsWithMac(String mac) throws Exception
    {
        // The stream runs on the JavaFX thread, so it never reads the list while the capture is
        // inserting into it.
        return IndexViewControllerTest.onFx(() -> IndexViewController.getPacketsList().stream()
                .filter(p -> p.getMac().equals(mac)).collect(Collectors.toList()));
    }

    /** The capture threads open their handles in the background, so the frame is sent until it is heard. */
    static Packet sendUntilRow(String mac, byte[]... tlvs) throws Exception
    {
        // The frame is laid out as the LLDP multicast destination, the given MAC as source,
        // EtherType 0x88cc, the TLVs, and then an End TLV with type 0 and length 0.
        byte[] frame = join(macBytes("01:80:C2:00:00:0E"), macBytes(mac), new byte[] {(byte) 0x88, (byte) 0xcc}, join(tlvs), tlv(0, ""));
        // Up to 100 tries at 100 ms each gives the capture about ten seconds to start hearing
        // frames.
        for (int i = 0; i < 100; i++) {
            lo.sendPacket(frame);
            Thread.sleep(100);
            if (!rowsWithMac(mac).isEmpty()) {
                // lo and any both hear every frame, and it is sent again: still one row.
                lo.sendPacket(frame);
                Thread.sleep(300);
                List<Packet> rows = rowsWithMac(mac);
                // Exactly one row shows that Packet's duplicate check holds across repeated frames
                // and across both interfaces.
                assertEquals(1, rows.size());
                return rows.get(0);
            }
        }
        // fail always throws, so this return is never reached. Its generic type lets it stand as
        // the method's result.
        return fail("no row for " + mac);
    }

    static void assertRow(Packet row, String systemName, String model, String softwareVersion, String ip)
    {
        // Comparing two lists reports all four fields in one failure message.
        assertEquals(List.of(systemName, model, softwareVersion, ip),
                List.of(row.getSystemName(), row.getModel(), row.getSoftwareVersion(), row.getIp()));
    }

    @Test
    void lldpFrameOnLoopbackGivesOneRow() throws Exception
    {
        // The expectation shows the description "ModelX, Version 1.2.3 build" splitting into the
        // model "ModelX" and the version "1.2.3".
        Packet row = sendUntilRow("00:04:56:11:22:33", chassis("00:04:56:11:22:33"), tlv(5, "switch-a"),
                tlv(6, "ModelX, Version 1.2.3 build"), managementAddress("192.0.2.200"));

        assertRow(row, "switch-a", "ModelX", "1.2.3", "192.0.2.200");
        // The JavaFX thread must be the only writer, so that the table never reads a list while
        // another thread is changing it.
        assertEquals(Set.of("JavaFX Application Thread"), listWriters);
    }

    @Test
    void descriptionSplitsIntoModelAndVersion() throws Exception
    {
        // No comma: no version.
        assertRow(sendUntilRow("00:04:56:00:00:01", chassis("00:04:56:00:00:01"), tlv(6, "ModelY")),
                "", "ModelY", "", "");
        // A leading comma: the whole description is the model.
        assertRow(sendUntilRow("00:04:56:00:00:02", chassis("00:04:56:00:00:02"), tlv(6, ", Version 2.0 x")),
                "", ", Version 2.0 x", "2.0", "");
        // No description TLV: both empty.
        assertRow(sendUntilRow("00:04:56:00:00:03", chassis("00:04:56:00:00:03"), tlv(5, "bare")),
                "bare", "", "", "");
    }
}
