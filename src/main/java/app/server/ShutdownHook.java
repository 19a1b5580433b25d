/*
 * Runs as a thread when the JVM stops and passes the next GXID not yet handed out, with the
 * sequence store, to config.writeGxid, so a restart can resume from them.
 */
package app.server;

/**
 * Writes gtm.control when the JVM stops (SIGTERM, Ctrl-C)
 */
public final class ShutdownHook extends Thread {
    private ServerCoordinator coordinator;
    private ServerConfig config;
    private XidCounter xidCounter;

    public ShutdownHook(ServerCoordinator coordinator, ServerConfig config, XidCounter xidCounter) {
        this.coordinator = coordinator;
        this.config = config;
        this.xidCounter = xidCounter;
    }

    @Override
    public void run() {
        config.writeGxid(coordinator.getNextGxid(), xidCounter);
    }
}
