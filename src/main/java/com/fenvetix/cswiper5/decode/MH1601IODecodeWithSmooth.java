package com.fenvetix.cswiper5.decode;

/**
* @ClassName: MH1601IODecodeWithSmooth 
* @Description:  Decode with Smooth
 */
public class MH1601IODecodeWithSmooth extends MH1601IODecode {

	protected short preSample =0;
	
	public MH1601IODecodeWithSmooth() {
		super();
	}
	
	/**
	 * 检测载波前重置平滑用的上一个采样点
	 */
	@Override
	public int ACDemCheckCarrier(Voice voice) {
		// Clears the smoothing history so the tail of an earlier signal does not bias the first
		// samples of the next one.
		preSample =0;
		return super.ACDemCheckCarrier(voice);
	}

	/**
	 * Returns RDEM_CARRIER while bits keep arriving, RDEM_CARRY_OVER when the signal ends after
	 * enough bits, RDEM_IDLE when it ends too early (bits dropped), and RDEM_CARRY_BUF_OVER when
	 * the bit buffer is full.
	 */
	@Override
	public int ACDemCarrier(Voice voice) {
		byte[] lpucSaveBuf = voice.getBit_data(); //位数组
		short[] audioBuf = voice.getVoice_data(); //数据数组
		
		int vPoint = voice.getVoice_point(); //当前位置,通过检测载波时修改
		int iRet = RDEM_CARRIER;// 状态：开始，默认检测到载波
		boolean isConvert = false; //是否穿越点
		int decodeLen = voice.getBit_point(); // 当前记录位置
		
		for (; (vPoint < voice.getVoice_size()) && (iRet == RDEM_CARRIER); vPoint++) {
			short orgSample = audioBuf[vPoint];
			// This is a running average: the previous smoothed value is averaged in, not the
			// previous raw sample. With preSample 0, raw samples 1000 and 1000 give 500 and then
			// 750. The sum is done in int, so it cannot overflow a short.
			short vSample = (short) ((orgSample + preSample) / 2);
			preSample = vSample;
			boolean isVoltageWave = false; //是否电压波动
			if ((vSample >= vThrshMin) && (vSample <= vThrshMax)) {
				isVoltageWave = true;
			}
			
			iCycleCount++;
			
			if (isVoltageWave) //电压波动
			{
				iInvalidCount++; //错误计数
				if (iInvalidCount >= uInvalidCycleCountMax) //大于等于最大错误周期数
				{
					if (decodeLen >= iMinValidCycleCount) //记录大于最小有效周期数
					{
						//解码完成
						iRet = RDEM_CARRY_OVER;
						break;
					} else {
						//无效信号
						iRet = RDEM_IDLE;
						decodeLen = 0;
					}
				}
			} else {
				iInvalidCount = 0; //错误计数为零
				if (iAxisFlag > 0) {
					if (vSample < vThrshMin) //点小于最小阈值
					{
						isConvert = true; //穿越阈值
						iAxisFlag = -1; //设置下一个点在峰值下方
					}
				} else {
					if (vSample > vThrshMax) {
						isConvert = true;
						iAxisFlag = 1; //设置下一个点在峰值上方
					}
				}
			}

			if (isConvert)//穿越阈值
			{
				if (decodeLen >= voice.getBit_data().length) //大于最大记录数
				{
					iRet = RDEM_CARRY_BUF_OVER;
					break;
				}
				
				if(iCycleCount > uValidSampleCountMin
						&& iCycleCount < uValidSampleCountMax) //大于最小有效周期数,小于最大有效周期数
				{
					if (iCycleCount <= iRefCycleMax) //小于等于最大高周期数
					{
						lpucSaveBuf[decodeLen++] = BIT1; //差值
					} else {
						lpucSaveBuf[decodeLen++] = BIT0; //差值
					}
				} else {
					if (decodeLen >= iMinValidCycleCount) //大于最小有效周期数
					{
						iRet = RDEM_CARRY_OVER;
						break;
					} else {
						iRet = RDEM_IDLE;
						decodeLen = 0;
					}
				}
				ACResetCycleCtrl();
			}
			isConvert = false;
		}

		voice.setBit_point(decodeLen); //当前记录位置
		voice.setBit_size(decodeLen);
		voice.setVoice_point(vPoint); //设置音频位置
		return iRet;
	}
}
