package ru.megamakc.bencoder;

/**
 * Stand-in for the host's byte formatting.
 */
public class ByteFormatter {

    /** Hex text to bytes. */
    public static byte[] decodeString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
