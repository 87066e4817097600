/*
 * Checks the audio that the two encoders write. Each sample's sign is compared as a string of +, -
 * and 0, and a few amplitudes are checked directly. The MH1601 case also checks the byte-to-sample
 * length, the write offset and the mute stream. The square-wave case checks the guide units, the
 * bit order and the trailing units.
 */
package com.fenvetix.cswiper5.encode;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncodeTest {

    /** The sign (1, -1 or 0) of every sample, as a string of +, - and 0. */
    private static String signs(short[] audio, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) {
            s.append(audio[i] > 0 ? '+' : audio[i] < 0 ? '-' : '0');
        }
        return s.toString();
    }

    private static String run(char sign, int length) {
        return new String(new char[length]).replace('\0', sign);
    }

    @Test
    public void mh1601SendsEachNibbleAsAManchesterCodeByte() {
        MH1601Encode encode = new MH1601Encode();
        byte[] data = {0x01};
        // 186 samples per byte, which is two code bytes of 93 samples each. Three bytes give 3 ×
        // 186 = 558.
        assertEquals(186, encode.LengthOfEncodeData(data));
        assertEquals(558, encode.LengthOfEncodeData(new byte[3]));

        short[] audio = new short[5 + 186];
        // The return value is the end position, offset plus length: 5 + 186.
        assertEquals(5 + 186, encode.EncodeData(audio, 5, data, data.length));

        // Low nibble 1 goes first as 0x56 = 01010110, least significant bit first: a start
        // pulse, data pulses positive for 0 and negative for 1 (the 2nd and 7th ten samples
        // long), and a stop pulse.
        String low = run('+', 9) + run('+', 9) + run('-', 10) + run('-', 9) + run('+', 9)
                + run('-', 9) + run('+', 9) + run('-', 10) + run('+', 9) + run('-', 10);
        // High nibble 0 is 0x55 = 01010101.
        String high = run('+', 9) + run('-', 9) + run('+', 10) + run('-', 9) + run('+', 9)
                + run('-', 9) + run('+', 9) + run('-', 10) + run('+', 9) + run('-', 10);
        // The first 5 samples come before the write offset, so they stay zero.
        assertEquals(run('0', 5) + low + high, signs(audio, 0, audio.length));

        // A pulse runs from 20000 through 32767 back to 20000; where two pulses of one sign
        // meet, both edge samples take the next sample's value.
        assertEquals(20000, audio[5]);
        // Index 5 is the first sample of the start pulse, which ramps from 20000 up to 32767.
        assertEquals(32767, audio[6]);
        // Index 13 ends the start pulse and index 14 begins the first data pulse. Both are
        // positive, so both hold 32767 instead of the 20000 edge value.
        assertEquals(32767, audio[5 + 8]);
        assertEquals(32767, audio[5 + 9]);
        // Index 22 ends a positive pulse that is followed by a negative one, so it keeps its 20000
        // edge. Index 23 then starts that negative pulse at -20000.
        assertEquals(20000, audio[5 + 17]);
        assertEquals(-20000, audio[5 + 18]);
        // 5 + 92 is the last sample of the low code byte's stop pulse, whose neighbour is the
        // positive start of the high code byte.
        assertEquals(-20000, audio[5 + 92]);

        // Zeroes 5 samples from index 3 and returns 3 + 5 = 8, overwriting the start of the first
        // pulse at 5 to 7.
        assertEquals(8, encode.EncodeMuteStream(audio, 3, 5));
        assertEquals(run('0', 8), signs(audio, 0, 8));
    }

    @Test
    public void squareWaveCarriesGuideUnitsAndBitsLeastSignificantFirst() {
        SquareEncode encode = new SquareEncode();
        // 2 bytes take 50 guide units, 16 bit units and 10 trailing units, and 76 × 18 = 1368.
        assertEquals(1368, encode.LengthOfEncodeData(new byte[2]));
        byte[] data = {0x05};
        short[] audio = new short[encode.LengthOfEncodeData(data)];
        assertEquals(audio.length, encode.EncodeData(audio, 0, data, data.length));

        // 50 guide units of 18 samples, alternating sign from positive.
        StringBuilder expected = new StringBuilder();
        for (int unit = 0; unit < 50; unit++) {
            expected.append(run(unit % 2 == 0 ? '+' : '-', 18));
        }
        // Every unit starts opposite the sample before it; a 1 turns over after 9 samples.
        // 0x05 sent from bit 0: 1, 0, 1, 0, 0, 0, 0, 0.
        expected.append(run('+', 9)).append(run('-', 9))
                .append(run('+', 18))
                .append(run('-', 9)).append(run('+', 9));
        char sign = '-';
        // 15 more units of 18 samples: the five 0 bits 3 to 7, then 10 trailing units, alternating
        // from '-'.
        for (int bit = 3; bit < 8 + 10; bit++) {
            expected.append(run(sign, 18));
            sign = sign == '+' ? '-' : '+';
        }
        assertEquals(expected.toString(), signs(audio, 0, audio.length));
        // The first guide unit's edges are 20000 and its inner samples are 32767, the same pulse
        // shape as MH1601.
        assertEquals(20000, audio[0]);
        assertEquals(32767, audio[1]);
        assertEquals(20000, audio[17]);
    }
}
