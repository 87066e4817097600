/*
 * Holds one fixed set of choices for a swipe session: the protocol object, the encoder and
 * decoder, and the audio and decoding numbers. There are no setters, so none of these change after
 * construction. The protocol, encoder and decoder are single instances, so every thread made from
 * the same setting shares them, along with the state the protocol keeps between commands and
 * replies. The play and decode threads are built new on each request and are handed this setting,
 * so they read their values back through these getters.
 */
package com.fenvetix.cswiper5.setting;

import com.fenvetix.cswiper5.CFenvetixInstructEx;
import com.fenvetix.cswiper5.IInstruct;
import com.fenvetix.cswiper5.decode.Decode;
import com.fenvetix.cswiper5.decode.MH1601IODecode;
import com.fenvetix.cswiper5.encode.Encode;
import com.fenvetix.cswiper5.encode.MH1601Encode;
import com.fenvetix.cswiper5.thread.DecodeThread;
import com.fenvetix.cswiper5.thread.MH1601PlayThread;
import com.fenvetix.cswiper5.thread.PlayThread;

/**
 * What the controller, its threads and the decoders read: the protocol, the encoder, player and
 * decoder, and the audio and decoding values. CSettingFactory makes one with the defaults.
 */
public class CSetting {

    private IInstruct instruct = new CFenvetixInstructEx((byte) 0);
    private Encode encode = new MH1601Encode();
    private Decode decode = new MH1601IODecode();

    private int playSampleRate = 44100;
    private int playBufRate = 2;
    private int recordSampleRate = 44100;
    private int recordBufRate = 4;
    // 设备信号频率
    private int deviceFrequency = 4800;
    private int filterFrequency = 11025;
    private int uThrshOffVal = 2000;
    private int uThrshOffValEx = 1000;
    private int uValidBitStreamMin = 40;
    private int uRefCycleM = 1;
    private int uRefCycleD = 2;
    // bit1:bit0 周期比 1:2
    private int uBit0CycleRatio = 2;
    private int uBit1CycleRatio = 1;
    private int uInvalidCycleCountMax = 40;
    private int uValidSampleCountMin = 4;
    private int uValidSampleCountMax = 30;

    /**
     * Always the same object, so frame numbers and parsed reply fields carry over between every
     * user of this setting.
     */
    public IInstruct getInstruct() {
        return instruct;
    }

    /**
     * A new player over this setting.
     */
    public PlayThread getPlayThread() {
        // Each call makes a new player; the caller owns it and gets a different thread each time.
        return new MH1601PlayThread(this);
    }

    /**
     * A new decode thread over this setting; it drives getDecode().
     */
    public DecodeThread getDecodeThread() {
        // Like getPlayThread, this makes a new thread on each call, but all of these threads share
        // the one Decode instance from getDecode.
        return new DecodeThread(this);
    }

    public Encode getEncode() {
        return encode;
    }

    public Decode getDecode() {
        return decode;
    }

    public int getPlaySampleRate() {
        return playSampleRate;
    }

    public int getPlayBufRate() {
        return playBufRate;
    }

    public int getRecordSampleRate() {
        return recordSampleRate;
    }

    public int getRecordBufRate() {
        return recordBufRate;
    }

    public int getDeviceFrequency() {
        return deviceFrequency;
    }

    public int getFilterFrequency() {
        return filterFrequency;
    }

    public int getUThrshOffVal() {
        return uThrshOffVal;
    }

    public int getUThrshOffValEx() {
        return uThrshOffValEx;
    }

    public int getUValidBitStreamMin() {
        return uValidBitStreamMin;
    }

    public int getURefCycleM() {
        return uRefCycleM;
    }

    public int getURefCycleD() {
        return uRefCycleD;
    }

    public int getUBit0CycleRatio() {
        return uBit0CycleRatio;
    }

    public int getUBit1CycleRatio() {
        return uBit1CycleRatio;
    }

    public int getUInvalidCycleCountMax() {
        return uInvalidCycleCountMax;
    }

    public int getUValidSampleCountMin() {
        return uValidSampleCountMin;
    }

    public int getUValidSampleCountMax() {
        return uValidSampleCountMax;
    }
}
