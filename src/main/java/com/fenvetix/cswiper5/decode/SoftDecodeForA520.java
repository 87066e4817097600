/*
 * Replaces the period test of the inherited bit stage with two fixed bounds. A crest-to-crest
 * period above 30 samples is BIT0, one below 16 is BIT1, and one from 16 to 30 is taken as the
 * opposite of the previous bit. Silence handling, the buffer limit and crest-to-crest counting
 * match the inherited ACDemCarrier. The learned iCycleSampleBoundCount is not used.
 */
package com.fenvetix.cswiper5.decode;

/**
* @ClassName: SoftDecodeForA520 
* @Description: A520的解码方案
 */
public class SoftDecodeForA520 extends SoftDecode {

	/**
	 * The last bit stored. It starts at 0, equal to BIT0, so a first ambiguous period decodes as
	 * BIT1, and it persists across calls.
	 */
	protected int iPreBit;
	protected int iCycleSampleBoundCountMaxForBit1;
	protected int iCycleSampleBoundCountMinForBit0;

	public SoftDecodeForA520() {
	}

	/**
	 * @Title: ACDemCarrier
	 * @Description: 解码比特流
	 */
	@Override
	public int ACDemCarrier(Voice voice) {
		byte[] lpucSaveBuf = voice.getBit_data();
		short[] audioBuf = voice.getVoice_data();

		int i = voice.getVoice_point();
		int iRet = RDEM_DATACOLLECT;
		int decodeLen = voice.getBit_point();
		// The bounds are reassigned on every call, so changing these fields between calls has no
		// lasting effect.
		iCycleSampleBoundCountMaxForBit1 = 16;
		iCycleSampleBoundCountMinForBit0 = 30;

		boolean isConvert = false;
		for (; i < voice.getVoice_size() && RDEM_DATACOLLECT == iRet; i++) {
			short vSample = audioBuf[i];
			boolean isVoltageWave = false;
			if ((vSample >= vThrshMin) && (vSample <= vThrshMax)) {
				isVoltageWave = true;
			}
			sSampleCount++;

			if (isVoltageWave) {
				iInvalidCount++;
				if (iInvalidCount >= iRefCycleMax) {
					if (decodeLen > iMinValidCycleCount) {
						iRet = RDEM_CARRY_OVER;
						break;
					} else {
						iRet = RDEM_IDLE;
						decodeLen = 0;
					}
				}

			} else // 阈值以外
			{
				iInvalidCount = 0;
				if (iAxisFlag > 0) {
					if (vSample < vThrshMin) {
						isConvert = true;
						iAxisFlag = -1;
					} else if (sCrestValue < vSample) {
						iCrestRangeSampleCount = sSampleCount;
						sCrestValue = vSample;
					}
				} else {
					if (vSample > vThrshMax) {
						isConvert = true;
						iAxisFlag = 1;
					} else if (sCrestValue > vSample) {
						iCrestRangeSampleCount = sSampleCount;
						sCrestValue = vSample;
					}
				}

			}

			if (isConvert) {
				byte curBit = 0;
				if (iCycleSampleBoundCountMinForBit0 < iCrestRangeSampleCount) // 0的最小值
				{
					curBit = BIT0; //大于小峰值采样点数
				} else if (iCycleSampleBoundCountMaxForBit1 > iCrestRangeSampleCount) // 1的最大值
				{
					curBit = BIT1; //小于大峰值采样点数
				} else {
					// Example: with a previous BIT0, a period of 20 samples gives BIT1, and a
					// following period of 25 then gives BIT0.
					if (iPreBit == BIT0) {
						curBit = BIT1;
					} else {
						curBit = BIT0;
					}
				}

				lpucSaveBuf[decodeLen++] = curBit;

				iPreBit = curBit;

				if (decodeLen >= voice.getBit_data().length) {
					iRet = RDEM_CARRY_BUF_OVER;
					break;
				}

				ACResetCycleCtrl();

				// Keeps the samples after the crest for the next period, as in the inherited
				// stage.
				sSampleCount -= iCrestRangeSampleCount;
				iCrestRangeSampleCount = sSampleCount;

			}
			isConvert = false;
		}

		voice.setBit_point(decodeLen);
		voice.setBit_size(decodeLen);
		voice.setVoice_point(i); //设置音频位置

		return iRet;
	}

}
