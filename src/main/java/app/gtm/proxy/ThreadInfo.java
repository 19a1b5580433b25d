package app.gtm.proxy;

import java.net.Socket;

/**
 * A slot of ProxyThreads
 */
final class ThreadInfo {
    // Coordinator connection, null while the slot is free
    Socket socket;
    // Marked by removeThread until the disconnect message is sent
    boolean closing;

    ThreadInfo(ProxyThreads threads) {
        socket = null;
        closing = false;
    }
}
