/*
 * Captures mono 16-bit microphone audio into a queue of short[] blocks for a consumer such as
 * DecodeThread. run() holds this monitor for its whole life, parks in wait() while bSuspend is
 * set, and otherwise reads readSize samples per block and queues them. ResumeRecord builds and
 * starts the AudioRecord, retrying for up to blockTimeout ms, before waking the loop.
 * SuspendRecord only stops recording, and Stop releases the recorder. A failed read rebuilds the
 * recorder once, or parks the loop if that fails; on exit the recorder is released and the queue
 * cleared.
 */
package com.fenvetix.cswiper5.thread;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.fenvetix.cswiper5.setting.CSetting;
import com.fenvetix.cswiper5.util.SyncQueue;

import java.util.Date;

public class RecordThread extends Thread {

    private int m_sampleRate = 44100;

    /**
     * Multiplier on the minimum buffer size: 4 × 3584 bytes gives a 14336-byte recorder buffer.
     */
    private int m_recordBufRate = 4;

    private int recordBufSize = 0;

    private AudioRecord audioRecord = null;

    /**
     * Samples per queued block; it is set from recordBufSize each time the recorder is built.
     */
    private int readSize = 0;

    private SyncQueue<short[]> recordQueue = new SyncQueue<short[]>();

    private boolean bExit = false;

    /**
     * Starts suspended, and no recorder exists yet. init() only sets priority, so the first
     * ResumeRecord creates it. Volatile, because ResumeRecord reads it outside the monitor.
     */
    private volatile boolean bSuspend = true;

    /**
     * Milliseconds ResumeRecord keeps retrying to start recording.
     */
    private long blockTimeout = 3000;

    public RecordThread(CSetting setting) {
        m_sampleRate = setting.getRecordSampleRate();

        m_recordBufRate = setting.getRecordBufRate();
    }

    public void SuspendRecord() {
        bSuspend = true;

        // The recorder is stopped but kept, and startForAudioRecord restarts this same instance on
        // the next resume.
        stopAudioRecord();
    }

    /**
     * run() frees this monitor only inside wait(), so notify reaches it. While recording it never
     * frees it, so a resume then returns at once. If starting fails, no notify is sent and the
     * loop stays parked with bSuspend true, for the next resume to try again.
     */
    public void ResumeRecord() {
        // Already running, so there is nothing to do.
        if (!bSuspend) {
            return;
        }
        synchronized (this) {
            if (blockForStartAudioRecord(blockTimeout)) {
                bSuspend = false;
                this.notify();
                try {
                    // This sleep still holds the monitor, so the woken loop cannot read until
                    // about 100 ms later.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ;
                }
            }
        }
    }

    public void Stop() {
        bSuspend = true;
        bExit = true;
        // The recorder is released from the caller's thread; the interrupt breaks run() out of
        // wait().
        releaseAudioRecord();
        this.interrupt();
    }

    public short[] GetDataFromRecordQueue() {
        return recordQueue.decrease();
    }

    public void reset() {
        if (recordQueue != null) {
            recordQueue.clear();
        }
    }

    @Override
    public synchronized void start() {
        super.start();

        bExit = false;

        // A started thread always begins suspended.
        bSuspend = true;
    }

    @Override
    public void run() {
        synchronized (this) {
            super.run();
            try {
                init();

                while (true) {
                    if (bSuspend) {
                        // Queued blocks are dropped on each park, so audio from before a suspend
                        // is never delivered after resume.
                        reset();
                        try {
                            this.wait();
                        } catch (InterruptedException ex) {
                            // The interrupt from Stop exits here; any other interrupt falls
                            // through to the checks below.
                            if (bExit) {
                                break;
                            }
                        }
                    }
                    if (bExit) {
                        break;
                    }

                    int sizeShouldRead  = this.readSize;
                    // A new array is made for each block because the queue keeps a reference to
                    // it.
                    short[] readBuf = new short[sizeShouldRead];
                    int sizeRealRead    = 0;
                    int sizeMoveRead    = 0;
                    do {
                        // Reads continue at sizeMoveRead until the block is full. With readSize
                        // 2048 and a first read of 1500, the next call asks for 548 more at offset
                        // 1500.
                        sizeRealRead    = audioRecord.read(readBuf, sizeMoveRead, sizeShouldRead);
                        if (sizeRealRead == AudioRecord.ERROR_INVALID_OPERATION  || sizeRealRead == AudioRecord.ERROR_BAD_VALUE || sizeRealRead == 0) {
                            break;
                        }
                        sizeShouldRead  -= sizeRealRead;
                        sizeMoveRead    += sizeRealRead;
                    } while (sizeShouldRead > 0);
                    // A block is queued only when the final read returned samples; one that ends
                    // on an error or zero is dropped whole.
                    if (sizeRealRead > 0) {
                        recordQueue.increase(readBuf);
                    }
                    else {
                        // 读取失败时重建录音
                        if (!bSuspend && !bExit) {
                            this.releaseAudioRecord();
                            if (!tryForStartAudioRecord()) {
                                // Park rather than read from no recorder; the next resume
                                // rebuilds it.
                                bSuspend = true;
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                release();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private void initForAudioRecord() {
        try {
            this.recordBufSize = AudioRecord.getMinBufferSize(m_sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            this.readSize = this.recordBufSize;
            // On failure audioRecord keeps its prior value, which is null after
            // releaseAudioRecord, and startForAudioRecord then reports false.
            this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, m_sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.m_recordBufRate * this.recordBufSize);
        }
        catch (Exception ex) {
            Log.e("RecordThread", "RecordThread : initForAudioRecord exception...");
            ex.printStackTrace();
        }
    }

    private boolean startForAudioRecord() {
        try {
            if (this.audioRecord == null) {
                return false;
            }
            // A recorder that is already recording counts as started.
            if (this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                return true;
            }
            try {
                this.audioRecord.startRecording();
                // The state is checked because startRecording can return without recording having
                // begun.
                if (this.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    return false;
                }
            }
            catch (IllegalStateException e) {
                return false;
            }

        } catch (Exception ex) {
            Log.e("RecordThread", "RecordThread : startForAudioRecord exception...");
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * One rebuild attempt with no waiting, used by the read loop.
     */
    private boolean tryForStartAudioRecord() {
        if (!startForAudioRecord()) {
            this.releaseAudioRecord();
            this.initForAudioRecord();
            return this.startForAudioRecord();
        } else {
            return true;
        }
    }

    /**
     * Retries release, init and start with no pause until one succeeds, timeout ms pass, or bExit
     * is set; with 3000, it keeps trying for about 3 s.
     */
    private boolean blockForStartAudioRecord(long timeout) {
        if (!startForAudioRecord()) {
            this.releaseAudioRecord();
            Date beginDate = new Date();
            Date curDate = null;
            do {
                this.releaseAudioRecord();
                this.initForAudioRecord();
                if (startForAudioRecord()) {
                    return true;
                }
                curDate = new Date();
                if (curDate.getTime() - beginDate.getTime() >= timeout) {
                    return false;
                }
            } while (!bExit);
            return false;
        }
        return true;
    }

    private void stopAudioRecord() {
        try {
            if (this.audioRecord != null) {
                // stop() is called only if the recorder is not already stopped.
                if (this.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                    try {
                        this.audioRecord.stop();
                    }
                    catch (IllegalStateException e) {
                        ;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("RecordThread", "RecordThread : stopAudioRecord exception...");
            ex.printStackTrace();
        }

    }

    private void releaseAudioRecord() {
        try {
            if (this.audioRecord != null) {
                this.stopAudioRecord();
                // Nulling after release lets every later call see that no recorder exists.
                this.audioRecord.release();
                this.audioRecord = null;
            }
        } catch (Exception ex) {
            Log.e("RecordThread", "RecordThread : releaseAudioRecord exception...");
            ex.printStackTrace();
        }
    }

    private void init() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    private void release() {

        // Runs from run()'s finally block, so the recorder is freed even after an exception.
        releaseAudioRecord();

        if (recordQueue != null) {
            recordQueue.clear();
        }
    }
}
