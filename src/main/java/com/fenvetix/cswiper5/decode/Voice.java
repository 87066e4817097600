/*
 * Carries one decoding job through its stages: input samples with a read index and size, a
 * bit-flow buffer with a write index and count, and result bytes with their count. The decoders
 * read and write these indices, so a job can be fed over several calls and resumed where the last
 * call stopped.
 */
package com.fenvetix.cswiper5.decode;

public class Voice {
    private short[] voice_data;            // mono data
    private int voice_point = 0;         // The read sample index
    private int voice_size = 0;          // The size of the audio array

    private byte[] bit_data; // bit value of every mono data
    private int bit_point = 0;           // The save bit index
    private int bit_size = 0;          // The size of the bit array

    private byte[] result_data; // save bits of every byte
    private int result_point = 0;           // The save byte index
    private int result_size = 0;          // The size of the result array

    private int sample_point = 0;

    /**
     * Default capacities: 102,400 bit-flow entries and 1,024 result bytes.
     */
    private final int BUFSIZEOFBIT = 1024 * 100;
    private final int BUFSIZEOFBYTE = 1024;

    public Voice() {
        bit_data = new byte[BUFSIZEOFBIT];
        result_data = new byte[BUFSIZEOFBYTE];
    }

    /**
     * A size of zero or less falls back to the matching default.
     */
    public Voice(int nBufSizeOfBit, int nBufSizeOfByte) {
        if (nBufSizeOfBit <= 0) {
            nBufSizeOfBit = BUFSIZEOFBIT;
        }
        if (nBufSizeOfByte <= 0) {
            nBufSizeOfByte = BUFSIZEOFBYTE;
        }
        bit_data = new byte[nBufSizeOfBit];
        result_data = new byte[nBufSizeOfByte];
    }

    /**
     * Resets only the indices and sizes; the buffers and their contents stay, and voice_data still
     * refers to the last array set.
     */
    public void clear() {
        voice_point = 0;
        voice_size = 0;
        bit_point = 0;
        bit_size = 0;
        result_point = 0;
        result_size = 0;
    }

    public short[] getVoice_data() {
        return voice_data;
    }

    /**
     * Stores the array itself, not a copy. voice_size must also be set, because the demodulator
     * reads only up to it and clear sets it to 0.
     */
    public void setVoice_data(short[] voice_data) {
        this.voice_data = voice_data;
    }

    public int getVoice_point() {
        return voice_point;
    }

    public void setVoice_point(int voice_point) {
        this.voice_point = voice_point;
    }

    public int getVoice_size() {
        return voice_size;
    }

    public void setVoice_size(int voice_size) {
        this.voice_size = voice_size;
    }

    public byte[] getBit_data() {
        return bit_data;
    }

    /**
     * The length of this array is the limit at which ACDemCarrier stops with RDEM_CARRY_BUF_OVER.
     */
    public void setBit_data(byte[] bit_data) {
        this.bit_data = bit_data;
    }

    public int getBit_point() {
        return bit_point;
    }

    public void setBit_point(int bit_point) {
        this.bit_point = bit_point;
    }

    public int getBit_size() {
        return bit_size;
    }

    public void setBit_size(int bit_size) {
        this.bit_size = bit_size;
    }

    public byte[] getResult_data() {
        return result_data;
    }

    /**
     * ACDecodeBytes stops once this array is full.
     */
    public void setResult_data(byte[] result_data) {
        this.result_data = result_data;
    }

    public int getResult_point() {
        return result_point;
    }

    public void setResult_point(int result_point) {
        this.result_point = result_point;
    }

    public int getResult_size() {
        return result_size;
    }

    public void setResult_size(int result_size) {
        this.result_size = result_size;
    }

    public int getSample_point() {
        return sample_point;
    }

    public void setSample_point(int sample_point) {
        this.sample_point = sample_point;
    }
}
