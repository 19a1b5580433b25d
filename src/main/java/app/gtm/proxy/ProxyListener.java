/*
 * Binds a server socket on the given port and loops forever, accepting each coordinator connection
 * and starting a new WorkerThread for it that shares this listener's thread registry, command
 * handler, debug level and trace flag. A failure to bind or to accept prints the stack trace and
 * ends the whole process with status -1, so the proxy stops once it can take no more connections.
 */
package app.gtm.proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts coordinator connections and starts a WorkerThread for each
 */
public final class ProxyListener extends Thread {

    private int port, debugLevel;
    private ProxyThreads threadRegistry;
    private CommandHandler commandHandler;
    private boolean traceEnabled;

    public ProxyListener(int port, ProxyThreads registry, CommandHandler cmdHandler, int debugLevel, boolean traceEnabled) {
        this.port = port;
        this.threadRegistry = registry;
        this.commandHandler = cmdHandler;
        this.debugLevel = debugLevel;
        this.traceEnabled = traceEnabled;
    }

    public final void run() {
        try {
            ServerSocket serverSocket = new ServerSocket(port);
            while (true) {
                Socket socket = serverSocket.accept();
                if (4 <= debugLevel)
                    System.out.println("GTMProxy_Listener: accepted " + socket.getRemoteSocketAddress());
                new WorkerThread(socket, threadRegistry, commandHandler, debugLevel, traceEnabled).start();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
    }
}
