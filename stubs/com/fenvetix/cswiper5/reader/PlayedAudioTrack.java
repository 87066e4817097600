/*
 * Stand-in for the card reader's side of the audio jack: a Robolectric shadow of AudioTrack that
 * hands every short[] the phone plays to ShadowAudioTrack's audio data listeners (the card
 * reader stand-in is one, a test's tap another) and blocks as long as the samples take to play,
 * as a stream-mode track does. Not part of the library.
 */
package com.fenvetix.cswiper5.reader;

import android.media.AudioTrack;

import com.fenvetix.cswiper5.util.StringUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@Implements(AudioTrack.class)
public class PlayedAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
            int format, boolean isBlocking) {
        byte[] pcm = StringUtil.shortArrayToByteArray(
                Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
        native_write_byte(pcm, 0, pcm.length, format, isBlocking);
        long frames = sizeInShorts / track.getChannelCount();
        try {
            // Sleeps for the full play time even when isBlocking is false, unlike a real
            // non-blocking AudioTrack write, which returns at once.
            TimeUnit.NANOSECONDS.sleep(frames * 1_000_000_000L / track.getSampleRate());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
