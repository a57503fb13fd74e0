/*
 * Stand-in for the recharge server that the probe binds to: it listens on loopback on the port
 * given as argument (default 6789), serves each connection in its own thread and answers each
 * line with one reply line, printing both. Every reply starts with its own length in four digits.
 * Statuses: 0000 accepted, 0001 wrong length prefix, 0002 wrong digest, 0003 reversal of no
 * recharge accepted on this connection, 0004 unknown message kind.
 */
package recharge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

public class RechargeServer implements Runnable
{

    private static final Random random    = new Random();

    private final Socket        socket;

    // challenge sent in this connection's bind reply
    private String              challenge;

    // time stamps of the recharges accepted on this connection
    private final Set<String>   recharged = new HashSet<String>();

    RechargeServer(Socket socket)
    {
        this.socket = socket;
    }

    public static void main(String[] args) throws IOException
    {
        listen(args.length > 0 ? Integer.parseInt(args[0]) : 6789);
    }

    /**
     * Listens on loopback (port 0 takes a free one) and accepts connections in a new thread
     * until the returned socket is closed.
     */
    public static ServerSocket listen(int port) throws IOException
    {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("recharge server stand-in listening on " + server.getLocalSocketAddress());
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    while (true)
                    {
                        new Thread(new RechargeServer(server.accept())).start();
                    }
                }
                catch (IOException e)
                {
                    System.out.println("recharge server stand-in stopped: " + e.getMessage());
                }
            }
        }).start();
        return server;
    }

    public void run()
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            String line;
            while ((line = in.readLine()) != null)
            {
                System.out.println("<- " + line);
                String reply = answer(line);
                System.out.println("-> " + reply);
                out.println(reply);
            }
            socket.close();
        }
        catch (IOException e)
        {
            System.out.println("connection ended: " + e.getMessage());
        }
    }

    /**
     * The kind stands at 8..12. Bind and authenticate replies carry the status at 13..17,
     * recharge and reversal replies at 46..50; the reply repeats the message up to there.
     */
    String answer(String line)
    {
        String kind = field(line, 8, 12);
        boolean sized = String.format("%04d", line.length()).equals(field(line, 0, 4));
        String status = "0000";
        String tail = "";
        switch (sized ? kind : "")
        {
            case "0101":
                challenge = String.valueOf(random.nextInt(Integer.MAX_VALUE));
                tail = String.format("%22s%04d", "", challenge.length()) + challenge;
                break;
            case "0102":
                // the digest ends the message, after its own four-digit length
                if (challenge == null || !line.endsWith("0032" + DigestUtils.md5Hex("BOSS10" + challenge)))
                {
                    status = "0002";
                }
                break;
            case "0301":
                recharged.add(field(line, 38, 52));
                break;
            case "0401":
                if (!recharged.contains(field(line, 104, 118)))
                {
                    status = "0003";
                }
                break;
            default:
                status = sized ? "0004" : "0001";
        }
        int at = "0301".equals(kind) || "0401".equals(kind) ? 46 : 13;
        String body = field(line, 4, at) + status + tail;
        return String.format("%04d", body.length() + 4) + body;
    }

    // characters from..to of the line, padded with spaces where it is shorter
    private static String field(String line, int from, int to)
    {
        return String.format("%-" + to + "s", line).substring(from, to);
    }
}
