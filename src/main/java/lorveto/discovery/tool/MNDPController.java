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
     * Class for creating the single thread that receives the datagrams.
     */
    private class MNDPControllerRunnable implements Runnable
    {
        private Thread t;
        private String threadName;
        private DatagramSocket socket;

        MNDPControllerRunnable(String name, DatagramSocket socket) {
            this.threadName = name;
            this.socket = socket;
            System.out.println("Creating " + this.threadName);
        }

        public void run() {
            try {
                // The capture is passive: it only receives, and sends nothing on this socket.
                while (true) {
                    // MNDP parses the whole buffer, so each datagram gets a new one. Bytes left
                    // over from an earlier, longer datagram would otherwise be read as TLVs.
                    DatagramPacket datagram = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
                    this.socket.receive(datagram);

                    try
                    {
                        MNDP mndp = new MNDP();
                        mndp.deserialize(datagram);

                        Packet tablePacket = configurePacketForTable(mndp);
                        // The check and the add run on the JavaFX thread, where the table reads the
                        // list and where the LLDP captures add their rows too.
                        Platform.runLater(() -> {
                            boolean packetNotInTable = tablePacket.isPacketInTable();

                            // Index 0 puts the newest entry first in the unsorted list.
                            if (packetNotInTable) IndexViewController.getPacketsList().add(0, tablePacket);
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
    }

    /**
     * Binds port 5678 on all local addresses, so broadcasts are heard too, and starts the
     * receiving thread. A port that cannot be bound throws out of this method.
     */
    public void startMDNPPacketsCapture() throws SocketException
    {
        DatagramSocket socket = new DatagramSocket(portMNDP);

        MNDPControllerRunnable runnable = new MNDPControllerRunnable("Thread 'MNDP'", socket);
        runnable.start();
    }

    private Packet configurePacketForTable(MNDP mndp)
    {
        return new Packet(mndp.parseIdentity(), mndp.parsePlatform(), mndp.parseVersion(), mndp.getIp(), mndp.parseMacAddress());
    }
}
