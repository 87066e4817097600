/*
 * Base mono player. Callers queue PCM through Play or PlayMuteStream, and run() on its own thread
 * dequeues each buffer, starts the AudioTrack, writes the buffer, and stops the track again.
 * init() runs on the player thread before the loop; on exit, release() frees the track and empties
 * the queue. Subclasses override init, EncodeData, run and the suspend hooks to change channel
 * layout and idle behaviour. CSetting supplies the sample rate, buffer multiplier and Encode.
 */
package com.fenvetix.cswiper5.thread;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.fenvetix.cswiper5.encode.Encode;
import com.fenvetix.cswiper5.setting.CSetting;
import com.fenvetix.cswiper5.util.SyncQueue;

public class PlayThread extends Thread {

    protected int m_sampleRate = 44100;

    /**
     * Multiplier on the platform minimum buffer size: with rate 2 and a 4096-byte minimum, the
     * track buffer is 8192 bytes.
     */
    protected int m_playBufRate = 2;

    protected AudioTrack audioTrack = null;

    protected int playBufSize = 0;

    /**
     * Set by Stop and cleared by start; run() checks it only after each dequeue returns.
     */
    protected boolean bExit =false;


    protected SyncQueue<short[]> playQueue = new SyncQueue<short[]>();

    /**
     * Stored volumes, applied to the track before each write in run.
     */
    protected float m_leftVolumn = AudioTrack.getMaxVolume();

    protected float m_rightVolumn = AudioTrack.getMaxVolume();

    protected float m_minVolumn = AudioTrack.getMinVolume();

    protected float m_maxVolumn = AudioTrack.getMaxVolume();

    protected Encode encode = null;

    public PlayThread(CSetting setting) {
        m_sampleRate = setting.getPlaySampleRate();

        m_playBufRate = setting.getPlayBufRate();

        encode = setting.getEncode();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    protected void init() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        playBufSize = AudioTrack.getMinBufferSize(m_sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m_sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, m_playBufRate * playBufSize, AudioTrack.MODE_STREAM);

        try {
            audioTrack.play();
        }
        catch (IllegalStateException ex) {
            ;
        }
        // The base init always starts at full volume; the stored volumes are applied later, per
        // write.
        audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
    }

    protected void release() {
        if (audioTrack != null) {
            // The track is stopped only if it is not already stopped, then released and nulled.
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.stop();
            }
            audioTrack.release();
            Log.e("PlayThread", "audioTrack.release成功...");
            audioTrack = null;
        }
        if (playQueue != null) {
            playQueue.clear();
        }
    }

    /**
     * No-op in the base class; MH1601PlayThread overrides it.
     */
    public void SuspendPlay() {

    }

    public void ResumePlay() {

    }


    /**
     * Stored so the run loop can reapply it after restarting. It is applied at once only if the
     * track exists; the track is read once, as the player thread may release it meanwhile.
     */
    public void SetSoftVolumn(float leftVolumn,float rightVolumn) {
        m_leftVolumn = leftVolumn;

        m_rightVolumn = rightVolumn;

        AudioTrack track = audioTrack;
        if (track != null) {
            track.setStereoVolume(leftVolumn, rightVolumn);
        }
    }

    public void SetSoftMute() {
        this.SetSoftVolumn(m_minVolumn, m_minVolumn);
    }

    public void SetSoftPower() {
        this.SetSoftVolumn(m_maxVolumn, m_maxVolumn);
    }

    public void Play(byte[] playData) {
        short[] encodeData = EncodeData(playData);

        this.playQueue.increase(encodeData);
    }

    public void PlayMuteStream(int length) {
        short[] encodeData = EncodeMuteData(length);

        this.playQueue.increase(encodeData);
    }

    public void Stop() {
        bExit = true;
        // run() sees bExit only after its next dequeue returns.
        this.interrupt();
    }

    public void Reset() {
        if (playQueue != null) {
            playQueue.clear();
        }
    }

    protected short[] EncodeData(byte[] sendData) {
        int encodeLength = encode.LengthOfEncodeData(sendData);
        // Data comes first, then 10240 mute samples; for example, 500 encoded samples give a
        // 10740-sample buffer.
        short[] encodeData = new short[encodeLength + 10240];
        int iPos = 0;
        
        iPos = encode.EncodeData(encodeData, iPos, sendData, sendData.length);
        iPos = encode.EncodeMuteStream(encodeData, iPos, 10240);

        return encodeData;
    }

    protected short[] EncodeMuteData(int length) {
        short[] encodeData = new short[length];

        encode.EncodeMuteStream(encodeData, 0, length);
        return encodeData;
    }

    @Override
    public synchronized void start() {
        super.start();

        // Cleared after super.start(), so the new thread may already be running; run() reads the
        // flag only after its first dequeue.
        bExit = false;
    }

    @Override
    public void run() {
        synchronized (this) {
            super.run();
            try {
                init();
                while (true) {
                    // Blocks until a buffer is queued.
                    short[] playData = playQueue.decrease();
                    if (bExit) {
                        break;
                    }

                    if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        try {
                            audioTrack.play();
                        }
                        catch (IllegalStateException ex) {
                            ;
                        }
                    }
                    audioTrack.setStereoVolume(m_leftVolumn, m_rightVolumn);
                    if (playData != null && playData.length > 0) {
                        audioTrack.write(playData, 0, playData.length);
                    }

                    // The track is stopped after every buffer, and the next pass calls play()
                    // again before writing.
                    audioTrack.stop();
                }
            }
            catch (Exception ex) {
                // Any exception ends the loop, and the finally block releases the track.
                Log.e("PlayThread", "PlayThread-Exception...");
            }
            finally {
                Log.e("PlayThread", "finally执行...");
                release();
            }
        }
    }
}
