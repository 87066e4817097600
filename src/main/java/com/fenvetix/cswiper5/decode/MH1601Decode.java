/*
 * Turns recorded audio samples into bytes in three stages driven by DecodeDataStream.
 * ACDemCheckCarrier waits for a sample outside a dead band around zero. ACDemCarrier counts the
 * samples between sign changes and stores a short half-cycle as BIT1 and a long one as BIT0 in the
 * Voice bit buffer. ACDecodeBytes matches that bit stream against SemiByteStr rows to rebuild
 * nibbles and pack them into bytes. Progress is kept in the Voice pointers and in iState, so audio
 * can arrive over several calls, and ACInitDecoder must run first to set the thresholds, limits
 * and start state.
 */
package com.fenvetix.cswiper5.decode;

import com.fenvetix.cswiper5.setting.CSetting;
import com.fenvetix.cswiper5.util.StringUtil;

public class MH1601Decode extends Decode {
    private float SAMPLE_RATE_DEVICE = 4800;
    /**
     * Numeric order matters: DecodeDataStream keeps demodulating while iState is below
     * RDEM_CARRY_OVER and decodes bytes once it reaches that value or any higher one.
     */
    protected final int RDEM_IDLE = 0;
    protected final int RDEM_CARRIER = 1;
    protected final int RDEM_CARRY_OVER = 2;
    protected final int RDEM_CARRY_BUF_OVER = 3;
    protected final int RDEM_PARITY_ERR = 4;
    protected final int RDEM_READY = 5;
    protected int iState = RDEM_IDLE;

    protected final byte BIT0 = 0;
    protected final byte BIT1 = 1;

    /**
     * Sign of the current half-cycle, 1 or -1, or 0 before any carrier; a sample beyond the
     * opposite side of the dead band marks a crossing.
     */
    protected int iAxisFlag = 0;
    protected final int VAL_MUTE = 0;
    protected int iThrshCount;
    protected int vThrshVal;
    protected int uThrshOffset;

    protected int vThrshMin;
    protected int vThrshMax;
    /**
     * Fewest bits a carrier must yield when silence ends it; with fewer, the bits are discarded
     * and the search restarts.
     */
    protected int iMinValidCycleCount;
    protected int uInvalidCycleCountMax;

    /**
     * Half-cycle limit in samples: a crossing within iRefCycleMax samples is stored as BIT1, and a
     * longer one as BIT0.
     */
    protected int iRefCycleMax;
    protected int iRefCycleMin;

    /**
     * 半字节对应的位流，每位以 '0'/'1' 表示
     */
    protected final byte[][] SemiByteStr =
            {
                    {0x31, 0x30, 0x30, 0x30, 0x30},
                    {0x30, 0x30, 0x30, 0x30, 0x31},
                    {0x30, 0x30, 0x30, 0x31, 0x30},

                    {0x31, 0x30, 0x30, 0x31, 0x31, 0x31, 0x31},
                    {0x30, 0x30, 0x31, 0x30, 0x30},
                    {0x31, 0x30, 0x31, 0x31, 0x30, 0x31, 0x31},

                    {0x31, 0x30, 0x31, 0x31, 0x31, 0x31, 0x30},
                    {0x30, 0x30, 0x31, 0x31, 0x31, 0x31, 0x31},
                    {0x30, 0x31, 0x30, 0x30, 0x30},
                    {0x31, 0x31, 0x31, 0x30, 0x30, 0x31, 0x31},

                    {0x31, 0x31, 0x31, 0x30, 0x31, 0x31, 0x30},
                    {0x30, 0x31, 0x30, 0x31, 0x31, 0x31, 0x31},
                    {0x31, 0x31, 0x31, 0x31, 0x31, 0x30, 0x30},
                    {0x30, 0x31, 0x31, 0x31, 0x30, 0x31, 0x31},

                    {0x30, 0x31, 0x31, 0x31, 0x31, 0x31, 0x30},
                    {0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31}
            };
    /**
     * Samples since the last accepted crossing, dead-band samples included; ACResetCycleCtrl
     * clears it along with iInvalidCount.
     */
    protected int iCycleCount;
	protected int iInvalidCount;

	/**
	 * 重置阈值控制
	 */
    protected void ACResetThrshCtrl(short uThrshOffVal) {
        iThrshCount = 0;
        vThrshVal = 0;
        uThrshOffset = uThrshOffVal;
    }

    protected void ACResetCycleCtrl() {
        iCycleCount = 0;
        iInvalidCount = 0;
    }

    public void ACInitDecoder(CSetting set) {
        iAxisFlag = 0;
        ACResetThrshCtrl((short) set.getUThrshOffVal());
        // The limits are computed after ACResetThrshCtrl zeroes vThrshVal, so the dead band is
        // symmetric: an offset of 100 gives -100 to 100.
        vThrshMin = vThrshVal - uThrshOffset;
        vThrshMax = vThrshVal + uThrshOffset;
        SAMPLE_RATE_DEVICE = set.getDeviceFrequency();
        iMinValidCycleCount = set.getUValidBitStreamMin();
        uInvalidCycleCountMax = set.getUInvalidCycleCountMax();

        // After ACDecodeBytes has produced a result, only this method returns iState to RDEM_IDLE.
        iState = RDEM_IDLE;

        // 每个设备周期对应的录音采样数
        float sl = set.getRecordSampleRate() / SAMPLE_RATE_DEVICE;

        // The tolerance is iCycleM/iCycleD of one device cycle: with a record rate of 44100, a
        // device frequency of 4800, M=1 and D=4, sl is 9.1875, so iRefCycleMax is (int)11.48 = 11
        // and iRefCycleMin is (int)6.89 = 6.
        int iCycleM = set.getURefCycleM();
        int iCycleD = set.getURefCycleD();
        iRefCycleMax = (int) (sl + ((sl * iCycleM) / iCycleD));
        iRefCycleMin = (int) (sl - ((sl * iCycleM) / iCycleD));
    }


    /**
     * Skips dead-band samples. The first sample outside the band sets iAxisFlag, clears the cycle
     * counters and bit pointers, and returns RDEM_CARRIER with the read position left on that
     * sample, so ACDemCarrier counts it as the first sample of the half-cycle. If the audio runs
     * out first, the result is RDEM_IDLE.
     */
    public int ACDemCheckCarrier(Voice voice) {

        int iRet = RDEM_IDLE;
        short vSample;
        short[] audioBuf = voice.getVoice_data();
        int i = voice.getVoice_point();
        while (i < voice.getVoice_size() && (iRet == RDEM_IDLE)) {
            vSample = audioBuf[i];
            if (vSample >= vThrshMin && vSample <= vThrshMax) {
                i++;
                continue;
            }
            if (vSample > vThrshMax) {
                iAxisFlag = 1;
            } else {
                iAxisFlag = -1;
            }
            ACResetCycleCtrl();
            voice.setBit_point(0);
            voice.setBit_size(0);
            iRet = RDEM_CARRIER;
            break;
        }
        voice.setVoice_point(i);
        return iRet;
    }


    /**
     * ACDem 载波
     */
    public int ACDemCarrier(Voice voice) {
        // Resumes from the saved read and bit positions, and iCycleCount is a field, so a
        // half-cycle may span two calls.
        short vSample;
        byte[] lpucSaveBuf = voice.getBit_data();
        short[] audioBuf = voice.getVoice_data();
        int i = voice.getVoice_point();
        int iRet = RDEM_CARRIER;
        int decodeLen = voice.getBit_point();
        boolean isConvert = false;
        boolean isInvalidSample = false;

        while (i < voice.getVoice_size() && (RDEM_CARRIER == iRet)) {
            vSample = audioBuf[i];
            isInvalidSample = ((vSample >= vThrshMin) && (vSample <= vThrshMax));

            iCycleCount++;

            if (isInvalidSample) {
                //Mute
                iInvalidCount++;

                // uInvalidCycleCountMax silent samples in a row end the carrier. With enough bits
                // they go on to byte decoding; with fewer they are dropped, and the loop exits
                // after this sample because iRet is no longer RDEM_CARRIER.
                if (iInvalidCount >= uInvalidCycleCountMax) {
                    if (decodeLen >= iMinValidCycleCount) {
                        iRet = RDEM_CARRY_OVER;
                        break;
                    } else {
                        iRet = RDEM_IDLE;
                        decodeLen = 0;
                    }
                }
            } else {
                iInvalidCount = 0;
            }

            if (!isInvalidSample) {
                if (iAxisFlag > 0) {
                    if (vSample < vThrshMin) {
                        isConvert = true;
                        iAxisFlag = -1;
                    }
                } else {
                    if (vSample > vThrshMax) {
                        isConvert = true;
                        iAxisFlag = 1;
                    }
                }
            }

            if (isConvert) {
                // A full bit buffer ends with RDEM_CARRY_BUF_OVER, which DecodeDataStream still
                // passes to ACDecodeBytes with the bits collected so far.
                if (decodeLen >= voice.getBit_data().length) {
                    iRet = RDEM_CARRY_BUF_OVER;
                    break;
                } else {
                    // iCycleCount includes the crossing sample: with iRefCycleMax 11, a crossing
                    // on the 9th sample gives BIT1 and one on the 20th gives BIT0.
                    if (iCycleCount <= iRefCycleMax) {
                        lpucSaveBuf[decodeLen++] = BIT1;
                    } else {
                        lpucSaveBuf[decodeLen++] = BIT0;
                    }
                    ACResetCycleCtrl();
                }
            }
            isConvert = false;
            i++;
        }
        voice.setBit_point(decodeLen);
        voice.setBit_size(decodeLen);
        voice.setVoice_point(i);
        return iRet;
    }

    /**
     * 解码
     */
    public int ACDecodeBytes(Voice voice) {
        // Skips a lead-in, finds SemiByteStr row 0 and steps over its repeats, then decodes row by
        // row; each match consumes its row length plus one unchecked bit and yields a nibble.
        // Returns RDEM_PARITY_ERR if a window matches no row or no byte results, otherwise
        // RDEM_READY.
        byte[] pGuidBitStream;
        int iGuidBitLen;
        int iGuidDataLen;
        byte[] lpucBytes, lpucBitFlow, uczBitPerByte = new byte[10];
        int iLoop = 0, iByteLoop = 0, iBitLoop = 0, iNewByteLoop = 0, iByte = 0;
        byte bNewByte = 0;
        int iRet = RDEM_READY;

        lpucBitFlow = voice.getBit_data();
        lpucBytes = voice.getResult_data();

        //find start bit
        pGuidBitStream = SemiByteStr[0];
        iGuidBitLen = pGuidBitStream.length;
        iGuidDataLen = iGuidBitLen + 1;

        iLoop += iGuidBitLen * 10;

        //seek idle
        while ((iLoop + iGuidBitLen) <= voice.getBit_point()) {
            if (StringUtil.isEqualsByte(lpucBitFlow, iLoop, pGuidBitStream, iGuidBitLen)) {
                break;
            }
            iLoop++;
        }

        // Each repeat of row 0 is followed by one unchecked bit, hence the step of its length plus
        // one.
        while ((iLoop + iGuidBitLen) <= voice.getBit_point()) {
            if (!StringUtil.isEqualsByte(lpucBitFlow, iLoop, pGuidBitStream, iGuidBitLen)) {
                break;
            }
            iLoop += iGuidDataLen;
        }

        iBitLoop = 0;
        while (iLoop < voice.getBit_point()) {
            uczBitPerByte[iBitLoop] = lpucBitFlow[iLoop + iBitLoop];
            iBitLoop++;
            if (iBitLoop >= uczBitPerByte.length || ((iLoop + iBitLoop) >= voice.getBit_point())) {
                iByte = 0xFF;
                // Rows are tried in table order, and the first one that fits in the collected bits
                // and matches their start wins, so row order affects results. Near the end of the
                // stream, only rows no longer than the bits collected can match.
                for (int i = 0; i <= 15; i++) {
                    pGuidBitStream = SemiByteStr[i];
                    iGuidBitLen = pGuidBitStream.length;
                    iGuidDataLen = iGuidBitLen + 1;
                    if (!(iBitLoop < iGuidBitLen)) {
                        if (StringUtil.isEqualsByte(uczBitPerByte, 0, pGuidBitStream, iGuidBitLen)) {
                            iByte = i;
                            break;
                        }
                    }
                }
                if (iByte == 0xFF) {
                    iRet = RDEM_PARITY_ERR;
                    break;
                }
                iBitLoop = 0;
                iByteLoop++;
                // iGuidDataLen still holds the matched row's length plus one.
                iLoop += iGuidDataLen;
                // Odd nibbles form the low half and even ones the high half, so nibbles 3 then 10
                // give 0xA3; a final unpaired nibble is never stored.
                if (iByteLoop % 2 == 1) {
                    bNewByte = (byte) iByte;
                } else {
                    if (iNewByteLoop >= lpucBytes.length) {
                        break;
                    }
                    bNewByte |= (byte) (iByte << 4);
                    lpucBytes[iNewByteLoop++] = bNewByte;
                }
            }
        }
        voice.setResult_size(iNewByteLoop);
        if (iNewByteLoop <= 0) {
            iRet = RDEM_PARITY_ERR;
        }
        return iRet;


    }


    @Override
    public void InitDecoder(CSetting set) {
        m_decodeState = DecodeState.DECODE_IDLE;
        ACInitDecoder(set);
    }

    /**
     * Returns DECODE_IDLE or DECODE_DECODING while more audio is needed. Once iState reaches
     * RDEM_CARRY_OVER or above, a full bit buffer included, the bits are decoded and the result is
     * DECODE_COMPLETE or DECODE_ERROR. iState then stays at RDEM_READY or RDEM_PARITY_ERR, so
     * later calls redo ACDecodeBytes on the same bits until InitDecoder runs again.
     */
    @Override
    public DecodeState DecodeDataStream(Voice voice) {

        while ((voice.getVoice_point() < voice.getVoice_size()) && (RDEM_CARRY_OVER > iState)) {
            switch (iState) {
                case RDEM_IDLE: {

                    m_decodeState = DecodeState.DECODE_IDLE;
                    iState = ACDemCheckCarrier(voice);
                }
                break;
                case RDEM_CARRIER: {
                    m_decodeState = DecodeState.DECODE_DECODING;
                    iState = ACDemCarrier(voice);
                }
                break;
            }
        }
        if (iState >= RDEM_CARRY_OVER) {
            iState = ACDecodeBytes(voice);
            if (iState == RDEM_READY) {
                m_decodeState = DecodeState.DECODE_COMPLETE;
            } else {
                m_decodeState = DecodeState.DECODE_ERROR;
            }
        }
        return m_decodeState;
    }

    @Override
    public byte[] GetDecodeResult() {
        return null;
    }


}
