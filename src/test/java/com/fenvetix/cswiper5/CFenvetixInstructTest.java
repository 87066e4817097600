/*
 * Checks the unnumbered frame format, in which byte 1 is 0x00 in every frame shown. A frame starts
 * with a head byte, 0x8D for commands and 0x8F for replies, followed by a length byte that counts
 * from the command code up to the XOR, then the code and the rest. Commands put the communication
 * type right after the code; replies start their data there. Each test parses replies into the one
 * instruct and reads the fields back.
 */
package com.fenvetix.cswiper5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvetix.cswiper5.IInstruct.CMD;
import com.fenvetix.cswiper5.IInstruct.ERROR;

import org.junit.Test;

import java.util.Arrays;

public class CFenvetixInstructTest {

    private final CFenvetixInstruct instruct = new CFenvetixInstruct((byte) 0);

    /** The bytes given, then their XOR. */
    static byte[] withXor(int... bytes) {
        // The checksum is the XOR of the given bytes after each is cut to a byte, so 0x8F, 0x00,
        // 0x01, 0x24 gets 0xAA. The numbered protocol's test uses this method too.
        byte[] frame = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
            frame[bytes.length] ^= frame[i];
        }
        return frame;
    }

    @Test
    public void commandsAreBuiltByteForByte() {
        // Length 2 counts the command code and the type byte.
        assertArrayEquals(withXor(0x8D, 0x00, 0x02, 0x21, 0x00), instruct.GetCommand(CMD.CMD_TO_ID));
        assertArrayEquals(withXor(0x8D, 0x00, 0x02, 0x22, 0x00), instruct.GetCommand(CMD.CMD_TO_CARD));
        assertArrayEquals(withXor(0x8D, 0x00, 0x02, 0x23, 0x00), instruct.GetCommand(CMD.CMD_TO_DATA));
        assertArrayEquals(withXor(0x8D, 0x00, 0x02, 0x25, 0x00), instruct.GetCommand(CMD.CMD_TO_FINISH));
        assertArrayEquals(withXor(0x8D, 0x00, 0x02, 0x2F, 0x00), instruct.GetCommand(CMD.CMD_TO_RAND));
        // Authentication has no form without its parameter.
        assertNull(instruct.GetCommand(CMD.CMD_TO_AUTH));
        // The communication type goes into byte 4 and the checksum follows it.
        assertArrayEquals(withXor(0x8D, 0x00, 0x02, 0x22, 0x07),
                new CFenvetixInstruct((byte) 7).GetCommand(CMD.CMD_TO_CARD));
    }

    @Test
    public void authCommandCarriesExactlyTwelveBytes() {
        byte[] param = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // Length 0x0E is 14: the code, the type and the 12 parameter bytes. Eleven bytes give
        // null.
        assertArrayEquals(withXor(0x8D, 0x00, 0x0E, 0x30, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12),
                instruct.GetCommandWithParam(CMD.CMD_TO_AUTH, param));
        assertNull(instruct.GetCommandWithParam(CMD.CMD_TO_AUTH, new byte[11]));
        // A command that takes no parameter ignores one it is given.
        assertArrayEquals(instruct.GetCommand(CMD.CMD_TO_ID),
                instruct.GetCommandWithParam(CMD.CMD_TO_ID, new byte[3]));
    }

    @Test
    public void ksnReplyIsParsed() {
        // Length 4 is the code plus three KSN bytes, which come back as uppercase hex; replies
        // have no type byte.
        assertEquals(CMD.CMD_FROM_ID, instruct.ParseCommand(withXor(0x8F, 0x00, 0x04, 0x21, 0x12, 0xAB, 0x0C)));
        assertEquals("12AB0C", instruct.GetKsn());
        assertEquals(ERROR.ERROR_SUCCESS, instruct.GetError());
    }

    @Test
    public void cardDataReplyGivesEveryField() {
        // Length 0x26 is 38: the code plus 37 field bytes. Here the random number is 8 fixed bytes
        // with no length byte before it, and 0x68 is the track 3 length, 104.
        byte[] frame = withXor(0x8F, 0x00, 0x26, 0x23,
                0x00,                          // error flag
                0x01, 0x3A,                    // format ID
                0x03, 0xFF, 0x00, 0x01,        // KSN
                0x00, 0x00, 0x00, 0x25, 0x00, 0x68, // track lengths 0, 37, 104
                0x04, '1', '2', '3', '4',      // masked PAN
                0x02, 0xA1, 0xB2,              // encrypted tracks
                1, 2, 3, 4, 5, 6, 7, 8,        // random number
                '2', '8', '1', '2',            // expiry date
                0x03, 'L', 'I', 'U');          // card holder name
        assertEquals(CMD.CMD_FROM_DATA, instruct.ParseCommand(frame));
        assertEquals("3A", instruct.GetFormatID());
        assertEquals("FF0001", instruct.GetKsn());
        assertEquals(0, instruct.GetTrack1Length());
        assertEquals(37, instruct.GetTrack2Length());
        assertEquals(104, instruct.GetTrack3Length());
        assertEquals("1234", instruct.GetMaskedPAN());
        assertEquals("A1B2", instruct.GetEncTracks());
        assertEquals("0102030405060708", instruct.GetRandomNumber());
        assertEquals("2812", instruct.GetExpiryDate());
        assertEquals("LIU", instruct.GetCardHolderName());

        // An encrypted track block of 128 bytes: its length byte counts unsigned.
        int[] longTracks = new int[156];
        longTracks[0] = 0x8F;
        // 153 bytes follow the length byte: 156 less the head, the zero byte and the length byte
        // itself. Because 153 is above 127, this length byte has to be read unsigned as well.
        longTracks[2] = longTracks.length - 3;
        longTracks[3] = 0x23;
        // Offsets: 14 holds the 0x80 length, 15 to 142 the 128 track bytes and 143 to 150 the 8
        // random bytes; the date starts at 151 and 155 is an empty name.
        longTracks[14] = 0x80;
        Arrays.fill(longTracks, 15, 143, 0xE7);
        longTracks[151] = '2';
        longTracks[152] = '8';
        longTracks[153] = '1';
        longTracks[154] = '2';
        assertEquals(CMD.CMD_FROM_DATA, instruct.ParseCommand(withXor(longTracks)));
        assertEquals(256, instruct.GetEncTracks().length());
        assertEquals("2812", instruct.GetExpiryDate());

        // A set error flag still makes a data reply, with the card fields cleared.
        assertEquals(CMD.CMD_FROM_DATA, instruct.ParseCommand(withXor(0x8F, 0x00, 0x02, 0x23, 0x01)));
        assertNull(instruct.GetMaskedPAN());
        // The KSN is cleared too, so a failed swipe leaves no KSN to read.
        assertNull(instruct.GetKsn());
    }

    @Test
    public void shortRepliesAreParsed() {
        assertEquals(CMD.CMD_FROM_CARD, instruct.ParseCommand(withXor(0x8F, 0x00, 0x02, 0x22, 0x00)));
        // The acknowledgement must match byte for byte.
        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(withXor(0x8F, 0x00, 0x02, 0x22, 0x01)));
        // Timeout, finish and abnormal replies are the code alone, with length 1.
        assertEquals(CMD.CMD_FROM_TIMEOUT, instruct.ParseCommand(withXor(0x8F, 0x00, 0x01, 0x24)));
        assertEquals(CMD.CMD_FROM_FINISH, instruct.ParseCommand(withXor(0x8F, 0x00, 0x01, 0x25)));
        assertEquals(CMD.CMD_FROM_ABNORMAL, instruct.ParseCommand(withXor(0x8F, 0x00, 0x01, 0x20)));
    }

    @Test
    public void randAndAuthRepliesAreParsed() {
        assertEquals(CMD.CMD_FROM_RAND, instruct.ParseCommand(withXor(0x8F, 0x00, 0x05, 0x2F, 0xDE, 0xAD, 0xBE, 0xEF)));
        assertEquals("DEADBEEF", instruct.GetRand());

        // The first data byte, 0x00, is the status; the 12 bytes after it are the result.
        assertEquals(CMD.CMD_FROM_AUTH, instruct.ParseCommand(withXor(0x8F, 0x00, 0x0E, 0x30,
                0x00, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)));
        assertEquals("0102030405060708090A0B0C", instruct.GetAuth());
        // A refused authentication reports bad data.
        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(withXor(0x8F, 0x00, 0x02, 0x30, 0x01)));
        assertEquals(ERROR.ERROR_DATA, instruct.GetError());
    }

    @Test
    public void brokenFramesReportTheirError() {
        byte[] broken = withXor(0x8F, 0x00, 0x01, 0x24);
        // Changing only the checksum is enough to get ERROR_CHECK.
        broken[broken.length - 1] ^= 0x01;
        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(broken));
        assertEquals(ERROR.ERROR_CHECK, instruct.GetError());

        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(withXor(0x8F, 0x00, 0x01, 0x55)));
        assertEquals(ERROR.ERROR_CMD, instruct.GetError());

        // A wrong head, a length past the end or no frame at all is unknown.
        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(withXor(0x8D, 0x00, 0x01, 0x24)));
        assertEquals(ERROR.ERROR_UNKNOW, instruct.GetError());
        // Length 9 with one byte present is ERROR_UNKNOW here, where the numbered protocol reports
        // ERROR_LEN.
        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(withXor(0x8F, 0x00, 0x09, 0x24)));
        assertEquals(ERROR.ERROR_UNKNOW, instruct.GetError());
        // A null frame gives CMD_MAX rather than an exception.
        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(null));
    }
}
