package app.gtm.proxy;

import app.server.ByteCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * A single connection to the GTM. It sends the startup message, then forwards pending commands one
 * at a time, each followed by a read of its whole reply.
 */
public final class GtmClientThread extends Thread {

    private int debugLevel;
    private static int backendPid, gtmPort;
    private static String gtmHost;
    private static CommandHandler commandHandler;
    private static Socket gtmSocket;
    private static byte[] requestBuffer = new byte[1024];
    private static byte[] responseBuffer = new byte[1024];

    /**
     * All settings go into static fields shared by every instance. backendPid is always 1.
     */
    public GtmClientThread(String gtmHost, int gtmPort, ProxyThreads threadRegistry, CommandHandler cmdHandler, 
                                                    int port, int debugLevel, boolean gtm_per_thread_xid) {
        this.commandHandler = cmdHandler;
        this.backendPid = 1;
        this.gtmHost = gtmHost;
        this.gtmPort = gtmPort;
        this.debugLevel = debugLevel;
    }
    
    public final void run() 
    {   
        ByteBuffer in = ByteBuffer.wrap(requestBuffer);
        ByteBuffer out = ByteBuffer.wrap(responseBuffer);
        try {
            try {
                // Any connect failure ends the whole process, not just this thread.
                gtmSocket = new Socket(InetAddress.getByName(gtmHost), gtmPort);
            } catch (Exception ex) {
                System.err.println("FATAL: Can't connect GTM");
                System.err.println("Shotdown."); 
                System.exit(-1);
            }

            DataOutputStream out1 = new DataOutputStream(gtmSocket.getOutputStream());
            DataInputStream in1 = new DataInputStream(gtmSocket.getInputStream());
            sendStartupMessage(gtmSocket, backendPid);

            while (true) {
                CommandHandler.commandQueue.waitFor(500);
                CommandHandler.processStreams(in1, out1);
                
                if (CommandHandler.checkConnection(gtmSocket, backendPid) == 0) {
                    
                    in.clear();
                    
                    int command; 

                    // nextPendingCommand fills in (requestBuffer) and moves its position,
                    // returning 0 when nothing is left. Bytes 0 up to that position are sent as
                    // one request.
                    while ((command = commandHandler.nextPendingCommand(in)) != 0) {
                        if (4 <= debugLevel)
                            System.out.println("GTMProxy_ThreadInfo.GTMProxy_ProcessPendingCommands=" + command);
                        try {
                            out1.write(in.array(), 0, in.position());
                            out1.flush();
                        } catch (Exception ex) {
                            System.err.println("Error: Can't send message to GTM");
                            ex.printStackTrace();
                            System.exit(-1);
                        }

                        int n = -1;
                        try {
                            // One whole reply is read per request. Its length, which is -1 at end
                            // of stream, goes to processResponse along with out, which wraps
                            // responseBuffer.
                            n = WorkerThread.readMessage(in1, responseBuffer);
                        } catch (Exception ex) {
                            System.err.println("Error: Can't read response from GTM");
                            ex.printStackTrace();
                            System.exit(-1);
                        }
                        
                        commandHandler.processResponse(out, n);
                        // Both buffers return to position 0 before the next command is encoded.
                        out.clear();
                        in.clear();
                    }
                }
            }
        } catch (Exception ex) {ex.printStackTrace(); System.exit(-1);}
    }
   
    private static void sendStartupMessage(Socket socket, int backendId) {
        byte[] out_bytes, in_bytes;
        // Same layout that handleStartup reads: type 65, length 12 at offset 1, id at offset 5,
        // flag byte at offset 9.
        out_bytes = new byte[] {65, 0, 0, 0, 12, 1, 0, 0, 0, 1, 0, 0, 0};
        in_bytes = new byte[16];

        // Overwrites offsets 5 to 8 with the id.
        ByteCodec.putInt(out_bytes, backendId, 5);

        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());

            try{
                out.write(out_bytes, 0, 13);
                out.flush();
            } catch (Exception ex) {
                System.err.println("FATAL: Can't connect to GTM");
                ex.printStackTrace();
                System.err.println("Shotdown...");
                System.exit(-1);
            }
            
            try {
                int len = WorkerThread.readMessage(in, in_bytes);
                // The reply must be exactly 5 bytes starting with 82. Anything else ends the
                // process.
                if(in_bytes[0] != 82 || len != 5){
                    System.err.println("Error: Invalid Response Received from GTM");
                    System.exit(-1);
                }
            } catch (Exception ex) {
                System.err.println("Error: Can't connect to GTM");ex.printStackTrace();
                System.exit(-1);
            }
        } catch (Exception ex) {
            System.err.println("Error: Can't create DataStream");
            ex.printStackTrace();
            System.exit(-1);
        }
    }
}
