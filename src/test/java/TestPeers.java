import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts jgtm and jgtm_proxy as processes on free ports, their files under target/, and speaks the
 * protocol to them.
 */
final class TestPeers {
    private static final List<Process> started = new ArrayList<Process>();

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static File tempDir() throws IOException {
        return Files.createTempDirectory(new File("target").toPath(), "jgtm").toFile();
    }

    /** Starts a main class; its output goes to the file returned. */
    static File start(String main, String... args) throws IOException {
        File log = File.createTempFile(main, ".log", new File("target"));
        List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/classes", main));
        cmd.addAll(List.of(args));
        started.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start());
        return log;
    }

    /** Runs a main class to its end: its exit code, then its output. */
    static String run(String main, String... args) throws Exception {
        File log = start(main, args);
        Process p = started.remove(started.size() - 1);
        int rc = p.waitFor();
        return rc + "\n" + read(log);
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Stops with SIGTERM what was started. */
    static void stopAll() throws InterruptedException {
        for (Process p : started) {
            p.destroy();
            p.waitFor();
        }
        started.clear();
    }

    static int startGtm(String... args) throws IOException {
        int port = freePort();
        List<String> a = new ArrayList<String>(List.of("-p", "" + port));
        a.addAll(List.of(args));
        start("jgtm", a.toArray(new String[0]));
        return port;
    }

    static int startProxy(int gtmPort) throws Exception {
        new Client(gtmPort).close(); // the proxy exits when the GTM is not listening yet
        int port = freePort();
        start("jgtm_proxy", "-p", "" + port, "-D", tempDir().getPath(), "-s", "127.0.0.1", "-t", "" + gtmPort);
        return port;
    }

    /** Waits up to 10 s for a snapshot that has what is expected. */
    static void awaitSnapshot(Client c, String expected) throws Exception {
        String got = null;
        for (int i = 0; i < 100 && !expected.equals(got = c.call(12, (byte) 0)); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, got);
    }

    /** A coordinator, or with flag 1 a proxy that puts slot before each command. */
    static final class Client implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        int slot;
        private final boolean sync;

        Client(int port, int id, int flag) throws Exception {
            Socket s = null;
            for (int i = 0; s == null; i++) {
                try {
                    s = new Socket("127.0.0.1", port);
                } catch (IOException ex) {
                    if (i == 100) throw ex;
                    Thread.sleep(100);
                }
            }
            socket = s;
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            sync = flag != 0;
            out.write(ByteBuffer.allocate(13).put((byte) 'A').putInt(12).putInt(Integer.reverseBytes(id))
                    .put((byte) flag).array());
            byte[] reply = new byte[5];
            in.readFully(reply);
            assertEquals("R", "" + (char) reply[0]);
        }

        Client(int port) throws Exception {
            this(port, 0, 0);
        }

        /** Sends a command. Integer: int32 LE; Long: int64 LE; Byte: a byte; String: a name. */
        void send(int cmd, Object... payload) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(1024);
            b.put((byte) 'C').putInt(0);
            if (sync) {
                b.put((byte) slot).put((byte) (slot >> 8));
            }
            b.putInt(cmd);
            for (Object o : payload) {
                if (o instanceof Integer) {
                    b.putInt(Integer.reverseBytes((Integer) o));
                } else if (o instanceof Long) {
                    b.putLong(Long.reverseBytes((Long) o));
                } else if (o instanceof Byte) {
                    b.put((Byte) o);
                } else {
                    byte[] name = ((String) o).getBytes(StandardCharsets.UTF_8);
                    b.putInt(name.length).put(name);
                }
            }
            b.putInt(1, b.position() - 1);
            out.write(b.array(), 0, b.position());
        }

        /** Sends a command and decodes its reply: "E", "S" and the values, a snapshot as "S xmin xmax [list]". */
        String call(int cmd, Object... payload) throws IOException {
            send(cmd, payload);
            return reply(cmd);
        }

        /** Reads and decodes the reply to cmd, as call does. */
        String reply(int cmd) throws IOException {
            byte type = in.readByte();
            byte[] body = new byte[in.readInt() - 4];
            in.readFully(body);
            ByteBuffer r = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(cmd, Integer.reverseBytes(r.getInt()));
            if (type != 'S') {
                return "" + (char) type;
            }
            if (cmd == 16 || cmd == 17) {
                return "S " + r.getLong();
            }
            if (cmd != 12) {
                return r.hasRemaining() ? "S " + r.getInt() : "S";
            }
            String s = "S " + r.getInt() + " " + r.getInt() + " [";
            for (int n = r.getInt(), i = 0; i < n; i++) {
                s += (i > 0 ? ", " : "") + r.getInt();
            }
            return s + "]";
        }

        /** BEGIN_GETGXID: the new gxid */
        int begin() throws IOException {
            return Integer.parseInt(call(4, 0, (byte) 0).substring(2));
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
