/*
 * Turns recorded PCM blocks into decoded byte frames. start() launches this thread and its
 * RecordThread. run() takes each short[] block from the recorder and passes it to Decode through
 * the shared Voice. When a frame is complete, run() copies it into decodeQueue for callers of
 * GetDataFromDecodeQueue. After a complete frame or an error, the decoder is reinitialised and the
 * Voice cleared, so the next frame starts fresh. Suspend and resume only forward to the recorder,
 * and Stop ends both threads.
 */
package com.fenvetix.cswiper5.thread;

import android.util.Log;

import com.fenvetix.cswiper5.decode.Decode;
import com.fenvetix.cswiper5.decode.Voice;
import com.fenvetix.cswiper5.setting.CSetting;
import com.fenvetix.cswiper5.util.LogFile;
import com.fenvetix.cswiper5.util.StringUtil;
import com.fenvetix.cswiper5.util.SyncQueue;

public class DecodeThread  extends Thread {
	
	private RecordThread recordThread = null;
	private CSetting setting;
	private boolean bExit = false;
	/**
	 * run() fills this queue and GetDataFromDecodeQueue callers drain it; each entry is one whole
	 * decoded frame.
	 */
	private SyncQueue<byte[]> decodeQueue = new SyncQueue<byte[]>();
	private Decode decode;
	private Voice voice = new Voice();
	private Decode.DecodeState decodeState; // 解码状态
	public DecodeThread(CSetting setting) {
		this.setting = setting;
		decode = setting.getDecode();
	}
	
	public byte[] GetDataFromDecodeQueue() {
		return decodeQueue.decrease();
	}
	
	public byte[] GetDataFromDecodeQueue(Long waitForMilliSecond) {
		return decodeQueue.decrease(waitForMilliSecond);
	}
	
	public void Reset() {
		if (decodeQueue != null) {
			decodeQueue.clear();
		}
		if (voice != null) {
			voice.clear();
		}
		if (recordThread != null) {
			recordThread.reset();
		}
		if(decode!=null){
			decode.InitDecoder(setting);
		}
	}
	
	public void SuspendDecode() {
		if (recordThread != null) {
			recordThread.SuspendRecord();
		}
	}
	
	public void ResumeDecode() {
		if (recordThread != null) {
			recordThread.ResumeRecord();
		}
	}
	
	public void Stop() {
		if (recordThread != null) {
			recordThread.Stop();
		}
		bExit = true;
		this.interrupt();
	}
	
	private void init() {
		if(decode!=null){
			decode.InitDecoder(setting);
		}
	}
	
	private void release() {
		if (recordThread != null) {
			recordThread.Stop();
		}
		if (decodeQueue != null) {
			decodeQueue.clear();
		}
		if (voice != null) {
			voice.clear();
		}
	}
	
	@Override
	public synchronized void start() {
		super.start();
		
		bExit = false;
		
		if (recordThread == null) {
			recordThread = new RecordThread(setting);
		}
		
		// The recorder is created once and reused; RecordThread.start leaves it suspended, so no
		// audio arrives until ResumeDecode.
		recordThread.start();
	}
	
	@Override
	public void run() {
		synchronized (this) {
			super.run();
			
			try {
				init();
				
				while (!bExit) {
					short[] voice_data = recordThread.GetDataFromRecordQueue();
					
					// If the record queue hands back null, the loop ends and the finally block
					// stops the recorder.
					if (voice_data == null) {
						break;
					}
					
					LogFile.writeLog("recordQueue.pcm", StringUtil.shortArrayToByteArray(voice_data));
					
					voice.setVoice_data(voice_data);
					voice.setVoice_size(voice_data.length);
					// The point is reset so Decode reads the new block from its first sample.
					voice.setVoice_point(0);
					decodeState = decode.DecodeDataStream(voice);
					
					switch (decodeState) {
					case DECODE_COMPLETE:
						byte[] result_data = voice.getResult_data();
						int result_size = voice.getResult_size();
						
						// Only result_size bytes are copied, so the queued frame does not share
						// the Voice's array. For example, result_size 40 yields a 40-byte array.
						byte[] resultByteData = new byte[result_size];
						
						System.arraycopy(result_data, 0, resultByteData, 0, resultByteData.length);
						
						decodeQueue.increase(resultByteData);
						
						// Decoder state is reset only after the frame is queued, so the next block
						// starts a new frame.
						decode.InitDecoder(setting);
						
						voice.clear();
						
						// Only the size is logged: the bytes carry the card's data.
						Log.d("Decode", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0263\ufffd\ufffd\ufffd\ufffd\ubce4\ufffd\ufffd :" + result_size);
						break;
					case DECODE_ERROR:
						decode.InitDecoder(setting);
						
						voice.clear();
						break;
					// Other states mean the frame is still incomplete; decoder state is kept so
					// the next block continues it.
					default:
						break;
					}
				}
			} catch (Exception ex) {
				;
			} finally {
				// Runs on any exit, including an exception swallowed above, so the recorder is
				// always stopped.
				release();
			}
		}
		
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
