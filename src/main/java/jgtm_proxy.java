/*
 * Starts the proxy. It parses options into a ProxyConfig and stops with usage text unless the
 * config reports itself configured. It then links a CommandHandler and a ProxyThreads to each
 * other and starts a client thread toward the server host and port. Last it starts a listener on
 * the proxy port, and main returns once both threads are running.
 */
import app.options.TrialBanner;
import app.gtm.proxy.CommandHandler;
import app.gtm.proxy.GtmClientThread;
import app.gtm.proxy.ProxyConfig;
import app.gtm.proxy.ProxyListener;
import app.gtm.proxy.ProxyThreads;
import gtm.app.core.util.OptionParser;

/**
 * GTM Proxy
 * 
 * This class has main routine to perform GTM Proxy
 *
 */
public class jgtm_proxy {

    private static GtmClientThread sender = null;
    private static CommandHandler router = null;
    private static ProxyThreads proxyThreads = null;
    private static ProxyListener listener = null;
    private static ProxyConfig config = null;
    private static int verbosity = 0;
    private static boolean traceEnabled = false;

    public static void main(String[] args) {
        int c;

        config = new ProxyConfig();

        // Compared with the server, s and t are added for the upstream host and port, and x is
        // absent.
        OptionParser op = new OptionParser(args, "h:p:s:t:D:l:v:T");
        while ((c = op.getopt()) != -1) {
            switch (c) {
                case 'h':
                    config.setHostname(op.getOptarg());
                    break;
                case 'p':
                    config.setPort(op.getOptarg());
                    break;
                case 's':
                    // The values set here are read back below through static fields of
                    // ProxyConfig, not through this instance.
                    config.setServerHost(op.getOptarg());
                    break;
                case 't':
                    config.setServerPort(op.getOptarg());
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
                    System.err.println("Error: Invalid option '-" + (char) c + "'");
                    printUsage();
                    System.exit(-1);
            }
        }

        // The inherited version of this check requires both a port and a directory.
        if (!config.isConfigured()) {
            printUsage();
            System.exit(-1);
        }

        verbosity = config.verbosity;

        TrialBanner.printBanner();

        // The handler and the thread pool refer to each other, so the handler is built first,
        // passed into ProxyThreads, then given the pool back through the setter.
        router = new CommandHandler(verbosity, traceEnabled);
        proxyThreads = new ProxyThreads(router, verbosity, traceEnabled);
        router.setProxyThreads(proxyThreads);

        // The upstream connection thread is started before the listener begins accepting clients.
        sender = new GtmClientThread(ProxyConfig.serverHost, ProxyConfig.serverPort, proxyThreads, router, 1, verbosity, traceEnabled);
        sender.start();

        // Listens on the proxy's own port from -p, not on the server port from -t.
        listener = new ProxyListener(config.port, proxyThreads, router, verbosity, traceEnabled);
        listener.start();
    }

    private static void printUsage() {
        System.err.println("Usage: jgtm_proxy [OPTION]");
        System.err.println("\nOptions:");
        System.err.println("\t-p port       GTM proxy port number");
        System.err.println("\t-D directory  GTM proxy working directory");
        System.err.println("\t-s hostname   GTM server hostname/IP");
        System.err.println("\t-t port       GTM server port number");
    }

}
