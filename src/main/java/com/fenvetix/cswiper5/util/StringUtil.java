/*
 * Stateless static helpers that turn bytes into hex text and samples into bytes, and compare byte
 * ranges.
 */
package com.fenvetix.cswiper5.util;

public class StringUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two uppercase hex digits a byte, with no separator: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String byte2HexStr(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask drops the sign bits that a negative byte brings: (byte) 0xFF shifts to -1,
            // and -1 & 0x0F is 15, which gives F.
            hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }

    /**
     * 16-bit PCM samples as little-endian bytes.
     */
    public static byte[] shortArrayToByteArray(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // The cast keeps the low byte and the shift gives the high one, so 0x1234 is written
            // as 0x34, 0x12.
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    /**
     * Whether src holds the first length bytes of dst at srcPos; false where src is too short.
     */
    public static boolean isEqualsByte(byte[] src, int srcPos, byte[] dst, int length) {
        // Checked first so the loop never reads past the end of src.
        if (src.length < srcPos + length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (src[srcPos + i] != dst[i]) {
                return false;
            }
        }
        return true;
    }
}
