package app.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Global sequences
 *
 * gtm.control keeps them after the gxid: for each sequence its name length (int32), its name
 * (UTF-8) and its values (int64), all little-endian.
 */
public final class XidCounter {
    // Values of a sequence, in this order in gtm.control
    private static final int INCREMENT = 0, MIN = 1, MAX = 2, START = 3, CYCLE = 4, CURRENT = 5, CALLED = 6;
    private static final int VALUES = 7;

    private Map<String, long[]> sequences = new TreeMap<String, long[]>();
    private int verbosity;

    /**
     * Constructor
     *
     * @param verbosity Verbosity level
     */
    public XidCounter(int verbosity) {
        this.verbosity = verbosity;
    }

    /**
     * Execute a sequence command (SEQUENCE_INIT to SEQUENCE_ALTER)
     *
     * @param cmd Command
     * @param req Request, positioned at the sequence name
     * @param res Reply, the result value is put here
     * @return false when the command fails
     */
    public synchronized boolean execute(int cmd, ByteBuffer req, ByteBuffer res) {
        String name = getName(req);
        long[] seq = sequences.get(name);

        if (cmd == 15) { // SEQUENCE_INIT
            if (seq != null) {
                return false;
            }
            seq = getSettings(req, new long[VALUES]);
            seq[CURRENT] = seq[START];
            sequences.put(name, seq);
            return true;
        }
        if (seq == null) {
            if (4 <= verbosity) {
                System.out.println("XidCounter: unknown sequence " + name);
            }
            return false;
        }
        switch (cmd) {
            case 16: // SEQUENCE_GET_NEXT
                if (seq[CALLED] != 0) {
                    long inc = seq[INCREMENT];
                    if (inc >= 0 ? seq[CURRENT] > seq[MAX] - inc : seq[CURRENT] < seq[MIN] - inc) {
                        if (seq[CYCLE] == 0) {
                            return false;
                        }
                        seq[CURRENT] = (inc >= 0) ? seq[MIN] : seq[MAX];
                    } else {
                        seq[CURRENT] += inc;
                    }
                }
                seq[CALLED] = 1;
                res.putLong(Long.reverseBytes(seq[CURRENT]));
                return true;
            case 17: // SEQUENCE_GET_LAST
                res.putLong(Long.reverseBytes(seq[CURRENT]));
                return true;
            case 18: // SEQUENCE_SET_VAL
                seq[CURRENT] = Long.reverseBytes(req.getLong());
                seq[CALLED] = req.get();
                return true;
            case 19: // SEQUENCE_RESET
                seq[CURRENT] = seq[START];
                seq[CALLED] = 0;
                return true;
            case 20: // SEQUENCE_CLOSE
                sequences.remove(name);
                return true;
            case 21: // SEQUENCE_RENAME
                String newName = getName(req);
                if (sequences.containsKey(newName)) {
                    return false;
                }
                sequences.remove(name);
                sequences.put(newName, seq);
                return true;
            case 22: // SEQUENCE_ALTER
                getSettings(req, seq);
                if (req.get() != 0) {
                    seq[CURRENT] = seq[START];
                    seq[CALLED] = 0;
                }
                return true;
        }
        return false;
    }

    private static String getName(ByteBuffer req) {
        byte name[] = new byte[req.getInt()];
        req.get(name);
        return new String(name, StandardCharsets.UTF_8);
    }

    // increment, min, max, start and the cycle flag
    private static long[] getSettings(ByteBuffer req, long[] seq) {
        for (int i = INCREMENT; i <= START; i++) {
            seq[i] = Long.reverseBytes(req.getLong());
        }
        seq[CYCLE] = req.get();
        return seq;
    }

    /**
     * Read the sequences from gtm.control
     *
     * @param in Stream positioned after the gxid
     */
    public synchronized void load(InputStream in) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        while (bb.hasRemaining()) {
            byte name[] = new byte[bb.getInt()];
            bb.get(name);
            long seq[] = new long[VALUES];
            for (int i = 0; i < VALUES; i++) {
                seq[i] = bb.getLong();
            }
            sequences.put(new String(name, StandardCharsets.UTF_8), seq);
        }
        if (1 <= verbosity) {
            System.out.println("XidCounter: " + sequences.size() + " sequences loaded");
        }
    }

    /**
     * Write the sequences to gtm.control
     *
     * @param out Stream positioned after the gxid
     */
    public synchronized void save(OutputStream out) throws IOException {
        for (Map.Entry<String, long[]> e : sequences.entrySet()) {
            byte name[] = e.getKey().getBytes(StandardCharsets.UTF_8);
            ByteBuffer bb = ByteBuffer.allocate(4 + name.length + 8 * VALUES).order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(name.length).put(name);
            for (long v : e.getValue()) {
                bb.putLong(v);
            }
            out.write(bb.array());
        }
    }
}
