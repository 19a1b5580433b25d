/*
 * Starts jgtm and jgtm_proxy as separate processes through TestPeers and talks to them over
 * sockets as coordinators would. The tests check the proxy's startup, that interleaved clients get
 * the same replies through the proxy as from jgtm directly, which commands close a connection,
 * that a split reply is forwarded whole, and that leaving clients free their slots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * jgtm_proxy run as a process in front of jgtm, driven by coordinators.
 */
public class GtmProxyTest {

    @After
    public void stop() throws Exception {
        TestPeers.stopAll();
    }

    private static int startGtmAndProxy() throws Exception {
        return TestPeers.startProxy(TestPeers.startGtm("-D", TestPeers.tempDir().getPath()));
    }

    @Test
    public void startsAndAnswersStartupOnly() throws Exception {
        int port = startGtmAndProxy();
        new TestPeers.Client(port).close();
        try (Socket s = new Socket("127.0.0.1", port)) {
            // A raw socket sends a begin with no startup first: 'C', a length of 8 covering the
            // length field and the command, then command 4. The proxy must close the connection.
            s.getOutputStream().write(new byte[] {'C', 0, 0, 0, 8, 0, 0, 0, 4});
            assertEquals(-1, s.getInputStream().read());
        }
        String noGtm = TestPeers.run("jgtm_proxy", "-p", "" + TestPeers.freePort(), "-D",
                TestPeers.tempDir().getPath(), "-s", "127.0.0.1", "-t", "" + TestPeers.freePort());
        assertNotEquals('0', noGtm.charAt(0));
        assertTrue(noGtm.contains("FATAL: Can't connect GTM"));
    }

    // Two coordinators, each command as they send it in turn
    private static List<String> session(int port) throws Exception {
        TestPeers.Client a = new TestPeers.Client(port), b = new TestPeers.Client(port);
        List<String> replies = new ArrayList<String>();
        // Gxids 1, 2 and 3 go to a, b and a in turn, so b's snapshot lists all three with xmin 1
        // and xmax 4, and a's snapshot for gxid 3 leaves 3 out.
        replies.add(a.call(4, 0, (byte) 0));
        replies.add(b.call(26, 0, (byte) 1));
        replies.add(a.call(4, 0, (byte) 0));
        replies.add(b.call(12, (byte) 0));
        replies.add(a.call(12, (byte) 1, (byte) 1, 3));
        replies.add(b.call(6, 2));
        replies.add(a.call(23, 2));
        replies.add(b.call(7, (byte) 0, 1));
        replies.add(a.call(9, (byte) 0, 2));
        replies.add(b.call(9, (byte) 0, 2));
        // Sequence s runs from 1 to 2 by 1 without cycling, so the third next gets E; after an
        // alter restarting at 4, next gives 4.
        replies.add(a.call(15, "s", 1L, 1L, 2L, 1L, (byte) 0));
        replies.add(b.call(16, "s"));
        replies.add(a.call(16, "s"));
        replies.add(b.call(16, "s"));
        replies.add(a.call(18, "s", 5L, (byte) 1));
        replies.add(b.call(17, "s"));
        replies.add(a.call(19, "s"));
        replies.add(b.call(21, "s", "t"));
        replies.add(a.call(22, "t", 1L, 1L, 9L, 4L, (byte) 0, (byte) 1));
        replies.add(b.call(16, "t"));
        replies.add(a.call(20, "t"));
        return replies;
    }

    @Test
    public void repliesAsJgtmDoesToTheCoordinatorThatAsked() throws Exception {
        List<String> direct = session(TestPeers.startGtm("-D", TestPeers.tempDir().getPath()));
        assertEquals(List.of("S 1", "S 2", "S 3", "S 1 4 [1, 2, 3]", "S 1 4 [1, 2]", "S 2", "S 2", "S 1", "S 2", "E",
                "S", "S 1", "S 2", "E", "S", "S 5", "S", "S", "S", "S 4", "S"), direct);
        // Identical lists show that the proxy hands each reply to the client whose command it was.
        assertEquals(direct, session(startGtmAndProxy()));
    }

    @Test
    public void unregisterGetsNoReplyOtherCommandsClose() throws Exception {
        int port = startGtmAndProxy();
        TestPeers.Client c = new TestPeers.Client(port);
        byte[] unregisterAndBegin = {'C', 0, 0, 0, 12, 0, 0, 0, 2, 7, 0, 0, 0, 'C', 0, 0, 0, 13, 0, 0, 0, 4, 0, 0, 0, 0, 0};
        // The first 16 bytes hold the whole 13-byte unregister and 3 bytes of the begin; the last
        // 11 bytes arrive 200 ms later, and only the begin is answered.
        c.out.write(unregisterAndBegin, 0, 16); // the begin comes in two parts, its first with the unregister
        Thread.sleep(200);
        c.out.write(unregisterAndBegin, 16, 11);
        assertEquals("S 1", c.reply(4));
        for (int cmd : new int[] {3, 11, 14, 99}) {
            c = new TestPeers.Client(port);
            c.send(cmd, 0, (byte) 0);
            assertEquals(-1, c.in.read());
        }
    }

    @Test
    public void forwardsAReplyInPartsAndSendsThePidOnDisconnect() throws Exception {
        try (ServerSocket gtm = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int port = TestPeers.freePort();
            TestPeers.start("jgtm_proxy", "-p", "" + port, "-D", TestPeers.tempDir().getPath(), "-s", "127.0.0.1", "-t",
                    "" + gtm.getLocalPort());
            try (Socket s = gtm.accept()) {
                s.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                in.readFully(new byte[13]);
                s.getOutputStream().write(new byte[] {'R', 0, 0, 0, 4});
                TestPeers.Client c = new TestPeers.Client(port);
                c.send(4, 0, (byte) 0);
                // The forwarded begin is 16 bytes: 'C', length, two slot bytes, the command and
                // its 5 payload bytes.
                in.readFully(new byte[16]);
                // The 13-byte reply comes in two writes 200 ms apart, gxid 5 little-endian after
                // the command; the client must still read it whole.
                s.getOutputStream().write(new byte[] {'S', 0, 0, 0, 12});
                Thread.sleep(200);
                s.getOutputStream().write(new byte[] {0, 0, 0, 4, 5, 0, 0, 0});
                assertEquals("S 5", c.reply(4));
                c.close();
                // Closing the client makes the proxy send the GTM this 9-byte disconnect message.
                byte[] disconnect = new byte[9];
                in.readFully(disconnect);
                assertArrayEquals(new byte[] {'M', 0, 0, 0, 36, 0, 0, 0, 1}, disconnect); // pid 1
            }
        }
    }

    @Test
    public void leavingCoordinatorsAreDisconnectedAndFreeTheirSlots() throws Exception {
        int port = startGtmAndProxy();
        TestPeers.Client stays = new TestPeers.Client(port);
        List<TestPeers.Client> leaving = new ArrayList<TestPeers.Client>();
        for (int i = 0; i < 520; i++) {
            TestPeers.Client c = new TestPeers.Client(port);
            int gxid = c.begin();
            if (i == 0) {
                c.call(6, gxid);
            }
            leaving.add(c);
            // Clients close in batches of 100, the last batch of 20 at i 519, so at most 101
            // connections are open at once.
            if (leaving.size() == 100 || i == 519) { // in batches, to stay below 511 slots
                for (TestPeers.Client l : leaving) {
                    l.close();
                }
                leaving.clear();
            }
        }
        // Only the prepared gxid 1 outlives its client, so the snapshot must settle at xmin 1,
        // xmax 521 and the list [1].
        TestPeers.awaitSnapshot(stays, "S 1 521 [1]");
    }
}
