package com.valnera.bt;

/**
 * Conversions between bytes and the hex and bit strings used in commands, notifications and
 * stored order_data.
 */
public class Convert {

    /**
     * Two lower-case hex digits per byte, no separators: {0x5A, 0x44} gives "5a44".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Parses pairs of hex digits, upper or lower case: "0A0b" gives {0x0A, 0x0B}.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Puts a comma between the byte pairs of a hex string, keeping its case: "040200" gives
     * "04,02,00", the stored order_data format.
     */
    public static String hexStringToOrderData(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            if (i > 0 && i % 2 == 0) {
                sb.append(',');
            }
            sb.append(hex.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Eight '0'/'1' characters, most significant bit first: "10000000" gives (byte) 0x80.
     */
    public static byte bitToByte(String bits) {
        return (byte) Integer.parseInt(bits, 2);
    }

    /**
     * The eight bits of a byte as 0/1, index 0 = most significant bit; the inverse of bitToByte.
     */
    public static int[] byteToBinaryInts(byte b) {
        int[] bits = new int[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = (b >> (7 - i)) & 1;
        }
        return bits;
    }

    /**
     * Big-endian: 2048 gives {0x00, 0x00, 0x08, 0x00}.
     */
    public static byte[] intToBytes4Big(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
