/*
 * Receives MNDP announcements on UDP port 5678 and turns each one into a row of the shared device
 * list. startMNDPPacketsCapture binds the socket on the caller's thread and then hands it to a
 * background thread, which loops in receivePackets for as long as the socket works. Each datagram
 * is parsed by a fresh MNDP and mapped to a Packet by configurePacketForTable. The Packet is then
 * queued for the JavaFX thread, where a duplicate check runs before the insert.
 */
package lorveto.discovery.tool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import javafx.application.Platform;

/**
 * Listens for MNDP announcements and adds a table row for each datagram.
 */
public class MNDPController
{
    // MNDP devices announce themselves in UDP datagrams to this port
    private final int portMNDP = 5678;

    /*
    * Size of the receive buffer. An announcement fits in one Ethernet frame.
    * */
    private static final int BUFFER_SIZE = 1500;

    /**
     * Binds port 5678 on all local addresses, so broadcasts are heard too, and starts one thread
     * that receives the datagrams. A port that cannot be bound throws out of this method.
     */
    public void startMNDPPacketsCapture() throws SocketException
    {
        // Binding happens before the thread starts, so a SocketException reaches the caller
        // instead of being lost inside the thread.
        DatagramSocket socket = new DatagramSocket(portMNDP);

        String threadName = "Thread 'MNDP'";
        System.out.println("Starting " + threadName);
        // The lambda captures the socket, and from here on this thread is its only user.
        new Thread(() -> receivePackets(socket), threadName).start();
    }

    private void receivePackets(DatagramSocket socket)
    {
        try
        {
            // The capture is passive: it only receives, and sends nothing on this socket.
            while (true)
            {
                // MNDP parses the whole buffer, so each datagram gets a new one. Bytes left over
                // from an earlier, longer datagram would otherwise be read as TLVs.
                DatagramPacket datagram = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
                // Blocks until a datagram arrives. An IOException here leaves the loop and ends
                // the thread through the outer catch.
                socket.receive(datagram);

                try
                {
                    MNDP mndp = new MNDP();
                    // A new MNDP per datagram means no parsed field can carry over from an earlier
                    // announcement.
                    mndp.deserialize(datagram);

                    // The row is built here, off the JavaFX thread, so only the list check and the
                    // insert are queued.
                    Packet tablePacket = configurePacketForTable(mndp);
                    // The check and the add run on the JavaFX thread, where the table reads the
                    // list and where the LLDP captures add their rows too.
                    Platform.runLater(() -> {
                        // Index 0 puts the newest entry first in the unsorted list.
                        if (tablePacket.isPacketNotInTable()) IndexViewController.getPacketsList().add(0, tablePacket);
                    });
                }
                catch (UnsupportedEncodingException | RuntimeException e)
                {
                    // A malformed datagram is skipped, and the next one is still heard.
                    e.printStackTrace();
                }
            }
        }
        catch (IOException e)
        {
            // A failed socket ends the thread, as a failed handle ends an LLDP capture thread.
            e.printStackTrace();
        }
        finally
        {
            // Port 5678 is released, as a failed LLDP capture closes its handle.
            socket.close();
        }
    }

    private Packet configurePacketForTable(MNDP mndp)
    {
        // The argument order follows Packet's constructor: identity becomes the system name,
        // platform becomes the model, then the version, the IP and the MAC.
        return new Packet(mndp.parseIdentity(), mndp.parsePlatform(), mndp.parseVersion(), mndp.getIp(), mndp.parseMacAddress());
    }
}
