package app.gtm.proxy;

import app.gtm.queue.CommandQueue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Queues the commands of the workers for GtmClientThread, and routes each reply of the GTM back
 * to the coordinator that asked.
 */
public final class CommandHandler {

    /**
     * A command in the proxy-to-GTM form, with the worker that asked
     */
    private static final class Command {
        final int slot, cmd;
        final Socket socket;
        final byte[] message;

        Command(int slot, Socket socket, int cmd, byte[] message) {
            this.slot = slot;
            this.socket = socket;
            this.cmd = cmd;
            this.message = message;
        }
    }

    public static CommandQueue<Command> commandQueue = new CommandQueue<Command>();
    private static ProxyThreads proxyThreads;
    // Slots of the workers that ended, waiting for their disconnect message
    private static LinkedList<Integer> disconnectedSlots = new LinkedList<Integer>();
    private static int debugLevel;
    private static boolean trace;
    // The command whose reply is awaited
    private Command current;

    public CommandHandler(int debugLevel, boolean trace) {
        CommandHandler.debugLevel = debugLevel;
        CommandHandler.trace = trace;
    }

    public void setProxyThreads(ProxyThreads threads) {
        proxyThreads = threads;
    }

    /**
     * Queue BEGIN_GETGXID(_AUTOVACUUM), COMMIT, ROLLBACK or SNAPSHOT_GET with a gxid
     *
     * @param value Isolation level for a begin, else the gxid
     */
    public void processTxnCommand(int threadId, Socket socket, int cmd, boolean flag, int value) {
        ByteBuffer payload;
        byte flagByte = (byte) (flag ? 1 : 0);

        if (cmd == 4 || cmd == 26) {
            payload = ByteBuffer.allocate(5).putInt(value).put(flagByte);
        } else if (cmd == 12) {
            payload = ByteBuffer.allocate(6).put((byte) 1).put(flagByte).putInt(Integer.reverseBytes(value));
        } else {
            payload = ByteBuffer.allocate(5).put(flagByte).putInt(Integer.reverseBytes(value));
        }
        queue(threadId, socket, cmd, payload.array());
    }

    /**
     * Queue a command whose msglen - 8 payload bytes are forwarded as they are
     */
    public void processBufferedCommand(int threadId, Socket socket, int cmd, int msglen, ByteBuffer in) {
        byte[] payload = new byte[msglen - 8];
        in.get(payload);
        queue(threadId, socket, cmd, payload);
    }

    /**
     * Queue SNAPSHOT_GET without a gxid for the worker running this
     */
    public static void processSnapshotGetWithoutGxid() {
        WorkerThread worker = (WorkerThread) Thread.currentThread();
        queue(worker.threadId, worker.socket, 12, new byte[] {0});
    }

    private static void queue(int slot, Socket socket, int cmd, byte[] payload) {
        ByteBuffer message = ByteBuffer.allocate(11 + payload.length);
        message.put((byte) 'C').putInt(10 + payload.length);
        message.put((byte) slot).put((byte) (slot >> 8));
        message.putInt(cmd).put(payload);
        commandQueue.add(new Command(slot, socket, cmd, message.array()));
    }

    /**
     * Write the oldest queued command into request
     *
     * @return Its command, 0 when nothing is left
     */
    public int nextPendingCommand(ByteBuffer request) {
        current = commandQueue.poll();
        if (current == null)
            return 0;
        request.put(current.message);
        if (trace)
            System.out.println("GTMProxy: slot=" + current.slot + " cmd=" + current.cmd);
        return current.cmd;
    }

    /**
     * Send the reply of the GTM to the coordinator whose command it was
     *
     * @param n Reply length, -1 when the GTM closed the connection
     */
    public void processResponse(ByteBuffer response, int n) {
        if (n == -1) {
            System.err.println("FATAL: GTM closed the connection");
            System.err.println("Shotdown.");
            System.exit(-1);
        }
        try {
            OutputStream os = current.socket.getOutputStream();
            os.write(response.array(), 0, n);
            os.flush();
        } catch (IOException ex) {
            System.err.println("GTMProxy: can't send the reply to slot " + current.slot + ": " + ex.getMessage());
        }
    }

    /**
     * Note the slot of a worker that ended
     */
    public static void setDisconnectHandleAndNotify(int threadId) {
        synchronized (disconnectedSlots) {
            disconnectedSlots.add(threadId);
        }
        commandQueue.note();
    }

    /**
     * Send the disconnect message of each slot noted
     *
     * @return 0 while the GTM socket is open
     */
    public static int checkConnection(Socket gtmSocket, int pid) {
        Integer slot;
        while (true) {
            synchronized (disconnectedSlots) {
                slot = disconnectedSlots.poll();
            }
            if (slot == null)
                break;
            proxyThreads.sendDisconnectWithPid(gtmSocket, pid, slot);
        }
        return gtmSocket.isClosed() ? 1 : 0;
    }

    /**
     * Drop the bytes of the GTM that answer no request
     */
    public static void processStreams(DataInputStream in, DataOutputStream out) throws IOException {
        int n = in.available();
        if (n > 0) {
            in.skipBytes(n);
            if (4 <= debugLevel)
                System.out.println("GTMProxy: " + n + " bytes dropped");
        }
    }
}
