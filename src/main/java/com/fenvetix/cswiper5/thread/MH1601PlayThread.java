/*
 * Stereo player that keeps a power waveform on one channel while data plays on the other. init()
 * opens a stereo AudioTrack at minimum volume and prebuilds the idle buffer powerEncodeData.
 * Play() encodes bytes after a mute lead-in, interleaves them with power samples, and queues the
 * result. run() holds this monitor and parks in wait() while bSuspend is set, and ResumePlay()
 * clears the flag and notifies. While running, it writes queued frames, or the idle buffer when
 * the queue is empty, so output never stops between frames.
 */
package com.fenvetix.cswiper5.thread;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.fenvetix.cswiper5.setting.CSetting;

/**
 * 
 * 带电
 * 
 *
 */
public class MH1601PlayThread extends PlayThread {
	
	protected final int BIT_LEN = 10;
	/**
	 * Mute samples placed before each encoded frame: 25*600 = 15000.
	 */
	protected final int MUTE_DATA_LEN = 25*600;
	/**
	 * Per-channel length of the idle buffer: 256*40 = 10240 samples.
	 */
	protected final int MUTE_POWER_LEN = 256*40;
	/**
	 * One 18-sample period of the power waveform, which EncodePower repeats.
	 */
	private short[] powerArray = new short[] { 20000,32767,32767,32767,32767,32767,32767,32767,   20000,-20000, -32767,-32767,-32767,-32767,-32767,-32767,-32767,-20000};
	protected short[] powerEncodeData = null;
	
	protected Object lockObject = new Object();
	/**
	 * Starts true, so run() parks right after init() until the first ResumePlay.
	 */
	protected boolean bSuspend = true;
	
	public MH1601PlayThread(CSetting setting) {
		super(setting);
	}

	@Override
	protected void init() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		playBufSize = AudioTrack.getMinBufferSize(m_sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m_sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, m_playBufRate * playBufSize, AudioTrack.MODE_STREAM);

		try {
			audioTrack.play();
		}
		catch (IllegalStateException ex) {
			;
		}
		audioTrack.setStereoVolume(m_minVolumn, m_minVolumn);

		// The idle buffer is mute on the data channel plus power on the other. Subclasses
		// overriding CreateStereoData change its layout through this call.
		powerEncodeData = EncodeMuteData(MUTE_POWER_LEN);
		powerEncodeData = CreateStereoData(powerEncodeData);
	}

	// 左声道为数据，右声道为上电信号
	protected short[] CreateStereoData(short[] monoData) {
		short[] stereoData = new short[monoData.length*2];
		
		short[] powerData = this.EncodePower(monoData.length);
		
		// Interleaved with the left channel at even indices and the right at odd ones, so the
		// result is twice the input length.
		for (int i = 0;i < monoData.length;i++) {
			stereoData[2*i] = monoData[i];
			stereoData[2*i+1] = powerData[i];
		}
		return stereoData;
	}
	
	protected void release() {
		super.release();
		
	}
	
	@Override
	public void SuspendPlay() {
		synchronized (lockObject) {
			if (!bSuspend) {
				bSuspend = true;
				synchronized(this) {
					
				}
			}
		}
	}
	
	@Override
	public void ResumePlay() {
		synchronized (lockObject) {
			if (bSuspend) {
				synchronized(this) {
					// run() gives up this monitor only while it sits in wait(), so this blocks
					// until the loop has parked and then wakes it. The flag is cleared only here:
					// cleared before, a loop still in init() or a write would never park.
					bSuspend = false;
					this.notify();
				}
			}
		}
	}
	
	protected short[] EncodePower(int length) {
		short[] powerData = new short[length];

		// Example: length 40 gives count 2 and remain 4, so two full periods are followed by the
		// first 4 samples of a third.
		int count = length / powerArray.length;
		int remain = length % powerArray.length;
		
		int iPos = 0;
		for (int i = 0;i < count;i++) {
			System.arraycopy(powerArray, 0, powerData, iPos, powerArray.length);
			iPos += powerArray.length;
		}
		if (remain > 0) {
			System.arraycopy(powerArray, 0, powerData, iPos, remain);
		}
		return powerData;
	}
	
	@Override
	protected short[] EncodeData(byte[] sendData) {
			// 静音段在前，数据在后
			int encodeLength = encode.LengthOfEncodeData(sendData);
			// The frame is 15000 mute samples followed by the encoded data, and EncodeData writes
			// starting at the position the mute step returns.
			short[] encodeData = new short[MUTE_DATA_LEN+encodeLength];
			int iPos = 0;

			iPos = encode.EncodeMuteStream(encodeData, iPos, MUTE_DATA_LEN);
			iPos = encode.EncodeData(encodeData, iPos, sendData, sendData.length);
			return encodeData;
	}
	
	public void Play(byte[] playData) {
		short[] encodeData = EncodeData(playData);
		short[] stereoData = CreateStereoData(encodeData);
			
		this.playQueue.increase(stereoData);
		Log.w("MH1601PlayThread", "Play add queue");
	}
	
	@Override
	public void PlayMuteStream(int length) {
		
	}
	
	@Override
	protected short[] EncodeMuteData(int length) {
		return super.EncodeMuteData(length);
	}
	
	@Override
	public void SetSoftVolumn(float leftVolumn, float rightVolumn) {
		super.SetSoftVolumn(leftVolumn, rightVolumn);
	}
	
	@Override
	public void SetSoftPower() {
		this.SetSoftVolumn(m_maxVolumn, m_maxVolumn);
	}

	@Override
	public void run() {
		synchronized (this) {
			try {
				init();
				while (true) {
					
					if (bSuspend) {
						if (audioTrack != null) {
							audioTrack.stop();
						}
						try {
							// wait() releases this monitor, which is what lets ResumePlay enter
							// and notify.
							this.wait();
						} catch (InterruptedException ex) {
							;
						}
						if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
							try {
								audioTrack.play();
							} catch (IllegalStateException ex) {
								;
							}
						}
						// Reapplies the volume stored by SetSoftVolumn, since init() left the
						// track at minimum volume.
						audioTrack.setStereoVolume(m_leftVolumn, m_rightVolumn);
					}
					if (bExit) {
						break;
					}
					
					short[] playData = null;
					if (playQueue.getCurrentCount() > 0) {
						// The count is checked first, and decrease waits only 1 ms, so an empty
						// queue never stalls the idle signal.
						playData = playQueue.decrease(1L);
					}
					else {
						playData = null;
					}

					if (playData == null) {
						// 无数据时持续播放上电信号
						playData = powerEncodeData;
					}
					else {
						audioTrack.flush();
					}
					if (playData == null || playData.length <= 0) {
						continue;
					}
					
				// In stream mode write blocks until the track accepts the data, which paces this
				// loop.
				audioTrack.write(playData, 0, playData.length);
				}
			} catch (Exception ex) {
				;
			} finally {
				release();
			}
		}
	}
	
}
