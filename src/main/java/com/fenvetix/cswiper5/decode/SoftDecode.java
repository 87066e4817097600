/*
 * Decodes a bit stream from audio samples with a resumable state machine driven by
 * DecodeDataStream. ACDemCheckCarrier waits for a sample outside the band around vThrshVal, and
 * ACDemUpdateSampleParam measures crest-to-crest periods to learn the centre, band and period
 * boundary. ACDemCarrier then turns each later crossing into BIT0 or BIT1, and ACDecodeBytes packs
 * the bits into bytes. Counters, thresholds and iState are fields shared across these steps and
 * across calls, while Voice holds the read and write positions, so a call can stop at the end of
 * the buffer and resume on the next. InitDecoder must run first.
 */
package com.fenvetix.cswiper5.decode;

import com.fenvetix.cswiper5.setting.CSetting;

/**
 * @ClassName: SoftDecode
 * @Description: 原始软解码
 */

public class SoftDecode extends Decode {

	/* 周期平均抛弃次数 */
	protected final int COUNT_CREST_DISCARD = 50;
	/* 周期平均计算次数 */
	protected final int COUNT_CREST_CALCAVG = 50;
	/* 每个字节的BIT数 */
	protected final int COUNT_BIT_PER_BYTE = 8;
	/* 没有信号 */
	protected final int RDEM_IDLE = 0x00;
	/* 检测到载波 */
	protected final int RDEM_CARRIER = 0x01;
	/* 开始采样 */
	protected final int RDEM_DATACOLLECT = 0x02;
	/* 采集数据太多 */
	protected final int RDEM_CARRY_OVER = 0x03;
	/* 缓冲区溢出 */
	protected final int RDEM_CARRY_BUF_OVER = 0x04;
	/* 数据校验错误 */
	protected final int RDEM_PARITY_ERR = 0x05;
	/* 已经解码完毕 */
	protected final int RDEM_READY = 0x06;

	/**
	 * The current step of DecodeDataStream; values below RDEM_CARRY_OVER keep its loop running.
	 */
	protected int iState = RDEM_IDLE;

	protected final byte BIT0 = 0x00;
	protected final byte BIT1 = 0x01;
	/**
	 * Holds +1 when the last out-of-band sample was above the band and -1 when below; a crossing
	 * is a sample beyond the other side.
	 */
	protected int iAxisFlag; // 轴标志

	/* 静音阈值 */
	protected final int VAL_MUTE = 0x0000;

	protected int vThrshVal; // 当前峰值
	protected int uThrshOffset; // 峰值偏移
	protected int vThrshMin; // 最小阈值
	protected int vThrshMax; // 最大阈值
	protected int iMinValidCycleCount; // 最小有效周期数
	protected int iInvalidCount; // 无效信号计数 

	/**
	 * Sets how many in-band samples in a row end a stream; once thresholds are learned it becomes
	 * twice the measured period.
	 */
	protected int iRefCycleMax; // 0,1对应的最大周期数
	protected int uValidSampleCountMin; // 最小有效采样数
	protected int uValidSampleCountMax; // 最大有效采样数

	protected int iCycleM; // 阈值因子
	protected int iCycleD; // 阈值因子
	protected int iBit0CycleRatio; // BIT0的占空比
	protected int iBit1CycleRatio; // BIT1的占空比
	protected int iLargeCycleSampleCount; // 大周期采样数
	protected int iSmallCycleSampleCount; // 小周期采样数
	/**
	 * Crest-to-crest periods longer than this decode as BIT0, and the others as BIT1.
	 */
	protected int iCycleSampleBoundCount; // 大小周期的边界采样数

	/**
	 * 初始化阈值控制变量
	 * 
	 */
	protected void ACResetThrshCtrl(short uThrshOffVal) {
		// The centre starts at zero, so the first band is symmetric: an offset of 500 gives
		// -500..500.
		vThrshVal = 0; // 阈值
		uThrshOffset = uThrshOffVal; // offset
	}

	/**
	 * 重置无效信号周期控制
	 * 
	 */
	protected void ACResetCycleCtrl() {
		// Only the silence counter is reset here; the callers adjust the period counters
		// themselves.
		iInvalidCount = 0; // 重置
	}

	/**
	 * 重新计算更新控制变量
	 * 
	 */
	protected void ACResetUpdateCtrl() {
		sCrestValue = 0; //当前峰值
		iCrestRangeSampleCount = 0; //周期内的采样点
		iAmountSampleCount = 0; //累积采样周期
		iAmountCrestCount = 0; //初始峰值
		bFirstConvert = true; //是否为初次穿越
		lAmountSampleValue = 0; //累积采样点
		lCrestSampleValue = 0; //初始峰值点
	}

	/**
	 * @Title: ACInitDecoder
	 * @Description: 初始化解码器
	 */
	public void ACInitDecoder(CSetting setting) {

		ACResetThrshCtrl((short) setting.getUThrshOffVal());

		vThrshMin = vThrshVal - uThrshOffset;

		vThrshMax = vThrshVal + uThrshOffset;

		this.iMinValidCycleCount = setting.getUValidBitStreamMin(); // valid
																	// data
																	// record
																	// len

		this.iCycleM = setting.getURefCycleM(); //阈值因子
		this.iCycleD = setting.getURefCycleD();

		this.iBit0CycleRatio = setting.getUBit0CycleRatio(); //BIT0的占空比
		this.iBit1CycleRatio = setting.getUBit1CycleRatio(); //BIT1的占空比

		this.iRefCycleMax = setting.getUInvalidCycleCountMax();  //最大无效周期数
		
		this.uValidSampleCountMin = setting.getUValidSampleCountMin(); //最小有效采样数
		this.uValidSampleCountMax = setting.getUValidSampleCountMax(); //最大有效采样数

		iState = RDEM_IDLE;
	}

	/**
	 * 检测载波并计算阈值
	 * 
	 * @return
	 */
	public int ACDemCheckCarrier(Voice voice) {
		int iRet = RDEM_IDLE;
		short[] audioBuf = voice.getVoice_data();

		int i = voice.getVoice_point(); //音频位置
		for (; i < voice.getVoice_size() && iRet == RDEM_IDLE; i++) { //阈值里
			short vSample = audioBuf[i]; 
			// The first sample outside the band starts a carrier, and its side sets iAxisFlag so
			// the next crossing must be to the other side.
			if ((vSample < vThrshMin) || (vSample > vThrshMax)) {
				if (vSample > vThrshMax) //大于最大阈值
				{
					iAxisFlag = 1;
				} else {
					iAxisFlag = -1;
				}

				// 初始化所有与阈值更新相关的变量
				ACResetCycleCtrl();
				ACResetUpdateCtrl();

				lSampleValue = 0; //采样点值
				sSampleCount = 0; //采样点总条数

				voice.setBit_point(0); //当前记录位置
				voice.setBit_size(0);
				iRet = RDEM_CARRIER; //检测到阈值外
				// The break skips the loop increment, so the voice point stays on this sample and
				// ACDemUpdateSampleParam reads it again.
				break;
			}
		}
		voice.setVoice_point(i); //更新音频位置
		return iRet;
	}

	/* 当前周期间的采样点数 */
	protected short sSampleCount = 0;

	/* 当前周期内的最大峰值 ，为正负值 */
	protected short sCrestValue = 0;

	/* 当峰值变化时，记录峰值下的采样点数 */
	protected int iCrestRangeSampleCount = 0;

	/* 用于阈值计算过程的累计采样点数 */
	protected int iAmountSampleCount = 0;

	/* 用于阈值计算过程的累计峰值次数（包括被抛弃的次数） */
	protected int iAmountCrestCount = 0;

	/* 标记是否为开始阈值运算的第一次0轴穿越 */
	protected boolean bFirstConvert = true;

	/* 用于计算周期平均时保存累计采样点的值 */
	protected long lAmountSampleValue = 0;

	/* 用于计算周期平均时保存峰值周期内所有采样点的值 */
	protected long lCrestSampleValue = 0;

	/* 计算磁道的采样点的平均值 */
	protected long lSampleValue = 0;

	protected long lSampleCountAmount = 0;

	/**
	 * @Title: ACDemUpdateSampleParam
	 * @Description: 解码的过程中的更新阈值
	 */
	public int ACDemUpdateSampleParam(Voice voice) {

		short[] audioBuf = voice.getVoice_data();

		int i = voice.getVoice_point(); //音频位置
		// Returns RDEM_CARRIER while measuring or out of data, RDEM_DATACOLLECT once enough
		// periods are averaged, and RDEM_IDLE on silence or on a period outside the valid range.
		int iRet = RDEM_CARRIER; //特征参数计算次数不够或完成,acdemchechcarrier执行后，默认为完成
		boolean isConvert = false; //默认不穿越0轴
		for (; i < voice.getVoice_size() && RDEM_CARRIER == iRet; i++) {
			
			short vSample = audioBuf[i]; //轨道采样点
			boolean isVoltageWave = false;
			if ((vSample >= vThrshMin) && (vSample <= vThrshMax)) { //是否为在阈值内
				isVoltageWave = true;
			}
			sSampleCount++; //采样点加1
			lSampleValue += vSample; //采样点累计值

			if (isVoltageWave) //阈值内记录条数加1
			{
				iInvalidCount++;
				if (iInvalidCount >= iRefCycleMax) {
					iRet = RDEM_IDLE;
				}
			} else //超出阈值范围
			{
				iInvalidCount = 0;
				if (iAxisFlag > 0) //峰值线上
				{
					if (vSample < vThrshMin) //小于阈值,穿越0轴
					{
						isConvert = true;
						iAxisFlag = -1;
					} else {
						// Tracks the extreme sample on this side, how many samples since the
						// previous crest it lies, and the value sum up to it.
						if (sCrestValue < vSample) //记录大峰值
						{
							iCrestRangeSampleCount = sSampleCount; //记录次峰值内采样点条数
							lCrestSampleValue = lSampleValue; //记录峰值内的采样点的值
							sCrestValue = vSample; //记录峰值
						}
					}
				} else //峰值线下
				{
					if (vSample > vThrshMax) //大于阈值，穿越0轴
					{
						isConvert = true;
						iAxisFlag = 1;
					} else {
						if (sCrestValue > vSample) //峰值是否是负值
						{
							iCrestRangeSampleCount = sSampleCount;
							lCrestSampleValue = lSampleValue;
							sCrestValue = vSample;
						}
					}
				}
			}

			if (isConvert) //穿越0轴
			{
				// The first crossing has no full period before it, so it is only noted.
				if (bFirstConvert) //第一次0轴穿越
					bFirstConvert = false;
				else {
					if ((iCrestRangeSampleCount >= uValidSampleCountMin) 
							&& (iCrestRangeSampleCount <= uValidSampleCountMax)) //大于最小峰值允许采样点，小于最大峰值允许采样点
					{
						iAmountCrestCount++; //峰值数

						// The first 50 accepted periods are counted but not summed; periods 51 to
						// 100 feed the averages.
						if (iAmountCrestCount > COUNT_CREST_DISCARD) //大于峰值周期平均抛弃次数
						{
							// 抛弃减值前的峰值
							iAmountSampleCount += iCrestRangeSampleCount; //峰值下的采样点数 
							lAmountSampleValue += lCrestSampleValue; //峰值下采样点值

							// 计算阈值变量，取一定数量的峰值，计算
							if (iAmountCrestCount >= (COUNT_CREST_DISCARD + COUNT_CREST_CALCAVG)) 
							{
								// Example: 50 periods totalling 1000 samples give 20. With ratios
								// 1 and 2 the small period is 10 and iRefCycleMax becomes 40. With
								// iCycleM 1 and iCycleD 2 the boundary is 20*0.5*1.5 = 15.
								iLargeCycleSampleCount = iAmountSampleCount
										/ (iAmountCrestCount - COUNT_CREST_DISCARD); //平均周期
								iSmallCycleSampleCount = iLargeCycleSampleCount
										* iBit1CycleRatio / iBit0CycleRatio;
								// The centre is the mean of every sample summed over those
								// periods, so the band is recentred on the signal's mean.
								vThrshVal = (int) (lAmountSampleValue / iAmountSampleCount); //峰值
								vThrshMin = vThrshVal - uThrshOffset;
								vThrshMax = vThrshVal + uThrshOffset;
								iRefCycleMax = iLargeCycleSampleCount * 2;
								iCycleSampleBoundCount = (int) (iLargeCycleSampleCount
										* ((float) iBit1CycleRatio / iBit0CycleRatio)
										* (1 + (float) iCycleM / iCycleD)); //平均采样点数

								ACResetCycleCtrl();
								iRet = RDEM_DATACOLLECT; //允许接受解码
							}
						}
					} else //不允许采样点跨度错误
					{
						iRet = RDEM_IDLE;
					}
				}

				// 重置采样点，续存当前峰值
				sSampleCount -= iCrestRangeSampleCount;
				lSampleValue -= lCrestSampleValue;

				lSampleCountAmount += 1;
				iCrestRangeSampleCount = sSampleCount; //当前峰值
			}
			isConvert = false;
		}
		voice.setVoice_point(i); //更新采样位置

		return iRet;
	}

	/**
	 * @Title: ACDemCarrier
	 * @Description: 解码比特流
	 */
	public int ACDemCarrier(Voice voice) {
		byte[] lpucSaveBuf = voice.getBit_data(); //保存解码音频
		short[] audioBuf = voice.getVoice_data();

		int i = voice.getVoice_point();
		// Returns RDEM_CARRY_OVER for a long enough stream followed by silence, RDEM_IDLE for a
		// short one, and RDEM_CARRY_BUF_OVER when the bit buffer fills.
		int iRet = RDEM_DATACOLLECT;
		int decodeLen = voice.getBit_point();
		
		boolean isConvert = false; //不穿越0轴
		for (; i < voice.getVoice_size() && RDEM_DATACOLLECT == iRet; i++) {
			short vSample = audioBuf[i];
			boolean isVoltageWave = false;
			if ((vSample >= vThrshMin) && (vSample <= vThrshMax)) {  //阈值以内
				isVoltageWave = true;
			}
			sSampleCount++; //采样点加1

			if (isVoltageWave) //阈值以内，无效信号计数加1
			{
				iInvalidCount++;
				if (iInvalidCount >= iRefCycleMax) { //无效信号计数大于最大的周期数
					
					// Needs strictly more bits than the minimum; a short run is dropped and the
					// next pass restarts the carrier search.
					if (decodeLen > iMinValidCycleCount) { //记录大于最小位组数
						iRet = RDEM_CARRY_OVER;
						break;
					} else {//无效信号
						iRet = RDEM_IDLE;
						decodeLen = 0;
					}
				}

			} else //阈值以外
			{
				iInvalidCount = 0;
				if (iAxisFlag > 0) { //峰值线上
					if (vSample < vThrshMin) //穿越0轴，且小于最小阈值，更改穿越0轴
					{
						isConvert = true;
						iAxisFlag = -1;
					} else if (sCrestValue < vSample) //记录最大峰值 
					{
						iCrestRangeSampleCount = sSampleCount;
						sCrestValue = vSample;
					}
				} else { //峰值线下
					if (vSample > vThrshMax) { //大于最大阈值，穿越0轴，解调时设置为1
						isConvert = true;
						iAxisFlag = 1;
					} else if (sCrestValue > vSample) { //记录最大峰值
						iCrestRangeSampleCount = sSampleCount;
						sCrestValue = vSample;
					}
				}

			}

			if (isConvert) {
				// Example with a boundary of 15: a crest 20 samples after the previous one gives
				// BIT0, and one 10 samples after gives BIT1.
				if (iCycleSampleBoundCount < iCrestRangeSampleCount) {
					lpucSaveBuf[decodeLen++] = BIT0; //大于峰值采样点数
				} else {
					lpucSaveBuf[decodeLen++] = BIT1; //小于等于峰值采样点数
				}

				// Checked after the store, so the buffer is filled completely before stopping.
				if (decodeLen >= voice.getBit_data().length) {
					iRet = RDEM_CARRY_BUF_OVER;
					break;
				}

				ACResetCycleCtrl();

				sSampleCount -= iCrestRangeSampleCount;
				iCrestRangeSampleCount = sSampleCount;

			}
			isConvert = false;
		}

		voice.setBit_point(decodeLen); //当前记录位置
		voice.setBit_size(decodeLen);
		voice.setVoice_point(i); //设置音频位置

		return iRet;
	}

	/**
	 * @Title: ACDecodeBytes
	 * @Description: 解码
	 */
	public int ACDecodeBytes(Voice voice) {
		byte bByte = 0; //初始化解码字节
		int iBitLoop = COUNT_BIT_PER_BYTE; //八位循环
		int iByteLoop = 0; //字节循环
		int iRet = RDEM_READY; //解调状态
		int iLoop = 0;
		byte[] lpucBitFlow = voice.getBit_data();
		byte[] lpucBytes = voice.getResult_data();

		// 解码前跳过开头的0位
		while (iLoop < voice.getBit_point()) {
			if (lpucBitFlow[iLoop] == BIT1) // start bit found
			{
				break;
			}
			iLoop++; //指向起始位1
		}

		while (iLoop < voice.getBit_point()) //解码
		{
			if (lpucBitFlow[iLoop] == BIT1) {
				iBitLoop--;
				bByte |= (1 << iBitLoop);
				// A one advances four entries and a zero two. Bits fill each byte from the high
				// end, so a one followed by seven zeros gives 0x80.
				iLoop += 4; //跳过四位
			} else
				//=bit0
			{
				iBitLoop--;
				iLoop += 2; //跳过0的位
			}
			// decode one byte end
			if (iBitLoop <= 0) //解码完成
			{
				lpucBytes[iByteLoop++] = bByte; //结果放入结果数组
				iBitLoop = COUNT_BIT_PER_BYTE;
				bByte = 0x00;
				// Stops when the result buffer is full; a partial last byte is never stored.
				if (iByteLoop >= lpucBytes.length) //大于字节长度，退出
					break;
			}
			if (iLoop >= voice.getBit_point())
				break;

		}

		voice.setResult_size(iByteLoop); //设置结果长度

		// If no whole byte was decoded, the caller gets RDEM_PARITY_ERR.
		if (iByteLoop <= 0) { //解码错误
			iRet = RDEM_PARITY_ERR;
		}

		return iRet;
	}

	public byte decodeByte(byte[] bitPerByte) {
		byte res = 0;
		for (int i = 0; i < COUNT_BIT_PER_BYTE; i++) {
			// Bit i is set when entries 2i and 2i+1 differ, low bit first, so {0,1,0,0,...} gives
			// 1.
			if (bitPerByte[i * 2] != bitPerByte[i * 2 + 1])
				res |= (1 << i);
		}
		return res;
	}

	public byte decodeEndByte(byte[] buf) {
		byte resbyte = 0;
		// Entry 0 is skipped and entries 1 to 8 become bits 0 to 7, so a one at entry 1 adds 1 and
		// at entry 8 sets the high bit.
		for (int i = 1; i < 9; i++) {
			if (buf[i] == BIT1)
				resbyte += (1 << (i - 1));
		}
		return resbyte;
	}

	/* 对数据解调 */
	public int decodeData(Voice voice) {
		int iRet = RDEM_CARRY_OVER;

		if (voice.getVoice_data() == null) {
			return iRet;
		}

		iRet = RDEM_CARRIER;

		// 提取有效比特流并解调
		iRet = ACDemCarrier(voice);

		// 解码
		if (iRet >= RDEM_CARRY_OVER) {
			iRet = ACDecodeBytes(voice);
		}

		return iRet;
	}

	@Override
	public DecodeState DecodeDataStream(Voice voice) {

		// Each pass runs one step until the audio runs out or a step returns RDEM_CARRY_OVER or
		// higher; the state carries over to the next call with more audio.
		while (voice.getVoice_point() < voice.getVoice_size()
				&& RDEM_CARRY_OVER > iState) {
			switch (iState) {
			case RDEM_IDLE:
				lSampleCountAmount = 0;
				m_decodeState = DecodeState.DECODE_IDLE;
				iState = ACDemCheckCarrier(voice);
				break;
			case RDEM_CARRIER:
				m_decodeState = DecodeState.DECODE_DETECT;
				iState = ACDemUpdateSampleParam(voice);
				break;
			case RDEM_DATACOLLECT:
				m_decodeState = DecodeState.DECODE_DECODING;
				iState = ACDemCarrier(voice);
				break;
			default:
				break;
			}
		}

		// Both a finished stream and a full bit buffer lead to byte decoding.
		if (iState >= RDEM_CARRY_OVER) //解调成功
		{
			iState = ACDecodeBytes(voice);

			if (iState == RDEM_READY)
				m_decodeState = DecodeState.DECODE_COMPLETE;
			else
				m_decodeState = DecodeState.DECODE_ERROR;
		}

		return m_decodeState;
	}

	@Override
	public void InitDecoder(CSetting setting) {
		m_decodeState = DecodeState.DECODE_IDLE;
		this.ACInitDecoder(setting);
	}

	@Override
	public byte[] GetDecodeResult() {

		return null;
	}

}
