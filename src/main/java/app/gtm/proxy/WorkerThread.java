/*
 * Serves one coordinator connection. It claims a ProxyThreads slot, answers a startup message,
 * then reads one message at a time and hands supported commands to the shared CommandHandler.
 * readMessage fills in_bytes from byte 0, and the ByteBuffer in wraps the same array. in is
 * cleared before each read, so get and getInt decode the type at byte 0, the length at bytes 1 to
 * 4 and the command at bytes 5 to 8. Commands 3, 11 and 14, unknown commands, and any type other
 * than 65 or 67 end the loop. Once the slot is claimed, leaving run for any reason closes the
 * socket, marks the slot closing and calls setDisconnectHandleAndNotify.
 */
package app.gtm.proxy;

import app.server.ByteCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Serves one coordinator connection. It registers a slot, expects a startup message, then handles
 * one whole message at a time until the peer stops or an unsupported command arrives.
 */
public class WorkerThread extends Thread {

    Socket socket;
    /**
     * Stays -1 until addThread succeeds. The finally block that releases the slot is reached only
     * after that.
     */
    int threadId = -1;
    private int backendId;
    private boolean requireSync;
    /**
     * These are static, so every worker uses the registry and handler given to the most recently
     * constructed worker.
     */
    private static ProxyThreads threadRegistry;
    private static CommandHandler commandHandler;
    private int debugLevel;

    public WorkerThread(Socket socket, ProxyThreads registry, CommandHandler cmdHandler, int debugLevel, boolean traceEnabled) {
        this.socket = socket;
        threadRegistry = registry;        
        commandHandler = cmdHandler;
        this.debugLevel = debugLevel;
    }
    
    public void run() {
        byte[] in_bytes, out_bytes;
        // A message longer than 1024 bytes makes readMessage throw IndexOutOfBoundsException,
        // which ends the worker through the outer catch.
        in_bytes = new byte[1024];
        out_bytes = new byte[1024];
        ByteBuffer in = ByteBuffer.wrap(in_bytes);
        ByteBuffer out = ByteBuffer.wrap(out_bytes);

        // On failure the worker returns before the try, so no removeThread or disconnect
        // notification runs for a slot it never held.
        if ((threadId = ProxyThreads.addThread(socket)) == -1) {
            System.err.println("ERROR: GTMProxyThreads.GTMProxy_ThreadAdd() can't add this Thread.");
            try { socket.close(); } catch (Exception ex) { ex.printStackTrace(); }
            return;
        }

        try {
            DataOutputStream socketOut = new DataOutputStream(socket.getOutputStream());
            DataInputStream socketIn = new DataInputStream(socket.getInputStream());

            // Each message is read whole into in_bytes from byte 0, at most 1024 bytes. The first
            // message must have type 65.
            if (readMessage(socketIn, in_bytes) > 0) {
                if (in_bytes[0] == 65) 
                    handleStartup(threadRegistry, threadId, socketOut, in_bytes);
                else {
                    System.err.println("ERROR: GTMProxy_Worker: Invalid message from coordinator.");
                    return;
                }
            } else {
                System.err.println("ERROR: GTMProxy_Worker: Can't read message from coordinator.");
                return;
            }

            boolean goOnRunning = true;
        
            while (goOnRunning) {

                if(5 <= debugLevel)
                    System.out.println("GTMProxy_Worker:mainLoop before in.read()");
                
                // clear() resets only the position, not the byte order. Each little-endian read
                // below switches back to big-endian, so the next header decodes correctly.
                in.clear();
                out.clear();

                int n = 0;

                try {
                    // An IOException here ends the loop just like end of stream, for example an
                    // EOFException when the peer stops mid-header.
                    n = readMessage(socketIn, in_bytes);
                } catch (IOException ex) {
                    if(5 <= debugLevel)
                        System.out.println("GTMProxy_Worker:mainLoop in.read() BREAK WHILE LOOP");
                    break;
                }
                
                if(5 <= debugLevel)
                    System.out.println("GTMProxy_Worker:mainLoop after in.read()");
                
                // n is -1 when the peer closed. continue re-tests the loop condition, which is now
                // false.
                if (n <= 0) {
                    goOnRunning = false;
                    if(5 <= debugLevel)
                        System.out.println("GTMProxy_Worker:mainLoop after in.read() <= 0   BREAK WHILE LOOP");
                        
                    continue;
                }
                
                /* Read Command Type and message length */
                byte  qtype = in.get();
                // msglen counts itself and everything after it, so the whole message is msglen + 1
                // bytes. After these two reads the position is 5.
                int msglen = in.getInt();

                switch(qtype) {
                    case 65: // 'A'
                    {
                        if(5 <= debugLevel)
                            System.out.println("ERROR: GTMProxy_Worker: Invalid message from coordinator.");
                        // A repeated startup message gets the same reply and replaces backendId
                        // and requireSync.
                        handleStartup(threadRegistry, threadId, socketOut, in_bytes);
                        break;
                    }
                    case 67: // 'C'
                    {
                        if(5 <= debugLevel)
                            System.out.println("GTMProxy_Worker:mainLoop 'C'Massage");
                        // After this read the position is 9, where every command payload below
                        // begins.
                        int backendCmd = in.getInt();
                        switch(backendCmd){
                            // For command 2 no reply is written and nothing is passed to the
                            // handler.
                            case 2:
                            {
                                // The following int is read and dropped.
                                in.getInt();
                                break;
                            }
                            case 3:  // MSG_TXN_BEGIN
                            case 4:  // MSG_TXN_BEGIN_GETGXID
                            case 6:
                            case 7:  // MSG_TXN_COMMIT
                            case 9:  // MSG_TXN_ROLLBACK
                            case 11: // MSG_TXN_GET_GXID
                            case 26: // MSG_TXN_BEGIN_GETGXID_AUTOVACUUM
                                boolean is_autovacuum;
                                int iso_level;
                                
                                switch (backendCmd) {
                                    case 3:
                                    {
                                        // Commands 3 and 11 are recognised but close the
                                        // connection instead of being forwarded.
                                        System.err.println("FATAL: Support not yet added for these message types");
                                        System.err.println("                        processTransactionCommand   MSG_TXN_BEGIN ***** Do Nothing");

                                        goOnRunning = false;
                                        break;
                                    }
                                    case 4: 
                                    {

                                        // The payload is a big-endian isolation level at bytes 9
                                        // to 12, then a flag byte at 13, where any non-zero value
                                        // means true.
                                        iso_level = in.getInt();
                                        is_autovacuum = in.get() != 0;

                                        if(4 <= debugLevel)
                                            System.out.println("GTMProxy_Worker(" + threadId + ").ProcessTransactionCommand(MSG_TXN_BEGIN_GETGXID) : iso_level=" + iso_level);
                                        commandHandler.processTxnCommand(threadId, socket, backendCmd, is_autovacuum, iso_level);
                                        break;
                                    }
                                    case 6:
                                    {
                                        // in is passed positioned at byte 9, but its limit is the
                                        // full 1024, not the message end. msglen is therefore what
                                        // bounds the payload: msglen 12 gives 12 + 1 - 9 = 4
                                        // payload bytes.
                                        commandHandler.processBufferedCommand(threadId, socket, backendCmd, msglen, in);
                                        break;
                                    }
                                    case 26: 
                                    {
                                        iso_level = in.getInt();
                                        is_autovacuum = in.get() != 0;

                                        if (4 <= debugLevel)
                                            System.out.println("GTMProxy_Worker(" + threadId + ").ProcessTransactionCommand(MSG_TXN_BEGIN_GETGXID_AUTOVACUUM) : iso_level=" + iso_level);
                                        commandHandler.processTxnCommand(threadId, socket, backendCmd, is_autovacuum, iso_level);
                                        break;
                                    } 
                                    case 7:
                                    case 9:
                                    {

                                        int gxid;
                                        boolean is_sub_txn;

                                        // The flag byte is at 9 and the gxid at bytes 10 to 13,
                                        // low byte first. processTxnCommand's boolean and int
                                        // parameters carry the sub-transaction flag and the gxid
                                        // here.
                                        is_sub_txn = in.get() != 0;

                                        in.order(ByteOrder.LITTLE_ENDIAN);
                                        gxid = in.getInt();
                                        
                                        if(4 <= debugLevel && backendCmd == 7)
                                            System.out.println("GTMProxy_Worker(" + threadId + ").ProcessTransactionCommand(MSG_TXN_COMMIT) : gxid=" + gxid);
                                        else if (4 <= debugLevel && backendCmd == 9)
                                            System.out.println("GTMProxy_Worker(" + threadId + ").ProcessTransactionCommand(MSG_TXN_ROLBACK) : gxid=" + gxid);
                                        in.order(ByteOrder.BIG_ENDIAN);

                                        commandHandler.processTxnCommand(threadId, socket, backendCmd, is_sub_txn, gxid);
                                        break;
                                    }
                                    case 11: 
                                    {
                                        System.err.println("FATAL: Support not yet added for these message types");
                                        System.err.println("                        processTransactionCommand   MSG_TXN_GET_GXID  ***** Do Nothing");

                                        goOnRunning = false;
                                        break;
                                    } 
                                }
                                break;
                            case 12: // MSG_SNAPSHOT_GET
                            case 14: // MSG_SNAPSHOT_GXID_GET
                                boolean get_gxid;
                                int txn_handle;

                                switch (backendCmd) {
                                    case 12: 
                                    {
                                        // A non-zero first byte means a second flag byte at 10 and
                                        // a little-endian handle at bytes 11 to 14 follow; that
                                        // second byte, not the first, is passed on. A zero first
                                        // byte calls processSnapshotGetWithoutGxid with no
                                        // arguments.
                                        get_gxid = in.get() != 0;

                                        if(get_gxid){
                                            get_gxid = in.get() != 0;

                                            in.order(ByteOrder.LITTLE_ENDIAN);
                                            txn_handle = in.getInt();
                                            if(4 <= debugLevel)
                                                System.out.println("GTMProxy_Worker(" + threadId + ").ProcessSnapshotCommand(MSG_SNAPSHOT_GET) : gxid=" + txn_handle);
                                            in.order(ByteOrder.BIG_ENDIAN);
                                            commandHandler.processTxnCommand(threadId, socket, backendCmd, get_gxid, txn_handle);
                                        } else {
                                            CommandHandler.processSnapshotGetWithoutGxid();
                                        }
                                        
                                        break;
                                    } 
                                    case 14: 
                                    {
                                       System.err.println("FATAL: MSG_SNAPSHOT_GXID_GET received !!!");
                                       System.err.println("\tClosing connection.......");
                                        goOnRunning = false;
                                        break;
                                    }
                                }
                                break;
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            {
                                // Commands 15 to 23 forward their raw payload the same way command
                                // 6 does.
                                commandHandler.processBufferedCommand(threadId, socket, backendCmd, msglen, in);
                                break;
                            }
                            default :
                            {
                                // An unknown command closes the socket here and ends the loop.
                                // finally closes it again, which has no effect on an already
                                // closed Socket.
                                System.err.println("FATAL: Invalid message received.");
                                System.err.println("\tClosing connection.......");
                                    try { socket.close();
                                } catch (Exception ex) {}
                                goOnRunning = false;
                            }
                        }
                        break;
                    }
                    default:
                    {
                        // Any type other than 65 or 67 ends the connection without a reply.
                        if(debugLevel > 0)
                            System.out.println("GTMProxy_Worker:mainLoop 'X'Massage  BREAK WHILE LOOP");
                        
                        goOnRunning = false;
                        continue ;
                    }
                }

            }

        }
        catch (Exception ex) {
            // Runtime exceptions from decoding or from the handler also end the worker here.
            ex.printStackTrace();
            try { socket.close(); } catch (Exception ex2) {ex2.printStackTrace();}
        } finally {
            
            if(this.debugLevel > 0)
                System.out.println("GTMProxy_Worker(" + threadId + ")  stopped.");      

            try { socket.close(); } catch (Exception ex2) {ex2.printStackTrace();}
            if(5 <= debugLevel)
                System.err.println("GTMProxy_Worker:after mainLoop: before GTMProxyThreads.removeThread(" + threadId + ") + GTMProxyThreadInfo.setDisconnectHandle_and_Notify(" + threadId +  ")");
            // The slot is marked closing before the handler is notified, so a later sendDisconnect
            // for this threadId finds it closing and frees it.
            ProxyThreads.removeThread(threadId);
            CommandHandler.setDisconnectHandleAndNotify(threadId);    
            if(5 <= debugLevel)
                System.err.println("GTMProxy_Worker:after mainLoop: after GTMProxyThreads.removeThread(" + threadId + ") + GTMProxyThreadInfo.setDisconnectHandle_and_Notify(" + threadId +  ")"); 
        }
    }
 
    private boolean handleStartup(ProxyThreads registry, int threadId, DataOutputStream out, byte[] in_bytes) {
        // Assertions are checked only when enabled. Without them a wrong type or length goes
        // unnoticed, and the fields are still read from the fixed offsets 5 and 9.
        assert(in_bytes[0] == 65);
        int length = ByteCodec.getInt(in_bytes, 1);
        assert(length == 12);
        // Save the backend id
        backendId = ByteCodec.getIntLE(in_bytes, 5);
        // Save the flag byte that follows the id
        requireSync = in_bytes[9] != 0;
        // The reply is type 82 with a length field of 4, which counts only itself, so the whole
        // reply is 5 bytes. This is exactly what GtmClientThread's startup check expects.
        byte[] out_bytes = {82, 0, 0, 0, 4};
        // A failed write is only printed, and the method returns true in every case.
        try {
            out.write(out_bytes, 0, 5);
            out.flush();
        } catch (IOException ex) { ex.printStackTrace(); }
        
        return true;
    }

    /**
     * Read one whole message into bytes: the type byte, the length, then what the length counts
     *
     * @return Bytes read, -1 at end of stream
     */
    static int readMessage(DataInputStream in, byte[] bytes) throws IOException {
        // Only the type byte is read here. -1 means the stream ended cleanly between messages.
        if (in.read(bytes, 0, 1) < 0)
            return -1;
        in.readFully(bytes, 1, 4);
        int length = ByteCodec.getInt(bytes, 1);
        // length includes its own four bytes, so length - 4 bytes follow at offset 5. For example,
        // a length of 12 reads 8 more bytes and returns 13. A length below 4, or above
        // bytes.length - 1, makes readFully throw IndexOutOfBoundsException, and a stream that
        // ends early makes it throw EOFException.
        in.readFully(bytes, 5, length - 4);
        return length + 1;
    }
    
}
