/*
 * Decodes bits from pulses instead of band crossings: a sample at or above vThrshMax arms a pulse,
 * and a later drop of more than 15000 below the last armed sample marks a falling edge. The first
 * edge only synchronizes, and each later edge classifies the cycle count since the previous one as
 * BIT1 (at most iRefCycleMax) or BIT0, inside the valid sample range. The pulse and edge flags
 * persist across ACDemCarrier calls, and ACInitDecoder clears them after the inherited setup.
 */
package com.fenvetix.cswiper5.decode;

import com.fenvetix.cswiper5.setting.CSetting;

public class MH1601IOMotoDecode extends MH1601IODecode {
	// 脉冲
	protected boolean bPulse;
	// 第一次下降沿
	protected boolean bFirstFailingEdge;

	// 最后采样点
	protected int vLastSample;

	// 最小无效周期数
	protected int uInvalidCycleCountMin;

	public MH1601IOMotoDecode() {
		bPulse = false;
		bFirstFailingEdge = true;
		vLastSample = 0;
		uInvalidCycleCountMin = 0;
	}

	/**
	 * 初始化解码
	 * 
	 * @param setting
	 */
	@Override
	public void ACInitDecoder(CSetting setting) {
		super.ACInitDecoder(setting);
		// A pulse cannot be armed until the cycle count reaches the setting's minimum valid sample
		// count.
		uInvalidCycleCountMin = setting.getUValidSampleCountMin();
		bPulse = false;
		bFirstFailingEdge = true;
		vLastSample = 0;
	}

	/**
	 * 检测有效数据
	 * 
	 * @param voice
	 */
	@Override
	public int ACDemCarrier(Voice voice) {
		byte[] lpucSaveBuf = voice.getBit_data(); // 位数组
		short[] audioBuf = voice.getVoice_data(); // 数据数组

		int vPoint = voice.getVoice_point(); // 当前位置,通过检测载波时修改
		int iRet = RDEM_CARRIER;// 状态：开始，默认检测到载波
		int decodeLen = voice.getBit_point(); // 当前记录位置

		for (; (vPoint < voice.getVoice_size()) && (iRet == RDEM_CARRIER); vPoint++) {
			short vSample = audioBuf[vPoint]; // 采样点赋值
			// The difference is computed in int. Example: armed at 20000, a sample of 4000 drops
			// 16000 and counts as an edge, while 6000 drops only 14000 and does not.
			if (bPulse && (vLastSample - vSample) > 15000) //检测到脉冲后的下降沿
			{
				if (!bFirstFailingEdge) //有下降沿，开始解码
				{
					if (decodeLen >= voice.getBit_data().length) {
						iRet = RDEM_CARRY_BUF_OVER;
						break;
					}

					if (iCycleCount > uValidSampleCountMin
							&& iCycleCount < uValidSampleCountMax) {
						if (iCycleCount <= iRefCycleMax) {
							lpucSaveBuf[decodeLen++] = BIT1; // 差值
						} else {
							lpucSaveBuf[decodeLen++] = BIT0; // 差值
						}
					} else {
						// A cycle outside the valid range ends the stream. With enough bits the
						// result is RDEM_CARRY_OVER; otherwise the bits are dropped and RDEM_IDLE
						// stops the loop.
						if (decodeLen >= iMinValidCycleCount) //obey min valid record count
						{
							// 解码完成
							iRet = RDEM_CARRY_OVER;
							break;
						} else {
							iRet = RDEM_IDLE;
							decodeLen = 0;
						}
					}
				} else {
					bFirstFailingEdge = false;
				}
				bPulse = false;
				ACResetCycleCtrl();
			}

			// 满足最小阈值 && 大于最大阈值
			if (iCycleCount >= uInvalidCycleCountMin && vSample >= vThrshMax) {
				bPulse = true;
				// vLastSample follows the latest high sample, so the drop is measured from the
				// last high sample before the fall.
				vLastSample = vSample;
			}

			iCycleCount++;

			// Going more than uInvalidCycleCountMax samples without an edge also ends the stream,
			// with the same enough-bits test.
			if (iCycleCount > uInvalidCycleCountMax) // 无效信号
			{
				if (decodeLen >= iMinValidCycleCount) {
					iRet = RDEM_CARRY_OVER;
					break;
				} else {
					iRet = RDEM_IDLE;
					decodeLen = 0;
				}
			}
		}

		voice.setBit_point(decodeLen);
		voice.setBit_size(decodeLen);
		voice.setVoice_point(vPoint); //设置音频位置
		return iRet;
	}

}
