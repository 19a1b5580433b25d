/*
 * Starts jgtm as a process and drives it through TestPeers.Client, covering startup output and
 * gtm.opts, transaction and snapshot bookkeeping, sequence arithmetic, release of in-progress
 * transactions when a connection or proxy slot ends, and what survives a restart. ProxyThreads is
 * used in-process to send a proxy's disconnect messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.gtm.proxy.ProxyThreads;

import java.io.File;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * jgtm run as a process and driven as a coordinator (and as the proxy) drives it.
 */
public class GtmServerTest {

    @After
    public void stop() throws Exception {
        TestPeers.stopAll();
    }

    @Test
    public void startsWritesOptionsAndAnswersStartup() throws Exception {
        File dir = TestPeers.tempDir();
        int port = TestPeers.freePort();
        File log = TestPeers.start("jgtm", "-p", "" + port, "-D", dir.getPath());
        new TestPeers.Client(port).close();
        assertTrue(TestPeers.read(log).contains("This is a trial piece"));
        // -D comes before -p in gtm.opts although given after it, each value quoted and the
        // directory canonical.
        assertEquals("\"-D\" \"" + dir.getCanonicalPath() + "\" \"-p\" \"" + port + "\" \n",
                TestPeers.read(new File(dir, "gtm.opts")));
    }

    @Test
    public void transactionsAndSnapshots() throws Exception {
        TestPeers.Client c = new TestPeers.Client(TestPeers.startGtm("-D", TestPeers.tempDir().getPath()));
        // With nothing open, xmin and xmax both equal the next gxid, 1.
        assertEquals("S 1 1 []", c.call(12, (byte) 0));
        assertEquals(1, c.begin());
        assertEquals("S 2", c.call(26, 0, (byte) 1));
        assertEquals(3, c.begin());
        assertEquals("S 1 4 [1, 2, 3]", c.call(12, (byte) 0));
        // A first payload byte of 1 means a gxid follows after one more byte, and that gxid, 2, is
        // left out.
        assertEquals("S 1 4 [1, 3]", c.call(12, (byte) 1, (byte) 1, 2));

        // Status 1 is in progress and 2 prepared; a second prepare fails because gxid 1 is no
        // longer in progress.
        assertEquals("S 1", c.call(23, 1));
        assertEquals("S 1", c.call(6, 1));
        assertEquals("S 2", c.call(23, 1));
        assertEquals("E", c.call(6, 1));
        assertEquals("S 1", c.call(7, (byte) 0, 1));
        // A committed gxid is forgotten, so its status is 0 and a second commit gets E.
        assertEquals("S 0", c.call(23, 1));
        assertEquals("E", c.call(7, (byte) 0, 1));
        assertEquals("S 2", c.call(9, (byte) 0, 2));
        assertEquals("E", c.call(9, (byte) 0, 2));
        assertEquals("E", c.call(6, 9));
        assertEquals("S 3 4 [3]", c.call(12, (byte) 0));
        assertEquals("S 3", c.call(6, 3));
        assertEquals("S 3", c.call(9, (byte) 0, 3));
        assertEquals("S 4 4 []", c.call(12, (byte) 0));
        assertEquals("E", c.call(99));
    }

    @Test
    public void sequences() throws Exception {
        TestPeers.Client c = new TestPeers.Client(TestPeers.startGtm("-D", TestPeers.tempDir().getPath()));
        // Step 2 from 1 up to 6 with cycling: the first next returns the start, then 3 and 5;
        // since 5 is above 6 minus 2, the fourth wraps to 1.
        assertEquals("S", c.call(15, "s", 2L, 1L, 6L, 1L, (byte) 1));
        assertEquals("E", c.call(15, "s", 1L, 1L, 9L, 1L, (byte) 0));
        assertEquals("S 1", c.call(16, "s"));
        assertEquals("S 3", c.call(16, "s"));
        assertEquals("S 5", c.call(16, "s"));
        assertEquals("S 1", c.call(16, "s"));
        assertEquals("S 1", c.call(17, "s"));
        // Setting 4 with the called flag 0 makes the next call return 4 itself; with flag 1 it
        // adds the step, giving 6.
        assertEquals("S", c.call(18, "s", 4L, (byte) 0));
        assertEquals("S 4", c.call(16, "s"));
        assertEquals("S", c.call(18, "s", 4L, (byte) 1));
        assertEquals("S 6", c.call(16, "s"));
        assertEquals("S", c.call(19, "s"));
        assertEquals("S 1", c.call(16, "s"));

        assertEquals("S", c.call(15, "t", 1L, 0L, 9L, 0L, (byte) 0));
        assertEquals("E", c.call(21, "s", "t"));
        assertEquals("S", c.call(20, "t"));
        assertEquals("S", c.call(21, "s", "t"));
        assertEquals("E", c.call(17, "s"));
        // alter without restart keeps the current value, with restart goes back to start
        assertEquals("S", c.call(22, "t", -1L, 0L, 9L, 8L, (byte) 0, (byte) 0));
        assertEquals("S 0", c.call(16, "t"));
        assertEquals("E", c.call(16, "t"));
        assertEquals("S 0", c.call(17, "t"));
        // Restarting puts 8 back with the called flag cleared; after setting 0, the step down
        // wraps to the maximum, 9.
        assertEquals("S", c.call(22, "t", -1L, 0L, 9L, 8L, (byte) 1, (byte) 1));
        assertEquals("S 8", c.call(16, "t"));
        assertEquals("S 7", c.call(16, "t"));
        assertEquals("S", c.call(18, "t", 0L, (byte) 1));
        assertEquals("S 9", c.call(16, "t"));
        for (int cmd = 16; cmd <= 22; cmd++) {
            assertEquals("E", c.call(cmd, "none", "x"));
        }
    }

    @Test
    public void endedConnectionsReleaseTransactionsInProgress() throws Exception {
        int port = TestPeers.startGtm("-D", TestPeers.tempDir().getPath());
        TestPeers.Client observer = new TestPeers.Client(port, 9, 0);
        for (boolean quit : new boolean[] {true, false}) {
            TestPeers.Client c = new TestPeers.Client(port, quit ? 5 : 6, 0); // the last release of id 5 may come late
            // Round one gets gxids 1 and 2, round two 3 and 4; only the prepared one survives, so
            // xmax is prepared plus 1 and the list grows to [2, 4].
            int running = c.begin(), prepared = c.begin();
            c.call(6, prepared);
            if (quit) {
                c.out.write(new byte[] {'X', 0, 0, 0, 4});
            }
            c.close();
            TestPeers.awaitSnapshot(observer, "S 2 " + (prepared + 1) + " [2" + (quit ? "" : ", 4") + "]");
            assertEquals("S 0", observer.call(23, running));
        }
    }

    @Test
    public void proxyDisconnectReleasesOnlyItsSlot() throws Exception {
        TestPeers.Client proxy = new TestPeers.Client(TestPeers.startGtm("-D", TestPeers.tempDir().getPath()), 1, 1);
        ProxyThreads slots = new ProxyThreads(null, 0, false);
        for (int slot = 0; slot < 3; slot++) {
            ProxyThreads.addThread(new Socket());
            proxy.slot = slot;
            proxy.begin();
        }
        proxy.slot = 0;
        proxy.call(6, proxy.begin());
        ProxyThreads.removeThread(0);
        // Slot 0's disconnect drops its in-progress gxid 1 but keeps its prepared gxid 4; slot 1's
        // drops 2 only.
        slots.sendDisconnectWithPid(proxy.socket, 1, 0);
        assertEquals("S 2 5 [2, 3, 4]", proxy.call(12, (byte) 0));
        ProxyThreads.removeThread(1);
        slots.sendDisconnect(proxy.socket, 1);
        assertEquals("S 3 5 [3, 4]", proxy.call(12, (byte) 0));
    }

    @Test
    public void restartGoesOnFromGtmControl() throws Exception {
        String dir = TestPeers.tempDir().getPath();
        TestPeers.Client c = new TestPeers.Client(TestPeers.startGtm("-D", dir, "-x", "100"));
        assertEquals(100, c.begin());
        c.call(15, "s", 1L, 1L, 99L, 10L, (byte) 0);
        assertEquals("S 10", c.call(16, "s"));
        TestPeers.stopAll();

        c = new TestPeers.Client(TestPeers.startGtm("-D", dir, "-x", "5"));
        // The second run goes on from 101 rather than 5, and the sequence from 11, so both the
        // next gxid and the sequence state were saved.
        assertEquals(101, c.begin());
        assertEquals("S 11", c.call(16, "s"));
    }
}
