/*
 * Serves one client connection on its own thread, which the constructor starts. run reads a
 * startup packet, answers it, then loops: it reads request bytes, hands them to the shared
 * coordinator and writes back any response bytes the coordinator put in the output buffer. Bytes
 * of an unfinished message stay at the front of the input buffer, and the next read appends after
 * them. The connection id parsed from the startup packet is what later release calls pass to the
 * coordinator.
 */
package app.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Receiver thread class
 */
public class GtmReceiver extends Thread {
    private Socket socket = null;
    /**
     * Static, so every new receiver overwrites it for all receivers; the same holds for verbosity.
     */
    private static ServerCoordinator coordinator;
    private int connId;
    private int receiverId;
    private boolean requireSync;
    private static int verbosity;

    /**
     * Constructor
     *
     * @param socket Socket object for client connection
     * @param serverCoordinator Coordinator object for GTM operation
     * @param vb  Verbosity level
     * @param gtm_id  Reciever ID
     */
    public GtmReceiver(Socket socket, ServerCoordinator serverCoordinator, int vb, int gtm_id) {
        super();
        this.socket = socket;
        coordinator = serverCoordinator;
        // Stays -1 until the startup packet is parsed, so a failure before that releases with id
        // -1.
        connId = -1;
        receiverId = gtm_id;
        verbosity = vb;
        // The thread starts inside the constructor, so every field must be assigned above this
        // call.
        start();
    }
    /**
     * Send startup reply message tp client
     *
     * @param os DataOutputStream object for socket output stream 
     * @param in_buf   Input buffer
     * @param read_len Readed buffer size
     * @return         Exec status
     */
    private boolean sendStartupReply(DataOutputStream os, byte[] in_buf, int read_len) {
        byte bresult[] = {0x52, 0, 0, 0, 4}; // 'R', length 4
        // ClientのSync要求を解析設定
        int clientSyncLen = ByteCodec.getInt(in_buf, 1);
        connId =  ByteCodec.getIntLE(in_buf, 5);
        requireSync = (in_buf[9] != 0);
        // Checked only when assertions are enabled with -ea; otherwise a length mismatch passes
        // silently.
        assert (clientSyncLen + 1 == read_len);
        // 処理結果を返却し、データ送信を開始する
        try {
            os.write(bresult, 0, bresult.length);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }
    /**
     *
     * Thread execute routine
     *
     */
    @Override
    public void run() {
        int read_len;
        int in_avail, out_len;
        // Requests and replies must each fit in 1024 bytes; each read asks only for the space left
        // after the carried-over bytes.
        byte in_buf[] = new byte[1024];
        byte out_buf[] = new byte[1024];
        ByteBuffer reqbuf = ByteBuffer.wrap(in_buf);
        ByteBuffer out_bb = ByteBuffer.wrap(out_buf);

        if (verbosity >= 0) {
            System.out.println("GTM_Receiver[" + receiverId + "] added.");
        }

        try {
            in_avail = 0;
            DataOutputStream os = new DataOutputStream(socket.getOutputStream());
            DataInputStream is = new DataInputStream(socket.getInputStream());

            // A single read is expected to deliver the whole startup packet.
            read_len = is.read(in_buf);
            sendStartupReply(os, in_buf, read_len);

            // Main Loop
            while (true) {
                out_len = 0;
                // clear resets position and limit but keeps the bytes, so the carried-over partial
                // message survives into this pass.
                reqbuf.clear();
                out_bb.clear();
                try {
                    // A return of -1 means the client closed the stream.
                    if ((read_len = is.read(in_buf, in_avail, in_buf.length - in_avail)) < 0) {
                        break;
                    }
                } catch (IOException e) {
                    if (verbosity > 0) {
                        System.err.println("GTM_Receiver(" + receiverId + "): read < 0");
                    }
                    coordinator.releaseConnection(connId, -1);
                    break;
                }

                if (read_len == 0) {
                    continue;
                }

                // Only the first byte of the buffer is examined for this check.
                if (in_buf[0] == 0x58) { // Termination message of client
                    coordinator.releaseConnection(connId, -1);
                    break; // Exit while loop
                }
                // The length passed covers the carried-over bytes plus the bytes just read.
                out_len = coordinator.processRequest(reqbuf, in_avail + read_len, out_bb, connId, requireSync);
                in_avail = reqbuf.position(); // bytes of an incomplete message, kept for the next read
                if (0 < out_len) { // There is data to send
                    // The number of bytes sent is taken from the buffer position, not from
                    // out_len.
                    if (out_bb.position() != 0) {
                        try {
                            os.write(out_buf, 0, out_bb.position());
                            os.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }// end while

            if (3 <= verbosity) {
                System.err.println("GTM_Receiver(" + receiverId + "): while loop exit");
            }
            is.close();
            os.close();
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
            coordinator.releaseConnection(connId, -1);
            if (verbosity > 0) {
                System.err.println("GTM_Receiver(" + receiverId + "): exception");
            }
            try {
                socket.close();
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }
        } finally {
            // The finally block runs on every exit path, including after the normal close above,
            // so release and close are attempted again here.
            coordinator.releaseConnection(connId, -1);
            if (verbosity >= 0) {
                System.err.println("GTM_Receiver(" + receiverId + ") removed.");
            }
            try {
                socket.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
