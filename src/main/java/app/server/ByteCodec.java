package app.server;

/**
 * Byte encoding of the integers of the GTM protocol and of gtm.control
 */
public final class ByteCodec {

    /**
     * Read an int32 big-endian (the message length)
     *
     * @param buf    Byte array
     * @param offset Offset of the first byte
     * @return Value
     */
    public static int getInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16)
                | ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
    }

    /**
     * Read an int32 little-endian (the startup id)
     *
     * @param buf    Byte array
     * @param offset Offset of the first byte
     * @return Value
     */
    public static int getIntLE(byte[] buf, int offset) {
        return Integer.reverseBytes(getInt(buf, offset));
    }

    /**
     * Write an int32 little-endian (gxid, startup id)
     *
     * @param buf    Byte array
     * @param value  Value
     * @param offset Offset of the first byte
     */
    public static void putInt(byte[] buf, int value, int offset) {
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
