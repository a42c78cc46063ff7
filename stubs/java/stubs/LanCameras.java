package stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cameras on the LAN: listens on UDP port 2008 of this machine (127.0.0.1) and
 * answers each "drarovio.camera" probe once per camera of the cameras file (the environment
 * variable P2PCAMERA_CAMERAS, else stubs/cameras.txt) with "DRAROVIO IP CAMERA <id> <name>".
 * Cameras marked "ap" are on their own access point and do not answer.
 */
public final class LanCameras implements Runnable
{
    private final DatagramSocket socket;
    private final List<String> answers = new ArrayList<>();

    private LanCameras() throws IOException
    {
        String path = System.getenv("P2PCAMERA_CAMERAS");
        BufferedReader in = new BufferedReader(new FileReader(path != null ? path : "stubs/cameras.txt"));
        for (String line; (line = in.readLine()) != null; )
        {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 3 && !f[0].startsWith("#") && !(f.length > 3 && f[3].equals("ap")))
            {
                answers.add("DRAROVIO IP CAMERA " + f[0] + " " + f[2]);
            }
        }
        in.close();
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 2008));
    }

    /** Starts answering on its own thread; close() ends it. */
    public static LanCameras start() throws IOException
    {
        LanCameras cameras = new LanCameras();
        Thread thread = new Thread(cameras, "lan-cameras");
        thread.setDaemon(true);
        thread.start();
        return cameras;
    }

    public void close()
    {
        socket.close();
    }

    @Override
    public void run()
    {
        byte[] buf = new byte[1500];
        try
        {
            while (true)
            {
                DatagramPacket probe = new DatagramPacket(buf, buf.length);
                socket.receive(probe);
                if (!new String(probe.getData(), 0, probe.getLength()).equals("drarovio.camera"))
                {
                    continue;
                }
                for (String answer : answers)
                {
                    byte[] b = answer.getBytes("UTF-8");
                    socket.send(new DatagramPacket(b, b.length, probe.getSocketAddress()));
                }
            }
        }
        catch (IOException e)
        {
            // closed
        }
    }
}
