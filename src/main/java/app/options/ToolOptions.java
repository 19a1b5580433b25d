/*
 * Holds the command-line settings for a server process. Each setter parses or checks its string
 * argument, stores the value and raises the matching flag, so callers can tell supplied values
 * from defaults. The directory and log-file setters store canonical paths and end the process with
 * status -1 when a path is unusable. isConfigured gates startup on port and directory having both
 * been given.
 */
package app.options;

import java.io.File;
import java.io.IOException;

public class ToolOptions {

    /**
     * Stays -1 until setPort runs, so read it only when portSet is true.
     */
    public int port;
    public int verbosity;
    protected String hostname, directory, logFile;
    /**
     * These flags record which options were actually supplied, and only flagged values are written
     * back out by subclasses.
     */
    public boolean portSet, hostnameSet, directorySet, logFileSet;

    public ToolOptions() {
        port = -1;
        hostname = null;
        directory = null;
        logFile = null;

        portSet = false;
        hostnameSet = false;
        directorySet = false;
        logFileSet = false;

        verbosity = 0;
    }

    public boolean isConfigured() {
        return portSet && directorySet;
    }

    public final void setHostname(String strval) {
        hostname = strval;
        hostnameSet = true;
    }

    public final void setPort(String strval) {
        // For example "6666" gives 6666; a non-numeric string throws NumberFormatException before
        // portSet changes.
        this.port = Integer.parseInt(strval);
        this.portSet = true;
    }

    public final void setVerbosity(String strval) {
        // Verbosity has no flag and stays 0 unless given.
        this.verbosity = Integer.parseInt(strval);
    }

    /**
     * Set GTM working directory
     *
     * @param strval Working directory path
     */
    public final void setDirectory(String strval) {
        File f = new File(strval);
        // A missing path and a plain file are both rejected here.
        if (!f.isDirectory()) {
            System.err.println("Error:" + strval + " is not directory");
            System.exit(-1);
        }
        try {
            // The canonical form turns a relative argument into an absolute path, so files later
            // built from it do not depend on the process's working directory.
            directory = f.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        directorySet = true;
    }

    /**
     * Set GTM logfile
     *
     * @param strval Logfile path
     */
    public final void setLogFile(String strval) {
        File f = new File(strval);

        // Order matters: reject a directory, create the file if it is missing, then require it to
        // be writable.
        if (f.isDirectory()) {
            System.err.println("Error:" + strval + " is directory");
            System.exit(-1);
        }

        if (!f.exists()) {
            try {
                if (!f.createNewFile()) {
                    System.err.println("Error:" + strval + " can not create");
                    System.exit(-1);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (f.canWrite()) {
            try {
                logFile = f.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            logFileSet = true;
        } else {
            System.out.println("Error:" + strval + " can not write");
            System.exit(-1);
        }
    }
}
