/*
 * Variant that leaves the left channel silent and sends everything on the right. Data frames begin
 * with MUTE_DATA_LEN power samples instead of mute, and the idle buffer is pure power. init()
 * builds powerDataForEncodeData, so it must run on the player thread before any EncodeData call.
 */
package com.fenvetix.cswiper5.thread;

import com.fenvetix.cswiper5.setting.CSetting;

public class MH1601PlayThreadUp extends MH1601PlayThread{
	protected short[] powerDataForEncodeData =null;
	public MH1601PlayThreadUp(CSetting setting) {
		super(setting);
	}
	@Override
	protected void init() {
		super.init();
		powerEncodeData = super.EncodePower(MUTE_POWER_LEN);
		powerEncodeData = this.CreateStereoData(powerEncodeData);
		
		powerDataForEncodeData = super.EncodePower(MUTE_DATA_LEN);
	}
	@Override
	protected short[] CreateStereoData(short[] monoData) {
		short[] stereoData = new short[monoData.length*2];
		for (int i = 0;i < monoData.length;i++) {
			stereoData[2*i] = 0;
			stereoData[2*i+1] = monoData[i];
		}
		return stereoData;
	}
	
	@Override
	protected short[] EncodeData(byte[] sendData) {
		// 上电信号在前，数据在后
		int encodeLength = encode.LengthOfEncodeData(sendData);
		short[] encodeData = new short[encodeLength + MUTE_DATA_LEN];
		
		int iPos = 0;
		
		// The precomputed 15000-sample power prefix is copied in, and the encoded data follows it
		// at iPos.
		System.arraycopy(powerDataForEncodeData, 0, encodeData, 0, MUTE_DATA_LEN);
		iPos += MUTE_DATA_LEN;
		
		iPos = encode.EncodeData(encodeData, iPos, sendData, sendData.length);
		
		return encodeData;
	}
}
