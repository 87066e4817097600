/*
 * Checks the PCM that each player thread writes to an AudioTrack when asked to Play a command
 * frame. setUp encodes FRAME with the setting's encoder to get the expected data samples. It also
 * registers a ShadowAudioTrack listener that turns every write into little-endian shorts and
 * records its channel count. play() starts a thread, waits for a write of the expected number of
 * frames, and splits it into channels. The tests compare those channels with the data, silence and
 * the power tone.
 */
package com.fenvetix.cswiper5.thread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.fenvetix.cswiper5.reader.PlayedAudioTrack;
import com.fenvetix.cswiper5.setting.CSetting;
import com.fenvetix.cswiper5.setting.CSettingFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What each player writes for Play(frame), read through the stand-in's AudioTrack tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudioTrack.class)
public class PlayThreadTest {

    /**
     * The last byte is the XOR of all before it: 0x8D ^ 0x01 = 0x8C, and 0x8C ^ 0x21 = 0xAD.
     */
    private static final byte[] FRAME = {(byte) 0x8D, 0x01, 0x21, 0x00, 0x00, 0x00, (byte) 0xAD};
    /**
     * Samples of power tone or silence that the MH1601 players put before the data.
     */
    private static final int LEAD = 15000;
    /** One period of the power tone. */
    private static final short[] POWER = {20000, 32767, 32767, 32767, 32767, 32767, 32767, 32767,
            20000, -20000, -32767, -32767, -32767, -32767, -32767, -32767, -32767, -20000};

    private final CSetting setting = CSettingFactory.create();
    /**
     * The listener adds to these lists while play() polls them, hence the copy-on-write lists.
     * Entry w of both lists belongs to the same write.
     */
    private final List<short[]> writes = new CopyOnWriteArrayList<short[]>();
    private final List<Integer> channelCounts = new CopyOnWriteArrayList<Integer>();
    private short[] data;
    private PlayThread player;

    @Before
    public void setUp() {
        // The expected data channel, built with the same encoder the players get from the setting.
        data = new short[setting.getEncode().LengthOfEncodeData(FRAME)];
        setting.getEncode().EncodeData(data, 0, FRAME, FRAME.length);
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            short[] samples = new short[pcm.length / 2];
            // Each 16-bit sample is two little-endian bytes, so pcm.length / 2 interleaved
            // samples.
            ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            // The channel count is added before the samples, so whenever writes has entry w,
            // channelCounts has it too.
            channelCounts.add(format.getChannelCount());
            writes.add(samples);
        });
    }

    @After
    public void tearDown() {
        player.Stop();
    }

    /** Plays the frame as a caller does; the channels of the write of the given frame count. */
    private short[][] play(PlayThread thread, int frames) {
        // Kept so tearDown can Stop whichever player the test started.
        player = thread;
        player.start();
        player.ResumePlay();
        long end = System.currentTimeMillis() + 5000;
        // The MH1601 players encode with what init() prepares: wait for their idle tone.
        while (player instanceof MH1601PlayThread && writes.isEmpty() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        player.Play(FRAME);
        while (System.currentTimeMillis() < end) {
            for (int w = 0; w < writes.size(); w++) {
                int channels = channelCounts.get(w);
                // Writes of any other length, such as idle tone, are skipped; the first write with
                // exactly frames × channels samples is taken.
                if (writes.get(w).length == frames * channels) {
                    short[][] split = new short[channels][frames];
                    for (int i = 0; i < frames * channels; i++) {
                        // The samples are interleaved: sample i belongs to channel i % channels at
                        // frame i / channels. In stereo, samples 0 and 1 are the left and right of
                        // frame 0.
                        split[i % channels][i / channels] = writes.get(w)[i];
                    }
                    return split;
                }
            }
            Thread.yield();
        }
        // fail throws, so the return below is never reached.
        fail("no write of " + frames + " frames");
        return null;
    }

    private static short[] join(short[] first, short[] second) {
        short[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    private static short[] power(int length) {
        short[] tone = new short[length];
        for (int i = 0; i < length; i++) {
            // Always starts at phase 0 and wraps, so the length need not be a multiple of 18.
            tone[i] = POWER[i % POWER.length];
        }
        return tone;
    }

    @Test
    public void playThreadWritesMonoDataThenSilence() {
        // A mono write: the data followed by 10240 zero samples in the same write.
        short[][] channels = play(new PlayThread(setting), data.length + 10240);
        assertArrayEquals(new short[][] {join(data, new short[10240])}, channels);
    }

    @Test
    public void mh1601PlayThreadPutsDataLeftAndPowerRight() {
        // Left: LEAD zeros, then the data. Right: the power tone for the whole length.
        short[][] channels = play(new MH1601PlayThread(setting), LEAD + data.length);
        assertArrayEquals(join(new short[LEAD], data), channels[0]);
        assertArrayEquals(power(LEAD + data.length), channels[1]);
    }

    @Test
    public void upPlayThreadLeadsTheDataWithPowerOnTheRight() {
        // Left stays silent throughout; right carries the power tone for LEAD samples, then the
        // data.
        short[][] channels = play(new MH1601PlayThreadUp(setting), LEAD + data.length);
        assertArrayEquals(new short[LEAD + data.length], channels[0]);
        assertArrayEquals(join(power(LEAD), data), channels[1]);
    }

    @Test
    public void sameChannelPlayThreadPutsDataOnBothChannels() {
        // No lead at all: the same data on both channels.
        short[][] channels = play(new MH1601SameChannelPlayThread(setting), data.length);
        assertArrayEquals(data, channels[0]);
        assertArrayEquals(data, channels[1]);
    }

    @Test
    public void exchangeTrackPlayThreadPutsPowerLeftAndDataRight() {
        // The channels of the MH1601PlayThread case swapped.
        short[][] channels = play(new MH1601ExchangeTrackPlayThread(setting), LEAD + data.length);
        assertArrayEquals(power(LEAD + data.length), channels[0]);
        assertArrayEquals(join(new short[LEAD], data), channels[1]);
    }
}
