/*
 * Encodes bytes as square-wave audio with a fixed 18-sample segment per bit: a 1 is a full cycle
 * of two 9-sample halves, and a 0 is a single 18-sample half. Each segment starts with the
 * opposite sign to the sample before it, so every boundary is a sign change. EncodeData puts the
 * data bits between 50 leading and 10 trailing guide segments, which are alternating 0-bit
 * segments. LengthOfEncodeData gives the matching sample count for sizing the buffer.
 */
package com.fenvetix.cswiper5.encode;

/**
 * <pre>
 *     desc   : 对标志位bit0和bit1,对应音频数据的标识向量
 *             编码方式为 方波
 * </pre>
 */
public class SquareEncode extends Encode {
    /**
     * 前一段音频向量的最后一个数大于零时，使用反相的向量(_2)
     */
    private short[] bit1_1 = {20000, 32767, 32767, 32767, 32767, 32767,
            32767, 32767, 20000, -20000, -32767, -32767, -32767, -32767,
            -32767, -32767, -32767, -20000};
    /**
     * The negation of bit1_1: it starts negative and ends positive.
     */
    private short[] bit1_2 = {-20000, -32767, -32767, -32767, -32767,
            -32767, -32767, -32767, -20000, 20000, 32767, 32767, 32767,
            32767, 32767, 32767, 32767, 20000};
    /**
     * A 0 bit: one 18-sample half-cycle with its edge samples lowered to 20000.
     */
    private short[] bit0_1 = {20000, 32767, 32767, 32767, 32767, 32767,
            32767, 32767, 32767, 32767, 32767, 32767, 32767, 32767,
            32767, 32767, 32767, 20000};
    /**
     * The negation of bit0_1.
     */
    private short[] bit0_2 = {-20000, -32767, -32767, -32767, -32767,
            -32767, -32767, -32767, -32767, -32767, -32767, -32767,
            -32767, -32767, -32767, -32767, -32767, -20000};
    /**
     * Number of guide segments written before and after the data.
     */
    private final int COUNT_PREGUIDE = 50;
    private final int COUNT_POSTGUIDE = 10;

    /**
     * 前导码填充
     * @param lpAudioBuf  存放音频数据的数组
     * @param iPos  音频数据的数组的填充位置
     * @param iLen  需要填充的目标单位的长度
     * @return 填充后的音频数组的长度
     */
    private int FillGuideData(short[] lpAudioBuf, int iPos, int iLen) {
        int iFlag = 0;
        short[] bit0 = null;
        // iFlag is 1 when the last written sample is positive, so the first guide segment is
        // bit0_2 and the sign still changes. After that the segments alternate, each opposite in
        // sign to the one before.
        if (iPos > 0 && lpAudioBuf[iPos - 1] > 0) {
            iFlag = 1;
        }
        for (int iLoop = 0; iLoop < iLen; iLoop++) {
            if ((iLoop & 1) == iFlag) {
                bit0 = bit0_1;
            } else {
                bit0 = bit0_2;
            }
            System.arraycopy(bit0, 0, lpAudioBuf, iPos, bit0.length);
            iPos += bit0.length;
        }

        return iPos;
    }

    /**
     * 音频编码生成一个单位的音频数据
     * @param lpAudioBuf  存放音频数据的数组
     * @param iPos  音频数据的数组的填充位置
     * @param bitVal  供填充的单位的标志值，如0 代表 填充bit0
     * @return 填充后的音频数组的长度
     */
    private int ACEncodeBit(short[] lpAudioBuf, int iPos, int bitVal) {
        if (bitVal != 0) {
            short[] bit1 = bit1_1;
            // Picks the variant whose first sample has the opposite sign to the last written
            // sample; at iPos 0 there is none, and the positive variant is used. Because bit1_1
            // ends negative, a 1 written after it is again bit1_1.
            if (iPos > 0 && lpAudioBuf[iPos - 1] > 0) {
                bit1 = bit1_2;
            }
            System.arraycopy(bit1, 0, lpAudioBuf, iPos, bit1.length);
            iPos += bit1.length;
        } else {
            short[] bit0 = bit0_1;
            if (iPos > 0 && lpAudioBuf[iPos - 1] > 0) {
                bit0 = bit0_2;
            }
            System.arraycopy(bit0, 0, lpAudioBuf, iPos, bit0.length);
            iPos += bit0.length;
        }
        return iPos;
    }

    /**
     * 编码完整数据一个字节数据
     * @param lpAudioBuf
     * @param iPos
     * @param byteData
     * @return
     */
    private int ACEncodeByte(short[] lpAudioBuf, int iPos, byte byteData) {
        byte bBit = 0;
        int iScan = iPos;
        if (lpAudioBuf != null) {

            // Least significant bit first, 8 × 18 = 144 samples per byte. The buffer must have
            // room, or System.arraycopy throws IndexOutOfBoundsException.
            for (int iLoop = 0; iLoop < 8; iLoop++) {
                bBit = (byte) ((byteData >> iLoop) & 1);
                iScan = ACEncodeBit(lpAudioBuf, iScan, bBit);
            }
        }
        return iScan;
    }


    /**
     * 编码完整数据的字节流
     * @param lpAudioBuf  存放音频数据的数组
     * @param iPos  音频数据的数组的填充位置
     * @param lpData 待发送的字节流
     * @param iLen 待发送的字节流的长度
     * @return 填充后的音频数组的长度
     */
    private int ACEncodeByteStream(short[] lpAudioBuf, int iPos, byte[] lpData, int iLen) {
        int iScan = iPos;
        if (lpAudioBuf != null) {
            for (int iLoop = 0; iLoop < iLen; iLoop++) {
                iScan = ACEncodeByte(lpAudioBuf, iScan, lpData[iLoop]);
            }
        }
        return iScan;
    }

    /**
     * 编码完整数据包(前导码 命令等)
     * @param lpAudioBuf
     * @param iPos
     * @param data
     * @param iLen
     * @return
     */
    private int ACEncodeData(short[] lpAudioBuf, int iPos,
                             byte[] data, int iLen) {
        int iScan = iPos;
        if (lpAudioBuf != null) {
            // The guide segments give 50 × 18 = 900 samples before the data and 10 × 18 = 180
            // after it.
            iScan = FillGuideData(lpAudioBuf, iScan, COUNT_PREGUIDE);
            iScan = ACEncodeByteStream(lpAudioBuf, iScan, data, iLen);
            iScan = FillGuideData(lpAudioBuf, iScan, COUNT_POSTGUIDE);
        }
        return iScan;
    }

    /**
     * 编码静音
     * @param lpAudioBuf  存放音频数据的数组
     * @param iPos  音频数据的数组的填充位置
     * @param iLen  需要填充的静音单位的长度
     * @return 填充后的音频数组的长度
     */
    private int ACEncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen) {
        int iLoop = 0;
        int iScan = iPos;
        // Writes iLen zero samples; a bit encoded after them starts positive, since the previous
        // sample is then 0.
        for (iLoop = iLen; iLoop > 0; iLoop--)
            lpAudioBuf[iScan++] = 0;
        return iScan;
    }

    /*******************************************
     * 外部可以调用的函数，将上面的隐藏起来
     ********************************************/
    @Override
    public int EncodeData(short[] lpAudioBuf, int iPos,
                          byte[] data, int iLen) {
        return ACEncodeData(lpAudioBuf, iPos, data, iLen);
    }

    @Override
    public int EncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen) {
        return ACEncodeMuteStream(lpAudioBuf, iPos, iLen);
    }

    @Override
    public int LengthOfEncodeData(byte[] data) {
        int retLength = 0;

        // Example: 2 bytes need 900 + 288 + 180 = 1368 samples. All of data is counted, whatever
        // iLen is passed to EncodeData.
        retLength = (COUNT_PREGUIDE * bit0_1.length) + (bit0_1.length * 8 * data.length)
                + (COUNT_POSTGUIDE * bit0_1.length);

        return retLength;
    }
}
