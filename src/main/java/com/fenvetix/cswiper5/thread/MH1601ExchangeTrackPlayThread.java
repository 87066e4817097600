/*
 * A MH1601PlayThread whose stereo layout is swapped: power samples go on the left channel (even
 * indices) and encoded data on the right. Everything else is inherited, including init's idle
 * buffer, which picks up this layout through the override.
 */
package com.fenvetix.cswiper5.thread;

import com.fenvetix.cswiper5.setting.CSetting;

public class MH1601ExchangeTrackPlayThread extends MH1601PlayThread {
	
	public MH1601ExchangeTrackPlayThread(CSetting setting) {
		super(setting);
	}

	@Override
	protected short[] CreateStereoData(short[] monoData) {
		short[] stereoData = new short[monoData.length*2];
		
		short[] powerData = this.EncodePower(monoData.length);
		
		for (int i = 0;i < monoData.length;i++) {
			stereoData[2*i] = powerData[i];
			stereoData[2*i+1] = monoData[i];
		}
		return stereoData;
	}
}
