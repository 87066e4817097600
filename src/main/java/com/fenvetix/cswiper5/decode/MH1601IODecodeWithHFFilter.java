/*
 * Adds a low-pass step to the MH1601IODecode demodulator. Samples are grouped into runs by sign,
 * and an opposite-sign run only counts as a crossing once it is longer than SAMPLE_COUNT_FILTER
 * samples; shorter runs are folded back into the current run. Two SAMPLE_BUFFER objects carry this
 * state across samples and calls: sampleBuffer holds the current half-cycle and sampleBufferTmp
 * the pending opposite run. ACDemCheckCarrier uses these runs to detect a carrier, ACDemCarrier
 * turns each finished run's length into BIT1 or BIT0, and the inherited ACDecodeBytes packs those
 * bits into bytes.
 */
package com.fenvetix.cswiper5.decode;

import android.util.Log;

import com.fenvetix.cswiper5.setting.CSetting;

/**
         * 批量低通滤波
         */
        public class MH1601IODecodeWithHFFilter extends MH1601IODecode {
        /**
         * Fixed-capacity sample store that also counts samples by sign and keeps a majority axis;
         * both append methods fail without change when they would exceed the capacity.
         */
        protected class SAMPLE_BUFFER {
            private short[] m_buffer = null;
            private int m_point = 0;
            private int m_size = 0;
            /**
             * Majority sign of the held samples, or whatever setAxis last set; 0 means no run has
             * started.
             */
            private int m_axis = 0;
            private int m_positiveCount = 0;
            private int m_nagtiveCount = 0;

            /**
             * A tie keeps the previous axis, so an axis given by setAxis holds until one sign
             * leads.
             */
            private int updateAxis() {
                if (m_positiveCount > m_nagtiveCount) {
                    m_axis = 1;
                } else if (m_positiveCount < m_nagtiveCount) {
                    m_axis = -1;
                }
                return m_axis;
            }

            public int getPositiveCount() {
                return m_positiveCount;
            }

            public int getNagtiveCount() {
                return m_nagtiveCount;
            }

            /**
             * Replaces this buffer's samples, counts and axis with those of sb; fails if sb holds
             * more samples than this capacity.
             */
            public boolean copy(SAMPLE_BUFFER sb) {
                if (sb.getPoint() > m_size) {
                    return false;
                }
                m_point = sb.getPoint();

                m_nagtiveCount = sb.getNagtiveCount();
                m_positiveCount = sb.getPositiveCount();

                m_axis = sb.getAxis();

                System.arraycopy(sb.getBuffer(), 0, m_buffer, 0, m_point);

                return true;
            }

            /**
             * Adds sb's samples and counts after these and recomputes the axis by majority: 4
             * positive plus 3 negative gives axis 1.
             */
            public boolean append(SAMPLE_BUFFER sb) {
                if ((m_point + sb.getPoint()) > m_size) {
                    return false;
                }

                System.arraycopy(sb.getBuffer(), 0, m_buffer, m_point, sb.getPoint());

                m_point += sb.getPoint();

                m_positiveCount += sb.getPositiveCount();

                m_nagtiveCount += sb.getNagtiveCount();

                updateAxis();

                return true;
            }

            public int getAxis() {
                return m_axis;
            }

            public void setAxis(int axis) {
                this.m_axis = axis;
            }

            public int getSize() {
                return m_size;
            }

            /**
             * Capacity only grows, because a smaller size keeps the existing array and m_size. The
             * point and counts are cleared but the axis is not, which is why the reset helpers
             * also call setAxis(0).
             */
            public int setSize(int size) {
                if (m_buffer == null) {
                    m_buffer = new short[size];
                    m_size = size;
                } else if (m_buffer.length < size) {
                    m_buffer = new short[size];
                    m_size = size;
                }
                m_point = 0;
                m_positiveCount = 0;
                m_nagtiveCount = 0;
                return m_size;
            }

            /**
             * An axis of 0 or below is counted as negative.
             */
            public boolean append(short sample, int axis) {
                if (m_point >= m_size) {
                    return false;
                }
                m_buffer[m_point++] = sample;

                if (axis > 0) {
                    m_positiveCount++;
                } else {
                    m_nagtiveCount++;
                }
                updateAxis();

                return true;
            }

            public short[] getBuffer() {
                return m_buffer;
            }

            public int getPoint() {
                return m_point;
            }

            public void setPoint(int point) {
                this.m_point = point;
            }

        }

        /**
         * Stays false after carrier detection until the first BIT0, and ACDemCarrier stores no
         * bits while it is false, so leading BIT1 half-cycles are dropped.
         */
        protected boolean bCheckValidBit = false;

        /**
         * Second band around vThrshVal used during demodulation; samples inside it keep the
         * previous iAxisFlag.
         */
        protected int uThrshOffsetEx = 0;
        protected int vThrshMinEx = 0;
        protected int vThrshMaxEx = 0;

        protected int SAMPLE_RATE_FILTER = 0;
        /**
         * Longest opposite-sign run, in samples, still treated as noise.
         */
        protected int SAMPLE_COUNT_FILTER = 0;

        protected SAMPLE_BUFFER sampleBuffer = new SAMPLE_BUFFER();
        protected SAMPLE_BUFFER sampleBufferTmp = new SAMPLE_BUFFER();

        /**
         * Both buffers get capacity uValidSampleCountMax, so a run longer than that makes an
         * append fail.
         */
        protected void ResetSampleAllBuffer() {
            ResetSampleBufferTmp();
            ResetSampleBuffer();
        }

        protected void ResetSampleBufferTmp() {
            sampleBufferTmp.setSize(uValidSampleCountMax);
            sampleBufferTmp.setPoint(0);
            sampleBufferTmp.setAxis(0);
        }

        protected void ResetSampleBuffer() {
            sampleBuffer.setSize(uValidSampleCountMax);
            sampleBuffer.setPoint(0);
            sampleBuffer.setAxis(0);
        }

        @Override
        public void ACInitDecoder(CSetting set) {
            // The super call must come first, because it sets uValidSampleCountMax, which the
            // buffer reset uses, and zeroes vThrshVal, which centres the extra band.
            super.ACInitDecoder(set);
            SAMPLE_RATE_FILTER = set.getFilterFrequency();
            // Integer division: a record rate of 44100 and a filter frequency of 8000 give 5, so
            // an opposite run needs 6 samples; a zero filter frequency throws ArithmeticException.
            SAMPLE_COUNT_FILTER = set.getRecordSampleRate() / set.getFilterFrequency();
            ResetSampleAllBuffer();

            uThrshOffsetEx = set.getUThrshOffValEx();
            vThrshMinEx = vThrshVal - uThrshOffsetEx;
            vThrshMaxEx = vThrshVal + uThrshOffsetEx;

        }

        /**
         * Looks for a sign run longer than SAMPLE_COUNT_FILTER samples. The first sample outside
         * the dead band sets the run's axis; after that, every sample, in the band or not, is
         * classed by whether it lies above vThrshVal. Because the for loop increments i before
         * testing iRet, the read position ends one past the sample that found the carrier.
         */
        @Override
        public int ACDemCheckCarrier(Voice voice) {
            int iRet = RDEM_IDLE;
            short vSample;
            short[] audioBuf = voice.getVoice_data();
            int i = voice.getVoice_point();

            for (; i < voice.getVoice_size() && (iRet == RDEM_IDLE); i++) {
                vSample = audioBuf[i];

                if (vSample > vThrshVal) {
                    iAxisFlag = 1;
                } else {
                    iAxisFlag = -1;
                }

                if (((vSample < vThrshMin) || (vSample > vThrshMax)) && ((sampleBuffer.getAxis() == 0))) {
                    sampleBuffer.setAxis(iAxisFlag);
                }

                if (sampleBuffer.getAxis() != 0)
                {
                    // A same-sign sample absorbs any pending opposite run, so short opposite blips
                    // add to the current run instead of ending it.
                    if (iAxisFlag == sampleBuffer.getAxis()) {
                        if (sampleBuffer.append(vSample, iAxisFlag) && sampleBuffer.append(sampleBufferTmp)) {
                            ResetSampleBufferTmp();
                            if (sampleBuffer.getPoint() > SAMPLE_COUNT_FILTER)
                            {
                                ACResetCycleCtrl();

                                voice.setBit_point(0);
                                voice.setBit_size(0);

                                iRet = RDEM_CARRIER;
                                Log.w("ACDemCheckCarrier", "");
                                bCheckValidBit = false;
                            }
                        } else {
                            // An overflow of either buffer restarts detection from empty buffers.
                            ResetSampleAllBuffer();
                        }
                    } else if (iAxisFlag != sampleBuffer.getAxis()) {
                        // An opposite run longer than SAMPLE_COUNT_FILTER is itself accepted as
                        // the carrier and becomes the current run.
                        sampleBufferTmp.setAxis(iAxisFlag);
                        if (false == sampleBufferTmp.append(vSample, iAxisFlag)) {
                            ResetSampleAllBuffer();
                        } else {
                            if (sampleBufferTmp.getPoint() > SAMPLE_COUNT_FILTER) {
                                ACResetCycleCtrl();

                                voice.setBit_point(0);
                                voice.setBit_size(0);

                                iRet = RDEM_CARRIER;

                                sampleBuffer.copy(sampleBufferTmp);
                                sampleBuffer.setAxis(iAxisFlag);
                                ResetSampleBufferTmp();
                                Log.w("ACDemCheckCarrier", "");
                            }


                        }
                    }
                }
            }
            voice.setVoice_point(i);
            return iRet;
        }


        @Override
        public int ACDemCarrier(Voice voice) {
            byte[] lpucSaveBuf = voice.getBit_data();
            short[] audioBuf = voice.getVoice_data();
            int i = voice.getVoice_point();
            int iRet = RDEM_CARRIER;
            int decodeLen = voice.getBit_point();
            boolean bExit = false;

            while (i < voice.getVoice_size() && (RDEM_CARRIER == iRet)) {
                short vSample = audioBuf[i];

                boolean isInvalidSample = ((vSample >= vThrshMin) && (vSample <= vThrshMax));

                if (isInvalidSample) {
                    //Mute
                    iInvalidCount++;

                    if (iInvalidCount >= uInvalidCycleCountMax) {
                        Log.w("", "isInvalidSample >= uInvalidCycleCountMax:" + uInvalidCycleCountMax);
                        bExit = true;
                    }
                } else {
                    iInvalidCount = 0;
                }

                // Samples between vThrshMinEx and vThrshMaxEx keep the previous axis, so they
                // extend whichever run is current.
                if (vSample >= vThrshMaxEx) {
                    iAxisFlag = 1;
                } else if (vSample <= vThrshMinEx) {
                    iAxisFlag = -1;
                }

                if (iAxisFlag == sampleBuffer.getAxis()) {
                    if (sampleBuffer.append(vSample, iAxisFlag) && sampleBuffer.append(sampleBufferTmp)) {
                        ResetSampleBufferTmp();
                    } else {
                        bExit = true;
                        Log.w("", "sampleBuffer append fail " + sampleBuffer.getPoint() + " " + sampleBufferTmp.getPoint());
                    }
                } else {
                    sampleBufferTmp.setAxis(iAxisFlag);
                    if (false == sampleBufferTmp.append(vSample, iAxisFlag)) {
                        bExit = true;
                        Log.w("", "sampleBufferTmp append fail " + sampleBuffer.getPoint() + " " + sampleBufferTmp.getPoint());
                    } else {
                        if (sampleBufferTmp.getPoint() > SAMPLE_COUNT_FILTER) {
                            byte bit = BIT0;
                            // With iRefCycleMax 11 and SAMPLE_COUNT_FILTER 5, a run of 9 samples
                            // followed by 6 opposite ones yields BIT1, and those 6 become the
                            // current run.
                            if (sampleBuffer.getPoint() <= iRefCycleMax) {
                                bit = BIT1;
                                Log.w("", "");
                            } else {
                                bit = BIT0;
                                bCheckValidBit = true;
                                Log.w("", "");
                            }

                            if (bCheckValidBit) {
                                if (decodeLen >= lpucSaveBuf.length) {
                                    iRet = RDEM_CARRY_BUF_OVER;
                                    break;
                                }
                                lpucSaveBuf[decodeLen++] = bit;
                            }

                            sampleBuffer.copy(sampleBufferTmp);
                            ResetSampleBufferTmp();
                        }
                    }
                }

                // The buffers are emptied so the next carrier search starts without a run, and
                // with too few bits the bits are discarded. The loop ends after this sample
                // because iRet has changed.
                if (bExit) {
                    ResetSampleAllBuffer();

                    if (decodeLen >= iMinValidCycleCount) {
                        iRet = RDEM_CARRY_OVER;
                    } else {
                        iRet = RDEM_IDLE;
                        decodeLen = 0;
                    }
                    bCheckValidBit = false;
                }
                i++;
            }
            voice.setBit_point(decodeLen);
            voice.setBit_size(decodeLen);
            voice.setVoice_point(i);
            return iRet;
        }


    }
