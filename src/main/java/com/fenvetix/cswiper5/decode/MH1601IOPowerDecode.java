/*
 * Decodes bits from threshold-band crossings but drops every leading BIT1 until the first BIT0
 * arrives. From then on bCheckValidData stays latched and every classified bit is stored. Each
 * crossing classifies the cycle count as BIT1 (up to iRefCycleMax) or BIT0 when it lies inside the
 * valid range; a count outside that range ends the stream. The latch survives between ACDemCarrier
 * calls and is cleared by ACInitDecoder, or whenever too few bits force RDEM_IDLE.
 */
package com.fenvetix.cswiper5.decode;

import com.fenvetix.cswiper5.setting.CSetting;

public class MH1601IOPowerDecode extends MH1601IODecode {
	// 验证格式
	protected  boolean bCheckValidData ;
	
	public MH1601IOPowerDecode() {
		bCheckValidData = false;
	}

	@Override
	public void ACInitDecoder(CSetting setting) {
		super.ACInitDecoder(setting);
		bCheckValidData = false;
	}

	@Override
	public int ACDemCarrier(Voice voice) {
		byte[] lpucSaveBuf = voice.getBit_data(); //位数组
		short[] audioBuf = voice.getVoice_data(); //数据数组
		
		int vPoint = voice.getVoice_point(); //当前位置,通过检测载波时修改
		int iRet = RDEM_CARRIER;// 状态：开始，默认检测到载波
		boolean isConvert = false; //是否穿越点
		int decodeLen = voice.getBit_point(); // 当前记录位置
		
		for (; (vPoint < voice.getVoice_size()) && (iRet == RDEM_CARRIER); vPoint++) {
			byte iRecBitVal = BIT1; //当前位值
			short vSample = audioBuf[vPoint]; //采样点赋值
			boolean isVoltageWave = false; //是否电压波动
			// Samples inside the band count as silence, and enough of them in a row end the
			// stream.
			if ((vSample >= vThrshMin) && (vSample <= vThrshMax)) {
				isVoltageWave = true;
			}
			
			iCycleCount++;
			
			if (isVoltageWave) //电压波动
			{
				iInvalidCount++; //错误计数
				if (iInvalidCount >= uInvalidCycleCountMax) //大于等于最大错误周期数
				{
					if (decodeLen >= iMinValidCycleCount) 
					{
						//解码完成
						iRet = RDEM_CARRY_OVER;
						break;
					} else {
						//无效信号
						iRet = RDEM_IDLE;
						decodeLen = 0;
						bCheckValidData = false;
					}
				}
			} else {
				iInvalidCount = 0; //错误计数为零
				// A crossing needs the sample to leave the band on the side opposite the last one,
				// so wiggles on one side are not counted.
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
						iRecBitVal = BIT1;
					} else {
						iRecBitVal = BIT0;
						// Example: periods classified as 1,1,0,1,0 store only 0,1,0.
						bCheckValidData = true;
					}
					
					if (bCheckValidData) 
					{
						lpucSaveBuf[decodeLen++] = iRecBitVal; //差值		
					}
				} else {
					if (decodeLen >= iMinValidCycleCount) //大于最小有效周期数
					{
						iRet = RDEM_CARRY_OVER;
						break;
					} else {
						iRet = RDEM_IDLE;
						decodeLen = 0;
						// Clearing the latch makes the next attempt skip its leading ones again.
						bCheckValidData = false;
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
