/*
 * Demodulates like MH1601Decode but drops the carrier on half-cycles that are too short. It
 * rebuilds bytes straight from the BIT1/BIT0 stream, eight bits per byte with the most significant
 * first, instead of matching SemiByteStr rows. Carrier detection and DecodeDataStream are
 * inherited.
 */
package com.fenvetix.cswiper5.decode;

import android.util.Log;

import com.fenvetix.cswiper5.setting.CSetting;

public class MH1601IODecode extends MH1601Decode {

    protected final int COUNT_BIT_PER_BYTE = 8;
    /**
     * A crossing reached within uValidSampleCountMin samples counts as noise; uValidSampleCountMax
     * sizes the sample buffers of MH1601IODecodeWithHFFilter.
     */
    protected int uValidSampleCountMin = 0;
    protected int uValidSampleCountMax = 0;

    @Override
    public void ACInitDecoder(CSetting set) {
        super.ACInitDecoder(set);
        uValidSampleCountMin = set.getUValidSampleCountMin();
        uValidSampleCountMax = set.getUValidSampleCountMax();

    }

    /**
     * Uses the same per-sample logic as the base demodulator, plus the short half-cycle check
     * below.
     */
    @Override
    public int ACDemCarrier(Voice voice) {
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
                if (decodeLen >= voice.getBit_data().length) {
                    iRet = RDEM_CARRY_BUF_OVER;
                    Log.e("Decode", "");
                    break;
                } else {
                    // 周期过短视为无效，重新检测载波
                    if (iCycleCount <= uValidSampleCountMin) {
                        // All bits so far are dropped and the loop ends after this sample; the
                        // cycle counters are still cleared below.
                        iRet = RDEM_IDLE;
                        decodeLen = 0;
                    } else {
                        if (iCycleCount <= iRefCycleMax) {
                            lpucSaveBuf[decodeLen++] = BIT1;
                        } else {
                            lpucSaveBuf[decodeLen++] = BIT0;
                        }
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
     * Each BIT1 entry adds a 1 bit and also consumes the next entry without checking it, while
     * each BIT0 entry adds a 0 bit; bits fill a byte from the top down. For example, entries
     * 1,1,0,1,1,0,0,0,0,1,1 give bits 1,0,1,0,0,0,0,1, the byte 0xA1.
     */
    @Override
    public int ACDecodeBytes(Voice voice) {
        byte[] lpucBytes, lpucBitFlow;
        byte bByte = 0;
        int iLoop = 0, iByteLoop = 0, iBitLoop = COUNT_BIT_PER_BYTE;
        int iRet = RDEM_READY;

        lpucBitFlow = voice.getBit_data();
        lpucBytes = voice.getResult_data();

        //find start bit
        iLoop += 20;
        //seek idle
        while (iLoop < voice.getBit_point()) {
            // Decoding starts at the first BIT1 after the first 20 entries, so that entry gives
            // the top bit of the first byte.
            if (lpucBitFlow[iLoop] == BIT1) {
                break;
            }
            iLoop++;
        }

        while (iLoop < voice.getBit_point()) {
            if (lpucBitFlow[iLoop] == BIT1) {
                iBitLoop--;
                bByte |= (byte) (1 << (iBitLoop));
                iLoop++;
                //wait for BIT0
                iLoop++;
            } else    //wait for BIT1
            {
                iBitLoop--;
                iLoop++;
            }
            //check is a whole byte load ok
            if (iBitLoop <= 0) {
                // Eight bits make a byte; a partly filled byte at the end of the stream is
                // dropped, and decoding stops when the result buffer is full.
                lpucBytes[iByteLoop++] = bByte;
                iBitLoop = COUNT_BIT_PER_BYTE;
                bByte = 0;
                if (iByteLoop >= lpucBytes.length) {
                    Log.e("Decode", "");
                    break;
                }
            }

            if (iLoop >= voice.getBit_point()) {
                break;
            }
        }
        // Fewer than 20 entries, or no full byte after them, leave zero bytes and give
        // RDEM_PARITY_ERR.
        voice.setResult_size(iByteLoop);
        if (iByteLoop <= 0) {
            iRet = RDEM_PARITY_ERR;
        }
        return iRet;

    }

}
