/*
 * Variant that sends the same samples on both channels. Its idle buffer is the power waveform
 * duplicated on left and right, and data frames carry no mute lead-in.
 */
package com.fenvetix.cswiper5.thread;

import com.fenvetix.cswiper5.setting.CSetting;

/**
 * 
 * 双声道
 * 
 */
public class MH1601SameChannelPlayThread extends MH1601PlayThread{
	/**
	 * This field hides the parent's 15000; code in this class sees 0, but the inherited parent
	 * methods still read 15000.
	 */
	protected final int MUTE_DATA_LEN = 0;
	
	public MH1601SameChannelPlayThread(CSetting setting) {
		super(setting);
	}
	
	@Override
	protected void init() {
		super.init();
		powerEncodeData = super.EncodePower(MUTE_POWER_LEN);
		powerEncodeData = this.CreateStereoData(powerEncodeData);
	}
	
	@Override
	protected short[] EncodeData(byte[] sendData) {
		int encodeLength = encode.LengthOfEncodeData(sendData);
		// With MUTE_DATA_LEN at 0, the array holds only the encoded data.
		short[] encodeData = new short[encodeLength + MUTE_DATA_LEN];
		
		int iPos = 0;
		
		iPos = encode.EncodeMuteStream(encodeData, iPos, MUTE_DATA_LEN);
		iPos = encode.EncodeData(encodeData, iPos, sendData, sendData.length);
		return encodeData;
	}
	@Override
	protected short[] CreateStereoData(short[] monoData) {
		short[] stereoData = new short[monoData.length * 2];
		for (int i = 0; i < monoData.length; i++) {
			stereoData[i * 2] = monoData[i];
			stereoData[i * 2 + 1] = monoData[i];
		}
		return stereoData;
	}
}
