/*
 * Rebuilds bytes from the bit-flow entries in bit_data into result_data, most significant bit
 * first. A BIT1 entry is read as a 1 bit spanning four entries, and any other entry as a 0 bit
 * spanning two.
 */
package com.fenvetix.cswiper5.decode;

public class SoftDecodeForRecovery extends SoftDecode {
    /**
     * Returns RDEM_READY if at least one byte was decoded, otherwise RDEM_PARITY_ERR. A bit flow
     * shorter than 26 entries always gives RDEM_PARITY_ERR.
     */
    @Override
    public int ACDecodeBytes(Voice voice) {
        byte bByte = 0;
        int iBitLoop = COUNT_BIT_PER_BYTE;
        int iByteLoop = 0;
        int iRet = RDEM_READY;
        int iLoop = 0;
        byte preBit = 0;
        byte curBit = 0;

        byte[] lpucBitFlow = voice.getBit_data();
        byte[] lpucBytes = voice.getResult_data();

        // Skips leading entries up to the first BIT1; if none is found, decoding fails below.
        for (iLoop = 0; iLoop < voice.getBit_point(); iLoop++) {
            if (lpucBitFlow[iLoop] == BIT1) break;
        }
        if (voice.getBit_point() < 26) return RDEM_PARITY_ERR;
        // When the entry four places past the first BIT1 is 0 and the one before that is not 1,
        // the leading run is one entry short. The entry before it is then set to BIT1 and decoding
        // starts there; if there is no entry before it, the flow is rejected.
        if (iLoop + 4 < voice.getBit_point() && lpucBitFlow[iLoop + 4] == 0 && lpucBitFlow[iLoop + 3] != 1) {
            if (iLoop > 0) {
                lpucBitFlow[--iLoop] = BIT1;
            } else {
                return RDEM_PARITY_ERR;
            }
        }

        if (iLoop >= voice.getBit_point()) return RDEM_PARITY_ERR;

        while (iLoop < voice.getBit_point()) {
            if (preBit == 0) {
                curBit = lpucBitFlow[iLoop] == BIT1 ? BIT1 : BIT0;
            } else {
                curBit = lpucBitFlow[iLoop] == BIT1 ? BIT1 : BIT0;
            }
            preBit = curBit;

            // 1 占 4 个位流单位，0 占 2 个，高位在前
            if (curBit == BIT1) {
                iBitLoop--;
                bByte |= (0x01 << iBitLoop);
                iLoop += 4;
            } else {
                iBitLoop--;
                iLoop += 2;
            }

            // Example: entries 1,1,1,1,0,0,1,1,1,1 give bits 1,0,1. A byte is stored only once all
            // COUNT_BIT_PER_BYTE bits are filled, so a trailing partial byte is dropped; decoding
            // also stops when result_data is full.
            if (iBitLoop <= 0) {
                lpucBytes[iByteLoop++] = bByte;
                iBitLoop = COUNT_BIT_PER_BYTE;
                bByte = 0;
                if (iByteLoop >= lpucBytes.length) break;
            }
            if (iLoop >= voice.getBit_point()) break;
        }

        voice.setResult_size(iByteLoop);
        iRet = iByteLoop > 0 ? RDEM_READY : RDEM_PARITY_ERR;
        return iRet;

    }
}
