package app.gtm.proxy;

import app.options.ToolOptions;

/**
 * GTM proxy configuration
 */
public final class ProxyConfig extends ToolOptions {

    public static String serverHost;
    public static int serverPort;

    /**
     * Set GTM server hostname
     *
     * @param strval Hostname or IP address
     */
    public final void setServerHost(String strval) {
        serverHost = strval;
    }

    /**
     * Set GTM server port
     *
     * @param strval Port number
     */
    public final void setServerPort(String strval) {
        serverPort = Integer.parseInt(strval);
    }
}
