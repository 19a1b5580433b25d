/*
 * Keeps one socket to the GTM for the whole process and relays queued commands over it, one
 * request and then its reply. run connects and does the startup exchange through
 * sendStartupMessage. It then loops: it waits on CommandHandler's shared queue and lets
 * CommandHandler process the streams. When checkConnection returns 0 it drains nextPendingCommand,
 * writing each request and reading its reply before the next one is sent. The socket, host, port,
 * handler and both 1024-byte buffers are static, so all instances share them. Any exception while
 * connecting, sending, reading or during startup ends the process with System.exit(-1).
 */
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
    /**
     * These are static, so each constructor call replaces them for every instance. backendPid is
     * always set to 1 and is sent in the startup message.
     */
    private static int backendPid, gtmPort;
    private static String gtmHost;
    private static CommandHandler commandHandler;
    private static Socket gtmSocket;
    /**
     * Each holds one message at a time. A reply must fit in 1024 bytes, because readMessage fills
     * responseBuffer directly.
     */
    private static byte[] requestBuffer = new byte[1024];
    private static byte[] responseBuffer = new byte[1024];

    public GtmClientThread(String gtmHost, int gtmPort, ProxyThreads threadRegistry, CommandHandler cmdHandler, 
                                                    int port, int debugLevel, boolean traceEnabled) {
        this.commandHandler = cmdHandler;
        this.backendPid = 1;
        this.gtmHost = gtmHost;
        this.gtmPort = gtmPort;
        this.debugLevel = debugLevel;
    }
    
    public final void run() 
    {   
        // Both wrappers are created once and reused. clear() before and after each command resets
        // the position to 0, so every request is built from byte 0.
        ByteBuffer request = ByteBuffer.wrap(requestBuffer);
        ByteBuffer response = ByteBuffer.wrap(responseBuffer);
        try {
            try {
                gtmSocket = new Socket(InetAddress.getByName(gtmHost), gtmPort);
            } catch (Exception ex) {
                System.err.println("FATAL: Can't connect GTM");
                System.err.println("Shotdown."); 
                System.exit(-1);
            }

            DataOutputStream socketOut = new DataOutputStream(gtmSocket.getOutputStream());
            DataInputStream socketIn = new DataInputStream(gtmSocket.getInputStream());
            sendStartupMessage(gtmSocket, backendPid);

            while (true) {
                CommandHandler.commandQueue.waitFor(500);
                CommandHandler.processStreams(socketIn, socketOut);
                
                // Pending commands are drained only when checkConnection returns 0. Otherwise the
                // loop goes back to waiting on the queue.
                if (CommandHandler.checkConnection(gtmSocket, backendPid) == 0) {
                    
                    request.clear();
                    
                    int command; 

                    // nextPendingCommand fills request (requestBuffer) and moves its position,
                    // returning 0 when nothing is left. Bytes 0 up to that position are sent as
                    // one request.
                    while ((command = commandHandler.nextPendingCommand(request)) != 0) {
                        if (4 <= debugLevel)
                            System.out.println("GTMProxy_ThreadInfo.GTMProxy_ProcessPendingCommands=" + command);
                        try {
                            // Only bytes 0 up to the current position go out. For example, a
                            // command that filled 13 bytes sends bytes 0 to 12.
                            socketOut.write(request.array(), 0, request.position());
                            socketOut.flush();
                        } catch (Exception ex) {
                            System.err.println("Error: Can't send message to GTM");
                            ex.printStackTrace();
                            System.exit(-1);
                        }

                        int n = -1;
                        try {
                            // One whole reply is read per request. Its length, which is -1 at end
                            // of stream, goes to processResponse along with response, which wraps
                            // responseBuffer.
                            n = WorkerThread.readMessage(socketIn, responseBuffer);
                        } catch (Exception ex) {
                            System.err.println("Error: Can't read response from GTM");
                            ex.printStackTrace();
                            System.exit(-1);
                        }
                        
                        // response still has position 0 here, because readMessage wrote into the
                        // backing array without moving it. Clearing both buffers afterwards
                        // readies the next request and reply pair.
                        commandHandler.processResponse(response, n);
                        response.clear();
                        request.clear();
                    }
                }
            }
        } catch (Exception ex) {ex.printStackTrace(); System.exit(-1);}
    }
   
    /**
     * Sends a 13-byte startup message carrying backendId and accepts only the reply that
     * WorkerThread.handleStartup writes. That reply is type 82 with a length field of 4, so
     * readMessage returns 4 + 1 = 5.
     */
    private static void sendStartupMessage(Socket socket, int backendId) {
        byte[] out_bytes, in_bytes;
        out_bytes = new byte[] {65, 0, 0, 0, 12, 1, 0, 0, 0, 1, 0, 0, 0};
        // The reply must fit in 16 bytes, or readMessage throws and the process exits.
        in_bytes = new byte[16];

        // backendId is written from offset 5 onward. Bytes 0 to 4 keep the type byte and the
        // length 12, which counts itself plus the eight bytes after it.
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
