/*
 * Byte helpers for the datagram format: the checksum, big-endian packing and unpacking of 16- and
 * 32-bit values, and hex formatting for logs.
 */
package com.syrabex.hodinv.eldlib.message;

public class EldMessageUtils {

    /**
     * Computes checksum basing on datagram bytes
     * It is message payload + message length written in two bytes
     *
     * @param bytes datagram whose last byte is reserved for the checksum and is not summed
     * @return checksum byte
     */
    public static byte checksum(byte[] bytes) {
        // Sums every byte but the last with byte overflow, then takes the two's complement, so the
        // whole datagram sums to zero mod 256; e.g. 0x00 0x02 0x05 sum to 0x07, giving checksum
        // 0xF9.
        byte sum = 0;
        for (int i = 0; i < bytes.length - 1; i++) {
            sum += bytes[i];
        }
        return (byte) (~sum + 1);
    }

    public static int bytesToWord(Byte b1, Byte b2){
        // Both bytes are masked to unsigned first, so 0x01, 0xFF gives 511 rather than a negative
        // value.
        return ((b1.byteValue() & 0xFF) << 8) + ((b2.byteValue() & 0xFF));
    }

    final private static char[] sHexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        // Three chars per byte: two hex digits and a trailing space.
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = sHexArray[v >>> 4];
            hexChars[j * 3 + 1] = sHexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    public static long byteArrayToInt(byte[] bArray) {
        long value = 0;

        for (int i=0; i < bArray.length; i++)
        {
            // Big-endian: the first byte ends up most significant, so {0x01, 0x00} returns 256.
            value += ((long) (bArray[i] & 0xff)) << (8 * (bArray.length - 1 - i));
        }

        return value;

    }

    public static String convertByteToHex(byte[] buffer) {
        StringBuilder sb = new StringBuilder();

        for (byte b : buffer) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    public static int byteToDword(byte value) {
        return (0x000000FF & (int) value);
    }

    public static long bytesToDWord(int b3, byte b2, byte b1, byte b0){
        return (((long)b3 & 0xFF) << 24) + (((long)b2 & 0xFF) << 16) + (((long)b1 & 0xFF) << 8)+(((long)b0 & 0xFF));
    }

    public static byte getDWordByte(long dword, int byteNum){
        // byteNum 0 selects the most significant byte and 3 the least; e.g. 0x12345678 with
        // byteNum 1 gives 0x34.
        return (byte) ((dword & ((long)0xFF << (3 - byteNum) * 8)) >> (3 - byteNum) * 8 & 0xFF);
    }
    public static byte getLSB(int word){
        return (byte) (word & 0xFF);
    }

    public static byte getMSB(int word){
        // Only the low 16 bits count, so 0x1234 gives 0x12.
        return (byte) ((word & 0xFFFF) >> 8);
    }
}
