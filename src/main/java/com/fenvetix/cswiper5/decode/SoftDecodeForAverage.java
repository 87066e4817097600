/*
 * Turns mono audio samples into a flow of BIT0/BIT1 entries by measuring each half-cycle of the
 * signal, counted from one peak to the next, against iCycleSampleBoundCount. ACDemCarrier scans
 * from voice_point and waits for the start pattern: a short half-cycle followed by a long one. It
 * then writes four BIT1 entries, and after that two entries for every pair of half-cycles. The
 * pair state lives in fields, so later calls on new audio continue the same bit flow until
 * ACResetUpdateCtrl clears it, and the entry count is left in voice as bit_point and bit_size.
 */
package com.fenvetix.cswiper5.decode;

/**
 * <pre>
 *     desc   : 相当于解调，使用“曼彻斯特码”编码方式解码
 * </pre>
 */
public class SoftDecodeForAverage extends SoftDecode {
    /**
     * Set to 1 once a half-cycle no longer than the bound is seen while waiting for the start
     * pattern; a long half-cycle after that starts decoding.
     */
    protected int iPreBit = 0;
    /**
     * True after the start pattern; from then on half-cycles are summed in pairs.
     */
    protected boolean bBeginBit = false;
    /**
     * Number of half-cycles already added to the current pair, 0 or 1 between conversions.
     */
    protected int saveFlag = 0;
    /**
     * Sum of the lengths, in samples, of the half-cycles in the current pair.
     */
    protected int iTwoCrestRangeSampleCount = 0;
    /**
     * Twice iCycleSampleBoundCount, copied once when the start pattern is found, so a later change
     * to the bound does not alter the running flow.
     */
    protected int iTwoCycleSampleBoundCount = 0;

    /**
     * 解调初始化，参数清零
     */
    @Override
    protected void ACResetUpdateCtrl() {
        // Clears the pair state as well as the inherited counters; without this, the next
        // ACDemCarrier call would continue after the old start pattern instead of waiting for a
        // new one.
        sCrestValue = 0;
        iCrestRangeSampleCount = 0;
        iAmountSampleCount = 0;
        iAmountCrestCount = 0;
        bFirstConvert = true;
        lAmountSampleValue = 0;
        this.lCrestSampleValue = 0;

        this.iPreBit = 0;
        this.bBeginBit = false;
        this.saveFlag = 0;
        iTwoCrestRangeSampleCount = 0;
        iTwoCycleSampleBoundCount = 0;
    }

    @Override
    public int ACDemCarrier(Voice voice) {
        boolean bConvert = false;
        byte[] lpucSaveBuf = voice.getBit_data();
        short[] audioBuf = voice.getVoice_data();
        int i = voice.getVoice_point();
        int iRet = RDEM_DATACOLLECT;
        int iBitCount = voice.getBit_point();
        short vSample = 0;

        for (; i < voice.getVoice_size() &&
                RDEM_DATACOLLECT == iRet; i++) {
            vSample = audioBuf[i];
            boolean bInvalidSample = (vSample >= vThrshMin && vSample <= vThrshMax);
            sSampleCount++;
            if (bInvalidSample) {
                iInvalidCount++;
                // A run of iRefCycleMax in-band samples ends the carrier. With more than
                // iMinValidCycleCount entries this is reported as RDEM_CARRY_OVER; otherwise the
                // short flow is dropped and RDEM_IDLE ends the loop.
                if (iInvalidCount >= iRefCycleMax) {
                    if (iBitCount > iMinValidCycleCount) {
                        iRet = RDEM_CARRY_OVER;
                        break;
                    }
                    iRet = RDEM_IDLE;
                    iBitCount = 0;
                }
            } else {
                iInvalidCount = 0;
                // Outside the band, reaching the opposite side of the band ends a half-cycle.
                // Until then the most extreme sample and its index are tracked, so the half-cycle
                // is measured up to its peak.
                if (iAxisFlag > 0) {
                    if (vSample < vThrshMin) {
                        bConvert = true;
                        iAxisFlag = -1;
                    } else if (sCrestValue < vSample) {
                        iCrestRangeSampleCount = sSampleCount;
                        sCrestValue = vSample;
                    }
                } else {
                    if (vSample > vThrshMax) {
                        bConvert = true;
                        iAxisFlag = 1;
                    } else if (sCrestValue > vSample) {
                        iCrestRangeSampleCount = sSampleCount;
                        sCrestValue = vSample;
                    }
                }
            }

            //-----------------------------------------------------------
            if (bConvert) {
                if (!bBeginBit) {
                    // iCrestRangeSampleCount is the half-cycle length in samples: above the bound
                    // it is long, otherwise it is short.
                    if (iCycleSampleBoundCount < iCrestRangeSampleCount) {
                        if (iPreBit == 1) {
                            // 起始位：从缓冲区开头写入 4 个 1
                            bBeginBit = true;
                            // Example with bound 10: half-cycles of 8 and then 14 samples set
                            // iPreBit and then start here. This leaves entries 0 to 3 as BIT1, the
                            // 14 counted as the first half of a pair, and a pair limit of 20.
                            for (iBitCount = 0; iBitCount < 4; iBitCount++) {
                                lpucSaveBuf[iBitCount] = BIT1;
                            }

                            iTwoCrestRangeSampleCount += iCrestRangeSampleCount;
                            saveFlag++;
                            iTwoCycleSampleBoundCount = iCycleSampleBoundCount * 2;
                        }
                    } else {
                        iPreBit = 1;
                    }
                } else {
                    // 每两个半周期判断一次：总长超过界限记为 0，否则记为 1
                    iTwoCrestRangeSampleCount += iCrestRangeSampleCount;
                    saveFlag++;
                    // Continuing that example, a next half-cycle of 7 gives 21 > 20 and two BIT0
                    // entries; half-cycles of 8 and 9 give 17 and two BIT1 entries.
                    if (saveFlag == 2) {
                        if (iTwoCrestRangeSampleCount > iTwoCycleSampleBoundCount) {
                            for (int ii = 0; ii < 2; ii++) {
                                lpucSaveBuf[iBitCount] = BIT0;
                                iBitCount++;
                            }
                        } else {
                            for (int ii = 0; ii < 2; ii++) {
                                lpucSaveBuf[iBitCount] = BIT1;
                                iBitCount++;
                            }
                        }

                        iTwoCrestRangeSampleCount = 0;
                        saveFlag = 0;
                    }
                }
                //-----------------------------------------------------------

                if (iBitCount >= voice.getBit_data().length) {
                    // Checked after each write; the entries written so far stay in the buffer, and
                    // their count is still stored in voice below.
                    iRet = RDEM_CARRY_BUF_OVER;
                    break;
                }
                lSampleCountAmount++;
                ACResetCycleCtrl();
                // Samples after the peak belong to the next half-cycle, so they stay in
                // sSampleCount and the next length is counted from this peak.
                sSampleCount -= iCrestRangeSampleCount;
                iCrestRangeSampleCount = sSampleCount;

                bConvert = false;
            }
        }

        // voice_point becomes the next unread sample, or the current sample when the loop broke
        // out.
        voice.setBit_point(iBitCount);
        voice.setBit_size(iBitCount);
        voice.setVoice_point(i);

        return iRet;
    }


}
