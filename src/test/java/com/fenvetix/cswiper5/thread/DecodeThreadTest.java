/*
 * Runs the decode thread that the default setting provides against a scripted microphone installed
 * through ShadowAudioRecord, then reads its decode queue. Each test installs the audio first, then
 * starts the thread and resumes decoding. tearDown calls Stop after every test, so startDecoding
 * must have run for decodeThread to be set.
 */
package com.fenvetix.cswiper5.thread;

import static com.fenvetix.cswiper5.decode.Signal.FRAME;
import static com.fenvetix.cswiper5.decode.Signal.readerForm;
import static com.fenvetix.cswiper5.decode.Signal.square;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fenvetix.cswiper5.setting.CSettingFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

/** The setting's decode thread, recording through Robolectric's ShadowAudioRecord. */
@RunWith(RobolectricTestRunner.class)
public class DecodeThreadTest {

    private DecodeThread decodeThread;

    /** The microphone hears audio once, then silence, in real time. */
    private static void microphoneHears(short[] audio) {
        // A one-element array, so the anonymous source can advance the read position. It also
        // serves as the lock around the copy.
        int[] heard = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                synchronized (heard) {
                    // Once the audio is used up, n is 0 and the whole request is filled with
                    // zeros.
                    int n = Math.min(size, audio.length - heard[0]);
                    System.arraycopy(audio, heard[0], buffer, offset, n);
                    Arrays.fill(buffer, offset + n, offset + size, (short) 0);
                    heard[0] += n;
                }
                try {
                    // Sleeps for the time the samples would take at 44100 Hz; for example, 4410
                    // shorts take 100 ms. The audio therefore arrives no faster than real time.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Always reports the full request as read, even when it is silence.
                return size;
            }
        });
    }

    private void startDecoding() {
        decodeThread = CSettingFactory.create().getDecodeThread();
        decodeThread.start();
        // The thread is started before ResumeDecode is called.
        decodeThread.ResumeDecode();
    }

    @After
    public void tearDown() {
        decodeThread.Stop();
    }

    @Test
    public void replyInTheReadersAudioComesOutAsItsBytes() {
        microphoneHears(square(readerForm(FRAME)));
        startDecoding();
        // Waits up to 3000 ms for a decoded frame, which must equal FRAME byte for byte.
        assertArrayEquals(FRAME, decodeThread.GetDataFromDecodeQueue(3000L));
    }

    @Test
    public void burstTooShortForAFrameYieldsNone() {
        // The lead-in and tail zero bits alone: 34 half-cycles, fewer than the 40 a frame needs.
        microphoneHears(square(readerForm(new byte[0])));
        startDecoding();
        // Null means the queue gave nothing within 1500 ms.
        assertNull(decodeThread.GetDataFromDecodeQueue(1500L));
    }

    @Test
    public void resumeWhileRecordingReturnsAtOnce() throws InterruptedException {
        microphoneHears(new short[0]);
        startDecoding();
        // A second ResumeDecode from another thread while the first is already recording. It must
        // return within the 2000 ms join.
        Thread resumeAgain = new Thread(decodeThread::ResumeDecode);
        resumeAgain.start();
        resumeAgain.join(2000);
        assertFalse(resumeAgain.isAlive());
    }
}
