package app.server;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * GTM operations shared by all receivers: global transactions, snapshots and sequences
 */
public final class ServerCoordinator {
    // Transaction states, as TXN_GET_STATUS answers them
    private static final int IN_PROGRESS = 1, PREPARED = 2;

    private int nextGxid;
    private XidCounter xidCounter;
    // gxid -> {connId, slot, state} of each open transaction
    private TreeMap<Integer, int[]> transactions = new TreeMap<Integer, int[]>();
    private int verbosity;
    private boolean trace;

    /**
     * Constructor
     *
     * @param startGxid  First GXID to hand out
     * @param xidCounter Global sequences
     * @param unused     Changes nothing
     * @param vb         Verbosity level
     * @param trace      Print one line per command
     */
    public ServerCoordinator(int startGxid, XidCounter xidCounter, boolean unused, int vb, boolean trace) {
        this.nextGxid = startGxid;
        this.xidCounter = xidCounter;
        this.verbosity = vb;
        this.trace = trace;
    }

    /**
     * @return The next GXID not yet handed out
     */
    public synchronized int getNextGxid() {
        return nextGxid;
    }

    /**
     * Handle each message of a request in turn
     *
     * @param req         Request, bytes 0 to len
     * @param len         Request length
     * @param out         Replies are put here
     * @param connId      Connection id given at startup
     * @param requireSync The commands carry the proxy's slot
     * @return Number of reply bytes; req's position is left at the end of an incomplete message
     */
    public int processRequest(ByteBuffer req, int len, ByteBuffer out, int connId, boolean requireSync) {
        int pos = 0;
        while (pos + 5 <= len) {
            byte type = req.get(pos);
            // Of the proxy's envelope 'M' only the header is skipped
            int msglen = (type == 'M') ? 16 : req.getInt(pos + 1);
            if (msglen < 4 || req.capacity() < 1 + msglen) { // no message that fits: drop the rest
                pos = len;
                break;
            }
            if (len < pos + 1 + msglen) {
                break;
            }
            if (type == 'C') {
                int slot = -1;
                req.position(pos + 5);
                if (requireSync) {
                    slot = (req.get() & 0xff) | ((req.get() & 0xff) << 8);
                }
                processCommand(req.getInt(), req, out, connId, slot);
            }
            pos += 1 + msglen;
        }
        // An incomplete message moves to the start of req, its position at its end
        System.arraycopy(req.array(), pos, req.array(), 0, len - pos);
        req.clear();
        req.position(len - pos);
        return out.position();
    }

    private void processCommand(int cmd, ByteBuffer req, ByteBuffer out, int connId, int slot) {
        if (cmd == 28) { // BACKEND_DISCONNECT: no reply
            releaseConnection(connId, slot);
            return;
        }
        int start = out.position();
        out.put((byte) 'S');
        out.putInt(0);
        out.putInt(cmd);
        boolean ok = (15 <= cmd && cmd <= 22) ? xidCounter.execute(cmd, req, out)
                : processTxnCommand(cmd, req, out, connId, slot);
        if (!ok) {
            out.position(start);
            out.put((byte) 'E');
            out.putInt(8);
            out.putInt(cmd);
        } else {
            out.putInt(start + 1, out.position() - start - 1);
        }
        if (trace) {
            System.out.println("GTM: conn=" + connId + " slot=" + slot + " cmd=" + cmd + " " + (ok ? 'S' : 'E'));
        }
    }

    private synchronized boolean processTxnCommand(int cmd, ByteBuffer req, ByteBuffer out, int connId, int slot) {
        int gxid;
        int[] txn;

        switch (cmd) {
            case 4:  // BEGIN_GETGXID
            case 26: // BEGIN_GETGXID_AUTOVACUUM
                transactions.put(nextGxid, new int[] {connId, slot, IN_PROGRESS});
                out.putInt(Integer.reverseBytes(nextGxid++));
                return true;
            case 6: // PREPARE
                gxid = Integer.reverseBytes(req.getInt());
                txn = transactions.get(gxid);
                if (txn == null || txn[2] != IN_PROGRESS) {
                    return false;
                }
                txn[2] = PREPARED;
                out.putInt(Integer.reverseBytes(gxid));
                return true;
            case 7: // COMMIT
            case 9: // ROLLBACK
                req.get(); // sub-transaction flag
                gxid = Integer.reverseBytes(req.getInt());
                if (transactions.remove(gxid) == null) {
                    return false;
                }
                out.putInt(Integer.reverseBytes(gxid));
                return true;
            case 12: // SNAPSHOT_GET
                Integer except = null;
                if (req.get() != 0) {
                    req.get();
                    except = Integer.reverseBytes(req.getInt());
                }
                out.putInt(Integer.reverseBytes(transactions.isEmpty() ? nextGxid : transactions.firstKey()));
                out.putInt(Integer.reverseBytes(nextGxid));
                int countPos = out.position();
                out.putInt(0);
                for (Integer open : transactions.keySet()) {
                    if (!open.equals(except)) {
                        out.putInt(Integer.reverseBytes(open));
                    }
                }
                out.putInt(countPos, Integer.reverseBytes((out.position() - countPos - 4) / 4));
                return true;
            case 23: // TXN_GET_STATUS
                txn = transactions.get(Integer.reverseBytes(req.getInt()));
                out.putInt(Integer.reverseBytes(txn == null ? 0 : txn[2]));
                return true;
        }
        return false;
    }

    /**
     * Drop the transactions in progress of a connection
     *
     * @param connId Connection id
     * @param slot   Proxy slot, -1 for every slot of the connection
     */
    public synchronized void releaseConnection(int connId, int slot) {
        Iterator<int[]> it = transactions.values().iterator();
        while (it.hasNext()) {
            int[] txn = it.next();
            if (txn[0] == connId && (slot == -1 || txn[1] == slot) && txn[2] == IN_PROGRESS) {
                it.remove();
            }
        }
        if (4 <= verbosity) {
            System.out.println("ServerCoordinator.releaseConnection(" + connId + ", " + slot + ")");
        }
    }
}
