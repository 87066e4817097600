/*
 * Runs each decoder directly on audio built by Signal and expects the reply frame back, or null
 * when the audio holds no complete frame. The MH1601 decoders get flat square waves, or
 * falling-edge pulses for the Moto variant, in the reader's form. The SoftDecode decoders first
 * get a TRAINING run and then ramped half-cycles, where a 1 is four short entries and a 0 is two
 * long ones. Every call goes through Signal.decode, which initialises the decoder with a fresh
 * default setting, so no decoder state carries over between cases.
 */
package com.fenvetix.cswiper5.decode;

import static com.fenvetix.cswiper5.decode.Signal.FRAME;
import static com.fenvetix.cswiper5.decode.Signal.concat;
import static com.fenvetix.cswiper5.decode.Signal.decode;
import static com.fenvetix.cswiper5.decode.Signal.f2f;
import static com.fenvetix.cswiper5.decode.Signal.pulses;
import static com.fenvetix.cswiper5.decode.Signal.ramp;
import static com.fenvetix.cswiper5.decode.Signal.readerForm;
import static com.fenvetix.cswiper5.decode.Signal.repeat;
import static com.fenvetix.cswiper5.decode.Signal.square;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Each decoder used directly, with the default setting, on the signal form that it reads. */
@RunWith(RobolectricTestRunner.class)
public class DecodeTest {

    /** More zero bits than the 102400 entries of a Voice's bit buffer. */
    private static final int[] OVERLONG = repeat(18, 102500);
    /** The SoftDecode family trains on 101 long half-cycles: one skipped, 50 dropped, 50 averaged. */
    private static final int[] TRAINING = repeat(18, 101);
    /**
     * Only the first byte of FRAME: 8 bits, which is too few for any frame. The negative cases use
     * it to supply real bit patterns that still cannot complete.
     */
    private static final byte[] FIRST_BYTE = Arrays.copyOf(FRAME, 1);

    // ---- the MH1601 family: half-cycles timed between threshold crossings ----

    @Test
    public void ioDecodeReadsTheReadersSquareWave() {
        // readerForm gives 30 lead-in zero bits, FRAME's bits and 4 trailing zero bits; square
        // wraps them in 200 zero samples on each side.
        assertArrayEquals(FRAME, decode(new MH1601IODecode(), square(readerForm(FRAME))));
        // A burst long enough for a frame but with no byte in it is no frame.
        assertNull(decode(new MH1601IODecode(), square(repeat(18, 60))));
    }

    @Test
    public void smoothDecodeReadsTheAveragedWave() {
        assertArrayEquals(FRAME, decode(new MH1601IODecodeWithSmooth(), square(readerForm(FRAME))));
        // 30 long half-cycles is the lead-in alone, with no frame byte after it.
        assertNull(decode(new MH1601IODecodeWithSmooth(), square(repeat(18, 30))));
    }

    @Test
    public void powerDecodeDropsTheLeadingPowerTone() {
        // 200 half-cycles of 9 samples, all short, ahead of the frame. The assertion below expects
        // this tone on its own to give nothing.
        int[] powerTone = repeat(9, 200);
        assertArrayEquals(FRAME, decode(new MH1601IOPowerDecode(), square(concat(powerTone, readerForm(FRAME)))));
        assertNull(decode(new MH1601IOPowerDecode(), square(powerTone)));
    }

    @Test
    public void filterDecodeIgnoresShortSpikes() {
        int[] lengths = readerForm(FRAME);
        short[] audio = square(lengths);
        // Flip two samples inside every long half-cycle: too short to count as a crossing.
        int pos = 200;
        for (int length : lengths) {
            if (length == 18) {
                // Samples 8 and 9 are the middle of an 18-sample half-cycle. Negating both makes a
                // 2-sample blip with a sign change on each side, and the decoder must still return
                // the unchanged FRAME.
                audio[pos + 8] = (short) -audio[pos + 8];
                audio[pos + 9] = (short) -audio[pos + 9];
            }
            pos += length;
        }
        assertArrayEquals(FRAME, decode(new MH1601IODecodeWithHFFilter(), audio));
        assertNull(decode(new MH1601IODecodeWithHFFilter(), square(repeat(18, 30))));
        // A burst that fills the bit buffer stops at its end.
        assertNull(decode(new MH1601IODecodeWithHFFilter(), square(OVERLONG)));
    }

    @Test
    public void motoDecodeTimesFallingEdges() {
        // The first falling edge only starts the timing.
        int[] intervals = concat(repeat(18, 1), readerForm(FRAME));
        // pulses starts every interval low, so each entry begins with a falling edge. The extra
        // leading 18 is there only to start the timing.
        assertArrayEquals(FRAME, decode(new MH1601IOMotoDecode(), pulses(intervals)));
        assertNull(decode(new MH1601IOMotoDecode(), pulses(repeat(18, 30))));
    }

    // ---- the SoftDecode family: trained, then a 1 as four short entries and a 0 as two long ----

    @Test
    public void softDecodeTrainsThenReadsShortAndLongHalfCycles() {
        int[] trailer = repeat(18, 4);
        // repeat(18, 6) puts six long entries, three 0 bits' worth, between the training and the
        // frame. The 4-entry trailer follows the last bit.
        assertArrayEquals(FRAME, decode(new SoftDecode(), ramp(concat(TRAINING, repeat(18, 6), f2f(FRAME, 9, 18), trailer))));
        // Too few bits after the training: no frame.
        assertNull(decode(new SoftDecode(), ramp(concat(TRAINING, f2f(FIRST_BYTE, 9, 18), trailer))));
    }

    @Test
    public void a520DecodeUsesFixedBounds() {
        int[] trailer = repeat(36, 4);
        // Here a 0 is two 36-sample entries, twice as long as in the other SoftDecode cases. The
        // frame follows the training with no gap entries.
        assertArrayEquals(FRAME, decode(new SoftDecodeForA520(), ramp(concat(TRAINING, f2f(FRAME, 9, 36), trailer))));
        assertNull(decode(new SoftDecodeForA520(), ramp(concat(TRAINING, f2f(FIRST_BYTE, 9, 36), trailer))));
    }

    @Test
    public void averageDecodeStartsAtAShortThenLongHalfCycle() {
        // The start mark, one short half-cycle before a long one, stands for the first bit, a 1.
        int[] bits = f2f(FRAME, 9, 18);
        // FRAME starts with 0x8F, whose top bit is 1, so bits[0..3] are that bit's four 9-sample
        // entries. Dropping them leaves the rest to follow the single 9 that forms the start mark.
        int[] afterFirstBit = Arrays.copyOfRange(bits, 4, bits.length);
        int[] trailer = repeat(18, 4);
        assertArrayEquals(FRAME, decode(new SoftDecodeForAverage(), ramp(concat(TRAINING, repeat(9, 1), afterFirstBit, trailer))));
        // Without the mark nothing starts.
        assertNull(decode(new SoftDecodeForAverage(), ramp(concat(TRAINING, repeat(18, 80)))));
    }

    @Test
    public void recoveryDecodeRestoresALostLeadingShortHalfCycle() {
        // The first bit, a 1, lost one of its four short half-cycles.
        int[] bits = f2f(FRAME, 9, 18);
        // Dropping bits[0] leaves the first 1 with three short entries instead of four. The four
        // long entries placed before it below give the decoder something to restore from.
        int[] damaged = Arrays.copyOfRange(bits, 1, bits.length);
        int[] trailer = repeat(18, 4);
        assertArrayEquals(FRAME, decode(new SoftDecodeForRecovery(), ramp(concat(TRAINING, repeat(18, 4), damaged, trailer))));
        // With no entry before the first 1, nothing can be restored.
        assertNull(decode(new SoftDecodeForRecovery(), ramp(concat(TRAINING, damaged, trailer))));
        // A bit buffer filled to its end with no 1 in it.
        assertNull(decode(new SoftDecodeForRecovery(), ramp(concat(TRAINING, OVERLONG))));
    }
}
