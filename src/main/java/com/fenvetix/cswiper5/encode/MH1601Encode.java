/*
 * Encodes bytes as square-wave audio samples. Each byte is split into its low nibble and then its
 * high nibble, and each nibble is looked up in ManchestTbl. The resulting code byte is written as
 * a start segment, eight bit segments and an end segment, where a segment's polarity gives the bit
 * value. EncodeData writes only these segments, with no guide segments, EncodeMuteStream appends
 * silence, and LengthOfEncodeData gives the sample count the caller needs to size the buffer.
 */
package com.fenvetix.cswiper5.encode;

/**
 * <pre>
 *     desc   : 曼彻斯特编码方式的音频编码
 * </pre>
 */
public class MH1601Encode extends Encode {

    /**
     * Samples per segment; bits 1 and 6 and the end segment each get one sample more.
     */
    private final int BIT_LEN = 9;
    /**
     * Indexed by a nibble value from 0 to 15.
     */
    private final byte[] ManchestTbl = {
            (byte) 0x55, (byte) 0x56, (byte) 0x59, (byte) 0x5a,
            (byte) 0x65, (byte) 0x66, (byte) 0x69, (byte) 0x6a,
            (byte) 0x95, (byte) 0x96, (byte) 0x99, (byte) 0x9a,
            (byte) 0xa5, (byte) 0xa6, (byte) 0xa9, (byte) 0xaa
    };

    /**
     * 获取对应的音频数据的编码向量
     *
     * @param positive true :返回长度为iLen，且值都为正的short[]；false :值都为负
     *
     * @param iLen 生成的short数组的长度大小
     * @return 长度为iLen的short数组
     */
    private short[] GetBitStream(boolean positive, int iLen) {
        short[] bit = new short[iLen];
        //hMaxValue             要发送的最大值-转化为short后
        short hMaxValue = 32767;
        for (int i = 0; i < bit.length; i++) {
            bit[i] = hMaxValue;
        }
        // Both edge samples are lowered to 20000 after the fill; with iLen 1 they are the same
        // sample. The negative form negates every sample.
        bit[bit.length - 1] = bit[0] = 20000;
        if (positive)
            return bit;
        for (int i = 0; i < bit.length; i++) {
            bit[i] = (short) -bit[i];
        }
        return bit;
    }

    /**
     * 编码数据
     * @param lpAudioBuf
     * @param iPos
     * @param byteData
     * @return
     */
    final private int ACEncodeByte(final short[] lpAudioBuf, int iPos, final byte byteData) {
        int iScan = iPos;
        byte byteVal_L, byteVal_H;
        if (lpAudioBuf != null) {
            // The masks keep both indices in 0 to 15 for negative bytes too, where the
            // sign-extending shift would otherwise give a negative index.
            byteVal_L = (byte) (byteData & 0x0f);
            byteVal_H = (byte) ((byteData >> 4) & 0x0f);
            byteVal_L = ManchestTbl[byteVal_L];
            byteVal_H = ManchestTbl[byteVal_H];
            iScan = ACEncodeSubByte(lpAudioBuf, iScan, byteVal_L);
            iScan = ACEncodeSubByte(lpAudioBuf, iScan, byteVal_H);
        }
        return iScan;
    }

    final private int ACEncodeSubByte(final short[] lpAudioBuf, int iPos, final byte byteData) {
        boolean bByte = true;
        byte ucCurBit = 0;
        int iScan = iPos;
        short[] bit = null;
        // The start segment is always positive and the end segment always negative.
        bit = GetBitStream(true, BIT_LEN);
        System.arraycopy(bit, 0, lpAudioBuf, iScan, bit.length);
        // When the previous sample equals this segment's first edge value, both samples are raised
        // to the segment's second sample. This way a run of same-polarity segments has no dip
        // between them.
        if ((iScan > 0) && (lpAudioBuf[iScan - 1] == lpAudioBuf[iScan])) {
            lpAudioBuf[iScan - 1] = lpAudioBuf[iScan] = lpAudioBuf[iScan + 1];
        }
        iScan += bit.length;

        for (int i = 0; i < 8; i++) {
            ucCurBit = (byte) ((byteData >> i) & 1);
            bByte = ucCurBit == 0;
            // Bits go least significant first; a 0 bit is a positive segment and a 1 bit a
            // negative one. One code byte fills 9 + 8*9 + 2 + 10 = 93 samples, so the buffer needs
            // that much room past iPos, or System.arraycopy throws IndexOutOfBoundsException.
            int iBitLen = (i == 1 || i == 6) ? (BIT_LEN + 1) : BIT_LEN;
            bit = GetBitStream(bByte, iBitLen);
            System.arraycopy(bit, 0, lpAudioBuf, iScan, bit.length);
            if ((iScan > 0) && (lpAudioBuf[iScan - 1] == lpAudioBuf[iScan]))
                lpAudioBuf[iScan - 1] = lpAudioBuf[iScan] = lpAudioBuf[iScan + 1];
            iScan += bit.length;
        }

        bit = GetBitStream(false, BIT_LEN + 1);
        System.arraycopy(bit, 0, lpAudioBuf, iScan, bit.length);
        if ((iScan > 0) && (lpAudioBuf[iScan - 1] == lpAudioBuf[iScan]))
            lpAudioBuf[iScan - 1] = lpAudioBuf[iScan] = lpAudioBuf[iScan + 1];
        iScan += bit.length;
        return iScan;
    }

    /**
     * 编码字节流
     * @param lpAudioBuf  存放音频数据的数组
     * @param iPos  音频数据的数组的填充位置
     * @param lpData 待发送的字节流
     * @param iLen 待发送的字节流的长度
     * @return 填充后的音频数组的长度
     */
    final private int ACEncodeByteStream(short[] lpAudioBuf,
                                         int iPos, byte[] lpData, int iLen) {
        int iLoop = 0;
        int iScan = iPos;
        if (lpAudioBuf != null) {
            for (iLoop = 0; iLoop < iLen; iLoop++) {
                iScan = ACEncodeByte(lpAudioBuf, iScan, lpData[iLoop]);
            }
        }
        return iScan;
    }

    final private int ACEncodeData(short[] lpAudioBuf, int iPos, byte[] lpData, int iLen) {
        int iScan = iPos;
        if (lpAudioBuf != null) {
            iScan = ACEncodeByteStream(lpAudioBuf, iScan, lpData, iLen);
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
    final private int ACEncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen) {
        int iLoop = 0;
        int iScan = iPos;
        // Silence is iLen zero samples starting at iPos; the returned index is just past them.
        for (iLoop = iLen; iLoop > 0; iLoop--)
            lpAudioBuf[iScan++] = 0;

        return iScan;
    }

    /************************************************
     * 外部可以调用的函数，将上面的隐藏起来
     *************************************************/

    @Override
    public int LengthOfEncodeData(byte[] data) {
        int retLength = 0;
        // 起始位 + 8 个数据位(其中两个多 1 个单位) + 结束位
        retLength = BIT_LEN + (8 * BIT_LEN + 2) + (BIT_LEN + 1);
        // Example: 93 samples per code byte and two code bytes per data byte give 186 per byte, so
        // 3 bytes need 558 samples. All of data is counted, whatever iLen is later passed to
        // EncodeData.
        retLength = retLength * (data.length * 2);

        return retLength;
    }

    @Override
    public int EncodeData(short[] lpAudioBuf, int iPos, byte[] data,
                          int iLen) {
        return ACEncodeData(lpAudioBuf, iPos, data, iLen);
    }

    @Override
    public int EncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen) {
        return ACEncodeMuteStream(lpAudioBuf, iPos, iLen);
    }
}
