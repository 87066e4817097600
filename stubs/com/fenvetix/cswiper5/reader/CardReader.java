/*
 * Stand-in for the magnetic card reader on the audio jack, for running the library under
 * Robolectric. It hears the command frames that the phone plays (through PlayedAudioTrack),
 * decodes them from the data channel as MH1601Encode writes them, and answers through the
 * microphone (a ShadowAudioRecord source) in CFenvetixInstructEx's reply layout, as a square wave
 * that MH1601IODecode reads. Its KSN, card and swipe outcome are set by its user. Not part of the
 * library.
 */
package com.fenvetix.cswiper5.reader;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CardReader implements ShadowAudioTrack.OnAudioDataWrittenListener,
        ShadowAudioRecord.AudioRecordSource {

    /** What the reader does after acknowledging a card request. */
    public enum Swipe {
        /** Nobody swipes: no further reply. */
        NOTHING,
        /** A card data frame built from the card. */
        CARD,
        /** A card data frame whose error flag is set. */
        ERROR_FLAG,
        /** A swipe timeout frame. */
        TIMEOUT,
        /** Two card data frames with a broken checksum. */
        BROKEN
    }

    /** The fields of a card data frame. Strings go out as ISO-8859-1; a null expiry as 0xFF. */
    public static class Card {
        public byte[] formatID = new byte[0];
        public byte[] ksn = new byte[0];
        public int track1Length;
        public int track2Length;
        public int track3Length;
        public String maskedPAN = "";
        public byte[] encTracks = new byte[0];
        public byte[] randomNumber = new byte[0];
        public String expiryDate;
        public String cardHolderName = "";
    }

    private static final int RECORD_RATE = 44100;
    private static final int LEVEL = 30000;
    private static final int SAMPLES_PER_CODE_BYTE = 93;
    /** Data pulses never hold a 0 sample, so this many zeros end a command burst. */
    private static final int BURST_END_ZEROS = 20;
    private static final int SWIPE_PAUSE_SAMPLES = RECORD_RATE * 6 / 5;

    private byte[] ksn;
    private Swipe swipe = Swipe.NOTHING;
    private Card card;

    private final List<Integer> heardCommands = new ArrayList<Integer>();
    private short[] burst = new short[4096];
    private int burstSize;
    private int zeroRun;

    private short[] pending = new short[0];
    private int pendingPos;
    private int sign = 1;

    /** A reader plugged into this sandbox's audio: it hears every track and feeds every record. */
    public static CardReader plugIn() {
        CardReader reader = new CardReader();
        ShadowAudioTrack.addAudioDataListener(reader);
        ShadowAudioRecord.setSourceProvider(record -> reader);
        return reader;
    }

    /** The KSN that the reader reports; with none it leaves ID requests unanswered. */
    public synchronized void setKsn(byte[] ksn) {
        this.ksn = ksn;
    }

    /** What happens after the next card request is acknowledged. */
    public synchronized void setSwipe(Swipe swipe, Card card) {
        this.swipe = swipe;
        this.card = card;
    }

    /** The command bytes of every frame heard so far. */
    public synchronized List<Integer> getHeardCommands() {
        return new ArrayList<Integer>(heardCommands);
    }

    // ---- what the phone plays ----

    @Override
    public synchronized void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int channels = format.getChannelCount();
        // The data channel is the first one (the left one of a stereo track).
        for (int i = 0; i + 2 * channels <= pcm.length; i += 2 * channels) {
            hear(samples.getShort(i));
        }
    }

    private void hear(short sample) {
        if (burstSize == 0 && sample == 0) {
            return;
        }
        if (burstSize == burst.length) {
            burst = Arrays.copyOf(burst, burst.length * 2);
        }
        burst[burstSize++] = sample;
        zeroRun = (sample == 0) ? zeroRun + 1 : 0;
        if (zeroRun >= BURST_END_ZEROS) {
            byte[] frame = decodeBurst(burstSize - zeroRun);
            burstSize = 0;
            zeroRun = 0;
            if (frame != null) {
                answer(frame);
            }
        }
    }

    /**
     * Each byte is two code bytes, low nibble first; a code byte is a start pulse, 8 data pulses
     * (least significant first, negative for 1; the second and seventh one sample longer) and a
     * stop pulse, 93 samples in all. A nibble bit is the upper bit of its Manchester pair.
     */
    private byte[] decodeBurst(int length) {
        int bytes = (length + SAMPLES_PER_CODE_BYTE / 2) / (2 * SAMPLES_PER_CODE_BYTE);
        byte[] frame = new byte[bytes];
        for (int b = 0; b < bytes; b++) {
            int low = nibble(codeByte((2 * b) * SAMPLES_PER_CODE_BYTE));
            int high = nibble(codeByte((2 * b + 1) * SAMPLES_PER_CODE_BYTE));
            frame[b] = (byte) (low | (high << 4));
        }
        if (frame.length < 7 || frame[0] != (byte) 0x8D || xor(frame, frame.length) != 0) {
            return null;
        }
        int dataLength = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
        return frame.length == dataLength + 7 ? frame : null;
    }

    private int codeByte(int start) {
        int code = 0;
        int pulseStart = start + 9;
        for (int bit = 0; bit < 8; bit++) {
            int pulseLength = (bit == 1 || bit == 6) ? 10 : 9;
            if (pulseStart + pulseLength / 2 < burstSize && burst[pulseStart + pulseLength / 2] < 0) {
                code |= 1 << bit;
            }
            pulseStart += pulseLength;
        }
        return code;
    }

    private static int nibble(int code) {
        int value = 0;
        for (int bit = 0; bit < 4; bit++) {
            value |= ((code >> (2 * bit + 1)) & 1) << bit;
        }
        return value;
    }

    private static byte xor(byte[] data, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum ^= data[i];
        }
        return sum;
    }

    private void answer(byte[] command) {
        byte frameNumber = command[1];
        int cmd = command[2] & 0xFF;
        heardCommands.add(cmd);
        // A new command ends whatever the reader was still going to say.
        pending = new short[0];
        pendingPos = 0;
        switch (cmd) {
        case 0x21:
            if (ksn != null) {
                say(reply(frameNumber, 0x21, ksn, false));
            }
            break;
        case 0x22:
            say(reply(frameNumber, 0x22, new byte[] {0x00}, false));
            switch (swipe) {
            case CARD:
                pause();
                say(reply(frameNumber, 0x23, cardData(card), false));
                break;
            case ERROR_FLAG:
                pause();
                say(reply(frameNumber, 0x23, new byte[] {0x01}, false));
                break;
            case TIMEOUT:
                pause();
                say(reply(frameNumber, 0x24, new byte[0], false));
                break;
            case BROKEN:
                pause();
                say(reply(frameNumber, 0x23, cardData(card), true));
                pause();
                say(reply(frameNumber, 0x23, cardData(card), true));
                break;
            default:
                break;
            }
            break;
        default:
            // The data acknowledgement and finish commands need no answer.
            break;
        }
    }

    private static byte[] cardData(Card card) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0);
        withLength(data, card.formatID);
        withLength(data, card.ksn);
        for (int trackLength : new int[] {card.track1Length, card.track2Length, card.track3Length}) {
            data.write(0);
            data.write(trackLength);
        }
        withLength(data, card.maskedPAN.getBytes(StandardCharsets.ISO_8859_1));
        withLength(data, card.encTracks);
        withLength(data, card.randomNumber);
        byte[] expiry = card.expiryDate == null
                ? new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}
                : card.expiryDate.getBytes(StandardCharsets.ISO_8859_1);
        data.write(expiry, 0, 4);
        withLength(data, card.cardHolderName.getBytes(StandardCharsets.ISO_8859_1));
        return data.toByteArray();
    }

    private static void withLength(ByteArrayOutputStream out, byte[] field) {
        out.write(field.length);
        out.write(field, 0, field.length);
    }

    /** 0x8F, frame number, command, commType 0, length, data, then the XOR of all before it. */
    private static byte[] reply(byte frameNumber, int cmd, byte[] data, boolean brokenChecksum) {
        byte[] frame = new byte[data.length + 7];
        frame[0] = (byte) 0x8F;
        frame[1] = frameNumber;
        frame[2] = (byte) cmd;
        frame[4] = (byte) (data.length >> 8);
        frame[5] = (byte) data.length;
        System.arraycopy(data, 0, frame, 6, data.length);
        frame[frame.length - 1] = (byte) (xor(frame, frame.length - 1) ^ (brokenChecksum ? 0x5A : 0));
        return frame;
    }

    // ---- what the reader says ----

    /** 30 zero bits, the frame most significant bit first, then 4 zero bits. */
    private void say(byte[] frame) {
        short[] audio = new short[(30 + frame.length * 8 + 4) * 18];
        int pos = 0;
        for (int i = 0; i < 30; i++) {
            pos = bit(audio, pos, 0);
        }
        for (byte b : frame) {
            for (int i = 7; i >= 0; i--) {
                pos = bit(audio, pos, (b >> i) & 1);
            }
        }
        for (int i = 0; i < 4; i++) {
            pos = bit(audio, pos, 0);
        }
        append(audio);
    }

    /** Every bit starts with a sign change: a 1 is two 9-sample half-cycles, a 0 one of 18. */
    private int bit(short[] audio, int pos, int value) {
        for (int half = 0; half < (value == 1 ? 2 : 1); half++) {
            sign = -sign;
            int length = value == 1 ? 9 : 18;
            Arrays.fill(audio, pos, pos + length, (short) (sign * LEVEL));
            pos += length;
        }
        return pos;
    }

    private void pause() {
        append(new short[SWIPE_PAUSE_SAMPLES]);
    }

    private void append(short[] audio) {
        short[] joined = Arrays.copyOf(pending, pending.length + audio.length);
        System.arraycopy(audio, 0, joined, pending.length, audio.length);
        pending = joined;
    }

    /** The reader's pending audio, silence when it has nothing to say, in real time. */
    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
            boolean isBlocking) {
        synchronized (this) {
            int said = Math.min(sizeInShorts, pending.length - pendingPos);
            System.arraycopy(pending, pendingPos, audioData, offsetInShorts, said);
            Arrays.fill(audioData, offsetInShorts + said, offsetInShorts + sizeInShorts, (short) 0);
            pendingPos += said;
        }
        try {
            TimeUnit.NANOSECONDS.sleep(sizeInShorts * 1_000_000_000L / RECORD_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
