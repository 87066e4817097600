package com.fenvetix.cswiper5.encode;

/**
 * Implementations write samples into the caller's array starting at iPos and return the next free
 * index. The array must already be large enough.
 */
public abstract class Encode {

    /**
     *  待发送数据的长度计算(音频数据的长度)
     * @param data 待发送的数据
     * @return 待发送数据的长度
     */
    public abstract int LengthOfEncodeData(byte[] data);

    /**
     *
     * @param lpAudioBuf 存放音频数据的数组
     * @param iPos 音频数据的数组的填充位置
     * @param data 代发数据
     * @param iLen 代发数据的长度
     * @return 填充后的音频数组的长度
     */
    public abstract int EncodeData(short[] lpAudioBuf, int iPos,
                                   byte[] data, int iLen);

    /**
     *  发送静音数据流
     * @param lpAudioBuf  存放音频数据的数组
     * @param iPos  音频数据的数组的填充位置
     * @param iLen  音频数据的数组的大小
     * @return  填充后的音频数组的长度
     */
    public abstract int EncodeMuteStream(short[] lpAudioBuf,
                                         int iPos, int iLen);

}
