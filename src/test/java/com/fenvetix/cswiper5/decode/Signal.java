/*
 * Builds test audio from arrays of half-cycle lengths in samples and runs a decoder over it.
 * readerForm and f2f turn a frame into lengths in two codings, and repeat and concat assemble such
 * arrays. square, ramp and pulses render the lengths as 16-bit samples with SILENCE zero samples
 * at each end. decode then puts those samples into a Voice, hands it to a decoder and returns the
 * completed frame bytes. All members are static, so calls share no state.
 */
package com.fenvetix.cswiper5.decode;

import com.fenvetix.cswiper5.setting.CSettingFactory;

import java.util.Arrays;

/** Test signals, given as the lengths of their half-cycles, and the audio they make. */
public final class Signal {

    /** A reply frame: 0x8F, frame number, command, type, length, data, XOR. */
    public static final byte[] FRAME = {(byte) 0x8F, 0x05, 0x21, 0x00, 0x00, 0x02, 0x12, 0x34,
            (byte) (0x8F ^ 0x05 ^ 0x21 ^ 0x02 ^ 0x12 ^ 0x34)};

    /**
     * Peak of every flat half-cycle; ramp and pulses also reach this value.
     */
    private static final int LEVEL = 30000;
    /**
     * Zero samples before and after every signal. DecodeTest's spike loop starts counting at this
     * same 200.
     */
    private static final int SILENCE = 200;

    /**
     * The reader's form: 30 zero bits, the frame most significant bit first, then 4 zero bits; a
     * 1 is two 9-sample half-cycles, a 0 one of 18.
     */
    public static int[] readerForm(byte[] frame) {
        int[] lengths = new int[0];
        lengths = concat(lengths, repeat(18, 30));
        for (byte b : frame) {
            for (int i = 7; i >= 0; i--) {
                // (b >> i) & 1 reads bit i even though b is a signed byte, since bits 0 to 7
                // survive sign extension. 0x8F gives 1,0,0,0,1,1,1,1, which becomes 9,9 then three
                // 18s then four pairs of 9,9.
                lengths = concat(lengths, ((b >> i) & 1) == 1 ? repeat(9, 2) : repeat(18, 1));
            }
        }
        return concat(lengths, repeat(18, 4));
    }

    /** Most significant bit first, a 1 as four short half-cycles and a 0 as two long ones. */
    static int[] f2f(byte[] frame, int shortLength, int longLength) {
        int[] lengths = new int[0];
        for (byte b : frame) {
            for (int i = 7; i >= 0; i--) {
                lengths = concat(lengths, ((b >> i) & 1) == 1 ? repeat(shortLength, 4) : repeat(longLength, 2));
            }
        }
        return lengths;
    }

    static int[] repeat(int length, int count) {
        int[] lengths = new int[count];
        Arrays.fill(lengths, length);
        return lengths;
    }

    /**
     * Always returns a new array, even for a single part, so a caller can change the result
     * without touching its inputs.
     */
    static int[] concat(int[]... parts) {
        int[] all = new int[0];
        for (int[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    /** Flat half-cycles of alternating sign, starting positive, between silences. */
    public static short[] square(int[] halfCycles) {
        // Java zero-fills the array, so both silences need no writing. For example,
        // square(repeat(18, 30)) is 200 + 540 + 200 = 940 samples.
        short[] audio = new short[SILENCE + sum(halfCycles) + SILENCE];
        int pos = SILENCE;
        int sign = 1;
        for (int length : halfCycles) {
            // The sign flips on every entry, starting positive, so every boundary between
            // half-cycles is a sign change.
            Arrays.fill(audio, pos, pos + length, (short) (sign * LEVEL));
            pos += length;
            sign = -sign;
        }
        return audio;
    }

    /** Half-cycles whose size climbs from 5000 to its crest on their last sample. */
    static short[] ramp(int[] halfCycles) {
        short[] audio = square(halfCycles);
        int pos = SILENCE;
        for (int length : halfCycles) {
            for (int k = 0; k < length; k++) {
                // The sign is kept from square's sample and the size grows with integer steps. For
                // length 18, k = 0 gives 5000 + 25000 / 18 = 6388, and k = 17 gives 30000. For
                // length 9, the first sample is 7777.
                audio[pos + k] = (short) (Integer.signum(audio[pos + k]) * (5000 + 25000 * (k + 1) / length));
            }
            pos += length;
        }
        return audio;
    }

    /** Intervals between falling edges: each low for its first half and high for the rest. */
    static short[] pulses(int[] intervals) {
        short[] audio = new short[SILENCE + sum(intervals) + SILENCE];
        int pos = SILENCE;
        for (int length : intervals) {
            // Rounds up, so 18 gives 9 low and 9 high samples, and 9 gives 5 low and 4 high. The
            // drop to -LEVEL at the start of each interval is the falling edge.
            int low = (length + 1) / 2;
            Arrays.fill(audio, pos, pos + low, (short) -LEVEL);
            Arrays.fill(audio, pos + low, pos + length, (short) LEVEL);
            pos += length;
        }
        return audio;
    }

    private static int sum(int[] lengths) {
        int sum = 0;
        for (int length : lengths) {
            sum += length;
        }
        return sum;
    }

    /** Runs a decoder over audio as a caller does: the frame it completes, or null. */
    static byte[] decode(Decode decoder, short[] audio) {
        // A fresh setting on every call, and a read position of 0, so the decoder reads the whole
        // array from its first sample.
        decoder.InitDecoder(CSettingFactory.create());
        Voice voice = new Voice();
        voice.setVoice_data(audio);
        voice.setVoice_size(audio.length);
        voice.setVoice_point(0);
        // Any state other than DECODE_COMPLETE, including running out of audio mid-frame, counts
        // as no frame.
        if (decoder.DecodeDataStream(voice) != Decode.DecodeState.DECODE_COMPLETE) {
            return null;
        }
        // Trims the result buffer to the size the decoder reported.
        return Arrays.copyOf(voice.getResult_data(), voice.getResult_size());
    }
}
