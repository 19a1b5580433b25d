/*
 * Stand-in for the cluster's coordinator, the host program that connects to jgtm and jgtm_proxy
 * and cannot run here. It speaks ../shared/PROTOCOL.md: it connects, sends the startup message
 * with flag 0, then reads one command a line from standard input and prints each reply on one line.
 *
 * Run: java stubs/Coordinator.java HOST PORT [ID]
 */

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Coordinator {

    public static void main(String[] args) throws Exception {
        Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        int id = args.length > 2 ? Integer.parseInt(args[2]) : 0;

        out.write(ByteBuffer.allocate(13).put((byte) 'A').putInt(12).putInt(Integer.reverseBytes(id)).array());
        out.flush();
        byte[] startup = new byte[5];
        in.readFully(startup);
        System.out.println((char) startup[0]);

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            ByteBuffer p = ByteBuffer.allocate(1024);
            int cmd;
            switch (w[0]) {
                case "begin":
                    cmd = 4;
                    p.putInt(w.length > 1 ? Integer.parseInt(w[1]) : 0).put(w.length > 2 ? Byte.parseByte(w[2]) : 0);
                    break;
                case "begin-autovacuum":
                    cmd = 26;
                    p.putInt(0).put((byte) 1);
                    break;
                case "prepare":
                    cmd = 6;
                    p.putInt(Integer.reverseBytes(Integer.parseInt(w[1])));
                    break;
                case "commit":
                case "rollback":
                    cmd = w[0].equals("commit") ? 7 : 9;
                    p.put((byte) 0).putInt(Integer.reverseBytes(Integer.parseInt(w[1])));
                    break;
                case "snapshot":
                    cmd = 12;
                    if (w.length > 1) {
                        p.put((byte) 1).put((byte) 1).putInt(Integer.reverseBytes(Integer.parseInt(w[1])));
                    } else {
                        p.put((byte) 0);
                    }
                    break;
                case "status":
                    cmd = 23;
                    p.putInt(Integer.reverseBytes(Integer.parseInt(w[1])));
                    break;
                case "seq-init":
                case "seq-alter":
                    cmd = w[0].equals("seq-init") ? 15 : 22;
                    putName(p, w[1]);
                    for (int i = 2; i < 6; i++) {
                        p.putLong(Long.reverseBytes(Long.parseLong(w[i])));
                    }
                    for (int i = 6; i < w.length; i++) {
                        p.put(Byte.parseByte(w[i]));
                    }
                    break;
                case "seq-next":
                case "seq-last":
                case "seq-reset":
                case "seq-close":
                    cmd = w[0].equals("seq-next") ? 16 : w[0].equals("seq-last") ? 17 : w[0].equals("seq-reset") ? 19 : 20;
                    putName(p, w[1]);
                    break;
                case "seq-set":
                    cmd = 18;
                    putName(p, w[1]);
                    p.putLong(Long.reverseBytes(Long.parseLong(w[2]))).put(Byte.parseByte(w[3]));
                    break;
                case "seq-rename":
                    cmd = 21;
                    putName(p, w[1]);
                    putName(p, w[2]);
                    break;
                case "unregister":
                    cmd = 2;
                    p.putInt(Integer.parseInt(w[1]));
                    break;
                case "quit":
                    out.write(new byte[] {'X', 0, 0, 0, 4});
                    out.flush();
                    socket.close();
                    return;
                default:
                    System.err.println("unknown command: " + w[0]);
                    continue;
            }
            out.write(ByteBuffer.allocate(9 + p.position()).put((byte) 'C').putInt(8 + p.position()).putInt(cmd)
                    .put(p.array(), 0, p.position()).array());
            out.flush();
            // jgtm answers 2 with 'E', the proxy not at all: print replies until this command's
            while (cmd != 2 && printReply(in) != cmd) {
            }
        }
        socket.close();
    }

    private static void putName(ByteBuffer p, String name) {
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        p.putInt(b.length).put(b);
    }

    private static int le(ByteBuffer r) {
        return Integer.reverseBytes(r.getInt());
    }

    private static int printReply(DataInputStream in) throws Exception {
        byte type;
        byte[] body;
        try {
            type = in.readByte();
            body = new byte[in.readInt() - 4];
            in.readFully(body);
        } catch (java.io.EOFException ex) {
            System.out.println("closed");
            System.exit(1);
            return -1;
        }
        ByteBuffer r = ByteBuffer.wrap(body);
        int cmd = r.getInt();
        StringBuilder s = new StringBuilder((char) type + " " + cmd);
        if (type == 'S') {
            switch (cmd) {
                case 4: case 26: case 6: case 7: case 9:
                    s.append(" gxid=").append(le(r));
                    break;
                case 12:
                    s.append(" xmin=").append(le(r)).append(" xmax=").append(le(r)).append(" list=");
                    for (int n = le(r), i = 0; i < n; i++) {
                        s.append(i > 0 ? "," : "").append(le(r));
                    }
                    break;
                case 16: case 17:
                    s.append(" value=").append(Long.reverseBytes(r.getLong()));
                    break;
                case 23:
                    s.append(" status=").append(le(r));
                    break;
            }
        }
        System.out.println(s);
        return cmd;
    }
}
