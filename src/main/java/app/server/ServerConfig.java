/*
 * Extends the option holder with a starting transaction id and with files kept in the working
 * directory. saveOptions writes the supplied options as one quoted argument line to gtm.opts.
 * readGxid and writeGxid read and write gtm.control as a 4-byte id followed by the counter's own
 * data. directory must be set before any of these are called, since every path is built from it.
 */
package app.server;

import app.options.ToolOptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GTM SERVER Configuration
 *
 */
public final class ServerConfig extends ToolOptions {

    /**
     * The default of 1 is returned by readGxid when no control file exists.
     */
    private int gxid;
    private boolean gxidSet;
    /**
     * Resolved relative to the working directory, not the process directory.
     */
    private String controlFile;

    /**
     * Default Values
     */
    public ServerConfig() {
        controlFile = "gtm.control";
        gxid = 1;
        gxidSet = false;
    }

    /**
     * Set gxid which is saved at gtm.opts
     *
     * @param strval GXID
     */
    public final void setGxid(String strval) {
        this.gxid = Integer.parseInt(strval);
        this.gxidSet = true;
    }

    /**
     * Persist GTM Server configurations
     */
    public final void saveOptions() {
        // Save gtm.opts
        File fp;
        String fname = "gtm.opts";

        fp = new File(directory + "/" + fname);

        if (fp.exists()) {
            if (!fp.delete()) {
                System.out.println("Error:" + fname + " can not delete");
                System.exit(-1);
            }
        }

        try {
            if (!fp.createNewFile()) {
                System.err.println("Error:" + fname + " can not create");
                System.exit(-1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Each set option becomes a quoted flag/value pair followed by a space; port 6666 with
            // directory /data gives "-D" "/data" "-p" "6666" on one line.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(fp)));
            if (directorySet) {
                pw.print("\"-D\" \"" + directory + "\" ");
            }
            if (logFileSet) {
                pw.print("\"-l\" \"" + logFile + "\" ");
            }
            if (portSet) {
                pw.print("\"-p\" \"" + port + "\" ");
            }
            if (hostnameSet) {
                pw.print("\"-h\" \"" + hostname + "\" ");
            }
            if (gxidSet) {
                pw.print("\"-x\" \"" + gxid + "\" ");
            }
            pw.println("");
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read gtm.control file
     *
     * @param xidCounter XidCounter object
     * @return Started GXID
     */
    public final int readGxid(XidCounter xidCounter) {
        // A control file overrides -x: with -x 100 and a stored id of 500, the result is 500.
        int ret_gxid = gxid;

        File fp = new File(directory + "/" + controlFile);
        if (fp.exists()) {
            try {
                FileInputStream fis = new FileInputStream(fp);

                byte byte_buf[] = new byte[4];
                ByteBuffer bb = ByteBuffer.wrap(byte_buf);
                // A file shorter than four bytes ends the process.
                if (4 != fis.read(byte_buf, 0, 4)) {
                    System.err.println("Error: can not read gxid from gtm.control");
                    System.exit(-1);
                }
                // Little-endian, so the stored bytes 01 00 00 00 give 1.
                bb.order(ByteOrder.LITTLE_ENDIAN);
                ret_gxid = bb.getInt();
                bb.order(ByteOrder.BIG_ENDIAN);
                // Everything after the first four bytes belongs to the counter, so load must
                // mirror the layout written by save.
                xidCounter.load(fis);
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret_gxid;
    }

    /**
     * Write gtm.control file
     * @param gxid   Last GXID
     * @param xidCounter   Xid counter object
     */
    public final void writeGxid(int gxid, XidCounter xidCounter) {
        File fp = new File(directory + "/" + controlFile);
        try {
            // Opening the stream truncates any existing control file before rewriting it.
            FileOutputStream fos = new FileOutputStream(fp);

            byte byte_buf[] = new byte[128];
            ByteCodec.putInt(byte_buf, gxid, 0);

            // Only the first four bytes of the buffer are written; readGxid reads them back as a
            // little-endian int, so both sides must agree on that layout.
            fos.write(byte_buf, 0, 4);
            fos.flush();
            xidCounter.save(fos);
            fos.flush();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
