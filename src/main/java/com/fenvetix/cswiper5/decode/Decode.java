/*
 * Defines the contract for audio decoders: set up from a CSetting, feed Voice sample streams to
 * advance a DecodeState, then fetch the decoded bytes.
 */
package com.fenvetix.cswiper5.decode;

import com.fenvetix.cswiper5.setting.CSetting;

public abstract class Decode {

    public enum DecodeState {
        DECODE_IDLE,
        DECODE_DETECT,
        DECODE_DECODING,
        DECODE_COMPLETE,
        DECODE_ERROR,
        DECODE_MAX;

    }

    protected DecodeState m_decodeState;

    public abstract void InitDecoder(CSetting set);

    public abstract DecodeState DecodeDataStream(Voice voice);

    public abstract byte[] GetDecodeResult();

}
