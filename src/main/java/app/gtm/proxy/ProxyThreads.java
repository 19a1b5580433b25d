/*
 * Tracks coordinator connections in a fixed table of slots and sends the GTM a disconnect message
 * when a slot is released. addThread claims the first slot whose socket is null. removeThread only
 * marks a slot as closing. sendDisconnect and sendDisconnectWithPid free a closing slot: they send
 * the message, close the slot's socket and clear the slot. All state is static and guarded by
 * lock, which only the constructor creates, so a ProxyThreads must be constructed before any
 * static method here is called.
 */
package app.gtm.proxy;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public final class ProxyThreads {
    
    private static Object lock;
    /**
     * A slot is taken while its socket is non-null. closing marks a slot that removeThread has
     * released but that no disconnect has freed yet.
     */
    private static ThreadInfo[] threads;
    /**
     * addThread increments activeThreads when it fills a slot, and sendDisconnectMessage
     * decrements it when it clears one.
     */
    private static int threadCount, maxThreads, activeThreads, debugLevel;
    private static int defaultCapacity = 512;
    
   private ProxyThreads(int initialCapacity, CommandHandler commandHandler, int debugLevel, boolean traceEnabled) {
     lock = new Object();
     maxThreads = initialCapacity;
     threadCount = 0;
     activeThreads = 0;
     threads = new ThreadInfo[initialCapacity];
     for (int i = 0; i < initialCapacity; i++)
            threads[i] = new ThreadInfo(this);
     this.debugLevel = debugLevel;
   }


    public ProxyThreads(CommandHandler commandHandler, int debugLevel, boolean traceEnabled) {
        this(defaultCapacity, commandHandler, debugLevel, traceEnabled);
    }
    
    public static int addThread(Socket s) {
        int i = 0;
        synchronized(lock) {
            // At most maxThreads - 1 slots can be filled. With 512 slots and 511 active, 511 + 1
            // <= 512 holds, so the call returns -1.
            if(maxThreads <= activeThreads + 1)
                // Can't add the thread.
                return -1;
            
            for(i = 0; i < maxThreads && threads[i].socket != null; i++);
        
            threads[i].socket = s;
            threads[i].closing = false;
            activeThreads++;
        
            if(4 <= debugLevel){
                if(5 <= debugLevel) {
                    System.out.println("GTMProxy_Threads.GTMProxy_ThreadAdd:   thrinfo[" + i + "]    gt_active_thread_num = " +
                                                activeThreads + "     gt_thread_count = " + threadCount);
                    for(int j = 0; j < maxThreads; j++)
                        if(threads[j].socket != null)
                            System.out.println("    thrinfo[" + j + "].sort != null");
                } else
                    System.out.println("GTMProxy_Threads.GTMProxy_ThreadAdd:   thrinfo[" + i + "]    gt_active_thread_num = " +
                                                activeThreads + "     gt_thread_count = " + threadCount);
            }

            return i;
        }
    }

    public static void removeThread(int threadId){
        synchronized(lock) {     
            // The slot is not freed here: its socket stays set and it still counts as active until
            // sendDisconnectMessage runs for it. A second call has no further effect.
            if(!threads[threadId].closing){
                threads[threadId].closing = true;

                if(4 <= debugLevel)
                    System.out.println("GTMProxy_Threads.removeThread(" + threadId + ")");
            }
        }
    }
    
    public final void sendDisconnect(Socket socket, int threadId){
        sendDisconnectMessage(false, socket, 0, threadId);
    }
    
    public final void sendDisconnectWithPid(Socket socket, int PID, int threadId){
        sendDisconnectMessage(true, socket, PID, threadId);
    }
    
    // The first 17 bytes of the message are only sent when a PID is given.
    private static void  sendDisconnectMessage(boolean hasPid, Socket socket, int PID, int threadId){

        byte[] message = {77, 0, 0, 0, 36, 0, 0, 0, 0, -1, -1, -1, -1, 
                                    -1, -1, -1, -1, 67, 0, 0, 0, 10, 0, 0, 0, 0, 0, 28, 70, 0, 0, 0, 8, 0, 0, 0, 27};
        
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            
            synchronized(lock) {
                // Only a slot that removeThread has marked is handled. For any other slot nothing
                // is sent or changed.
                if (threads[threadId].closing) {
                    // PID goes into bytes 5 to 8, high byte first. When hasPid is false these
                    // bytes are written but never sent.
                    message[5] = (byte)(PID >>> 24);
                    message[6] = (byte)(PID >> 16);
                    message[7] = (byte)(PID >> 8);
                    message[8] = (byte)(PID);

                    // threadId is stored low byte first. For example, 300 (0x12C) puts 44 at index
                    // 22 and 1 at index 23; bits above 16 are dropped.
                    message[22] = (byte) threadId;
                    message[23] = (byte) (threadId >> 8);

                try {
                    // 17 + 20 = 37, so either branch ends at the array's last byte.
                    if (hasPid)
                        out.write(message, 0, 37);
                    else
                        out.write(message, 17, 20);

                        out.flush();
                        
                        if(4 <= debugLevel)
                            System.out.println("GTMProxy_Threads.backendDisconnect: send *** MSG_BACKEND_DISCONNECT *** to GTM");
                    } catch (IOException ex) { ex.printStackTrace(); }

                    // A failed write is only printed. The slot's own socket, which may differ from
                    // the socket parameter, is still closed and the slot is cleared while the lock
                    // is held, so addThread can reuse it.
                    try {
                        if(threads[threadId].socket != null)
                            threads[threadId].socket.close();
                    } catch (IOException ex) { ex.printStackTrace(); }

                    threads[threadId].socket = null;   
                    threads[threadId].closing = false;
                    activeThreads--;
                    
                }
                
                if(5 <= debugLevel) {
                    for(int j = 0; j < maxThreads; j++)
                        if(threads[j].socket != null)
                            System.out.println("    thrinfo[" + j + "].sort != null");
                }
            }
        } catch (IOException ex) { ex.printStackTrace(); }
    }
}
