/*
 * Starts the server. It parses options into a ServerConfig, requires a port and a directory, loads
 * the starting id and counter state from the control file and rewrites the options file. It then
 * builds the shared coordinator, registers a shutdown hook and accepts connections forever. Each
 * client gets its own receiver thread with an increasing id.
 */
import app.options.TrialBanner;
import app.server.GtmReceiver;
import app.server.ServerConfig;
import app.server.ServerCoordinator;
import app.server.ShutdownHook;
import app.server.XidCounter;
import gtm.app.core.util.OptionParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * GTM server main routine
 *
 */
public class jgtm {
    private static ServerCoordinator coordinator = null;
    private static XidCounter xidCounter = null;
    private static ServerConfig config = null;
    private static int port, startGxid, verbosity = 0;
    private static boolean traceEnabled = false;

    /**
     * Main routine of GTM-Like java program
     *
     * @param args Obtions
     */
    public static void main(String args[]) {
        int c;

        config = new ServerConfig();

        // A letter followed by a colon takes an argument; T is a bare flag.
        OptionParser op = new OptionParser(args, "h:p:x:D:l:v:T");
        while ((c = op.getopt()) != -1) {
            switch (c) {
                case 'h':
                    config.setHostname(op.getOptarg());
                    break;
                case 'p':
                    config.setPort(op.getOptarg());
                    break;
                case 'x':
                    config.setGxid(op.getOptarg());
                    break;
                case 'D':
                    config.setDirectory(op.getOptarg());
                    break;
                case 'v':
                    config.setVerbosity(op.getOptarg());
                    break;
                case 'l':
                    config.setLogFile(op.getOptarg());
                    break;
                case 'T':
                    traceEnabled = true;
                    break;
                // No break is needed because System.exit does not return.
                case -256: // special code returned by the option parser
                    printUsage();
                    System.exit(0);
                default:
                    // Prints the returned code as a character.
                    System.err.println("Error: Invalid option '-" + (char) c + "'");
                    printUsage();
                    System.exit(-1);
            }
        }

        if (!config.isConfigured()) {
            printUsage();
            System.exit(-1);
        }

        // The counter must exist before readGxid, which loads its saved state from the control
        // file.
        xidCounter = new XidCounter(config.verbosity);
        
        port = config.port;
        // The -x value is used only when there is no control file.
        startGxid = config.readGxid(xidCounter);
        
        // Runs after the configuration check, so directory is set and gtm.opts lands inside it.
        config.saveOptions();
        verbosity = config.verbosity;

        TrialBanner.printBanner();
        
        coordinator = new ServerCoordinator(startGxid, xidCounter, false, verbosity, traceEnabled);

        // The hook gets the same coordinator, config and counter objects the running server uses.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(coordinator, config, xidCounter));

        ServerSocket serverSocket = null;
        Socket clientSocket = null;

        // Receiver ids start at 0 and rise by one per accepted connection.
        int i = 0;
        try {
            serverSocket = new ServerSocket(port);

            while (true) {
                try {
                    clientSocket = serverSocket.accept();
                    new GtmReceiver(clientSocket
                            , coordinator, verbosity, i++);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(-1);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }

    }

    /**
     * Print usage
     */
    private static void printUsage() {
        System.err.println("Usage: jgtm [OPTION]");
        System.err.println("");
        System.err.println("Options:");
        System.err.println("\t-p port       GTM server port number");
        System.err.println("\t-x xid        Starting GXID(gtm.control is gevin to priority)");
        System.err.println("\t-D directory  GTM working directory");
    }

}
