/*
 * Checks the numbered frame format. A command is 0x8D, a frame number, the command code, type 0, a
 * two-byte length, the data and an XOR of the bytes before it; a reply has the same layout with
 * 0x8F first. The CFenvetixInstructEx keeps a counter that rises with every command built, so the
 * tests read the frame number from a command they have just built and answer with it. Parsed
 * replies leave their fields in the instruct, where the getters read them back.
 */
package com.fenvetix.cswiper5;

import static com.fenvetix.cswiper5.CFenvetixInstructTest.withXor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvetix.cswiper5.IInstruct.CMD;
import com.fenvetix.cswiper5.IInstruct.ERROR;

import org.junit.Test;

import java.util.Arrays;

public class CFenvetixInstructExTest {

    private final CFenvetixInstructEx instruct = new CFenvetixInstructEx((byte) 0);

    /** A reply to the frame number given: 0x8F, number, command, type 0, length, data, XOR. */
    private static byte[] reply(int frameNumber, int cmd, int... data) {
        // Six header bytes come before the data, and withXor adds the checksum after it; a length
        // of 0x0125 would go in as 0x01 and 0x25.
        int[] frame = new int[data.length + 6];
        frame[0] = 0x8F;
        frame[1] = frameNumber;
        frame[2] = cmd;
        frame[4] = data.length >> 8;
        frame[5] = data.length & 0xFF;
        System.arraycopy(data, 0, frame, 6, data.length);
        return withXor(frame);
    }

    /** Builds a command and answers it with the same frame number. */
    private CMD answer(int cmd, int... data) {
        // Builds a CMD_TO_ID only to take the next frame number. The reply may carry another
        // command, and the parser goes by the reply's own, as answer(0x22, ...) giving
        // CMD_FROM_CARD shows.
        byte sent = instruct.GetCommand(CMD.CMD_TO_ID)[1];
        return instruct.ParseCommand(reply(sent, cmd, data));
    }

    @Test
    public void commandsAreBuiltWithRisingFrameNumbers() {
        byte[] id = instruct.GetCommand(CMD.CMD_TO_ID);
        int n = id[1];
        assertArrayEquals(withXor(0x8D, n, 0x21, 0x00, 0x00, 0x00), id);
        assertArrayEquals(withXor(0x8D, n + 1, 0x22, 0x00, 0x00, 0x00), instruct.GetCommand(CMD.CMD_TO_CARD));
        assertArrayEquals(withXor(0x8D, n + 2, 0x23, 0x00, 0x00, 0x00), instruct.GetCommand(CMD.CMD_TO_DATA));
        assertArrayEquals(withXor(0x8D, n + 3, 0x25, 0x00, 0x00, 0x00), instruct.GetCommand(CMD.CMD_TO_FINISH));
        assertArrayEquals(withXor(0x8D, n + 4, 0x32, 0x00, 0x00, 0x00), instruct.GetCommand(CMD.CMD_TO_AUTHCLEAN));
        // Unlike the plain protocol, CMD_TO_RAND has no form without a parameter here.
        assertNull(instruct.GetCommand(CMD.CMD_TO_RAND));
    }

    @Test
    public void parametersGoIntoTheDataField() {
        byte[] rand = instruct.GetCommandWithParam(CMD.CMD_TO_RAND, new byte[] {0x55});
        assertArrayEquals(withXor(0x8D, rand[1], 0x2F, 0x00, 0x00, 0x01, 0x55), rand);
        // Takes one parameter byte; two are refused with null, as are 13 bytes for CMD_TO_AUTH and
        // none for CMD_TO_PASSTHROUGH.
        assertNull(instruct.GetCommandWithParam(CMD.CMD_TO_RAND, new byte[2]));

        byte[] auth = instruct.GetCommandWithParam(CMD.CMD_TO_AUTH, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        assertArrayEquals(withXor(0x8D, auth[1], 0x30, 0x00, 0x00, 0x0C, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), auth);
        assertNull(instruct.GetCommandWithParam(CMD.CMD_TO_AUTH, new byte[13]));

        byte[] passthrough = instruct.GetCommandWithParam(CMD.CMD_TO_PASSTHROUGH, new byte[] {9, 8, 7});
        assertArrayEquals(withXor(0x8D, passthrough[1], 0xA0, 0x00, 0x00, 0x03, 9, 8, 7), passthrough);
        assertNull(instruct.GetCommandWithParam(CMD.CMD_TO_PASSTHROUGH, new byte[0]));
    }

    @Test
    public void repliesAreParsed() {
        assertEquals(CMD.CMD_FROM_ID, answer(0x21, 0x01, 0x02, 0xFE));
        assertEquals("0102FE", instruct.GetKsn());
        assertEquals(CMD.CMD_FROM_CARD, answer(0x22, 0x00));
        // A status byte of 0x00 acknowledges the card command, while 0x01 gives CMD_MAX.
        assertEquals(CMD.CMD_MAX, answer(0x22, 0x01));
        assertEquals(CMD.CMD_FROM_TIMEOUT, answer(0x24));
        assertEquals(CMD.CMD_FROM_FINISH, answer(0x25));
        assertEquals(CMD.CMD_FROM_ABNORMAL, answer(0x20));
        assertEquals(CMD.CMD_FROM_AUTHCLEAN, answer(0x32));
        assertEquals(CMD.CMD_FROM_RAND, answer(0x2F, 0xCA, 0xFE));
        assertEquals("CAFE", instruct.GetRand());
        // The first data byte is a status and the rest is the result, so 00 then 11 22 gives 1122;
        // status 0x01 below is refused as ERROR_DATA.
        assertEquals(CMD.CMD_FROM_AUTH, answer(0x30, 0x00, 0x11, 0x22));
        assertEquals("1122", instruct.GetAuth());
        assertEquals(CMD.CMD_MAX, answer(0x30, 0x01, 0x11));
        assertEquals(ERROR.ERROR_DATA, instruct.GetError());
        // The passthrough reply comes back under 0xA1, not the 0xA0 it was sent with, and its data
        // is returned as raw bytes.
        assertEquals(CMD.CMD_FROM_PASSTHROUGH, answer(0xA1, 0x05, 0x06));
        assertArrayEquals(new byte[] {0x05, 0x06}, instruct.GetPassthroughData());
    }

    @Test
    public void cardDataReplyGivesEveryField() {
        // Each variable field is a length byte followed by its bytes. The track lengths are three
        // two-byte big-endian numbers, with 0x00 0x4F being 79, and the expiry date is four fixed
        // bytes. Unlike the plain protocol, the random number has a length byte here.
        assertEquals(CMD.CMD_FROM_DATA, answer(0x23,
                0x00,                               // error flag
                0x01, 0x3A,                         // format ID
                0x02, 0xFF, 0x01,                   // KSN
                0x00, 0x4F, 0x00, 0x25, 0x00, 0x00, // track lengths 79, 37, 0
                0x04, '6', '2', '*', '1',           // masked PAN
                0x02, 0xA1, 0xB2,                   // encrypted tracks
                0x04, 1, 2, 3, 4,                   // random number
                '2', '8', '1', '2',                 // expiry date
                0x03, 'L', 'I', 'U'));              // card holder name
        assertEquals("3A", instruct.GetFormatID());
        assertEquals("FF01", instruct.GetKsn());
        assertEquals(79, instruct.GetTrack1Length());
        assertEquals(37, instruct.GetTrack2Length());
        assertEquals(0, instruct.GetTrack3Length());
        assertEquals("62*1", instruct.GetMaskedPAN());
        assertEquals("A1B2", instruct.GetEncTracks());
        assertEquals("01020304", instruct.GetRandomNumber());
        assertEquals("2812", instruct.GetExpiryDate());
        assertEquals("LIU", instruct.GetCardHolderName());

        // An encrypted track block of 128 bytes: its length byte counts unsigned.
        int[] longTracks = new int[153];
        // Offsets: 10 holds the length 0x80, 11 to 138 the 128 track bytes, 139 a random-number
        // length of 8, 148 to 151 the date and 152 an empty name. Read signed, 0x80 would be -128.
        longTracks[10] = 0x80;
        Arrays.fill(longTracks, 11, 139, 0xE7);
        longTracks[139] = 0x08;
        longTracks[148] = '2';
        longTracks[149] = '8';
        longTracks[150] = '1';
        longTracks[151] = '2';
        assertEquals(CMD.CMD_FROM_DATA, answer(0x23, longTracks));
        // 128 bytes give 256 hex digits, and the date still parses, so the fields after the long
        // block are found at the right offsets.
        assertEquals(256, instruct.GetEncTracks().length());
        assertEquals("2812", instruct.GetExpiryDate());

        // An expiry date of all 0xFF means none.
        assertEquals(CMD.CMD_FROM_DATA, answer(0x23, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0x00));
        // A zero-length field gives an empty string and four 0xFF date bytes give an empty date;
        // compare the null fields after an error flag below.
        assertEquals("", instruct.GetExpiryDate());
        assertEquals("", instruct.GetMaskedPAN());

        // A set error flag still makes a data reply, with the card fields cleared.
        assertEquals(CMD.CMD_FROM_DATA, answer(0x23, 0x02));
        assertNull(instruct.GetMaskedPAN());
        // A field running past the end is no data reply.
        assertEquals(CMD.CMD_MAX, answer(0x23, 0x00, 0x05, 0x01));
    }

    @Test
    public void frameNumbersNearTheOneSentAreAccepted() {
        byte sent = instruct.GetCommand(CMD.CMD_TO_CARD)[1];
        // The same number and the one just before it are accepted; 40 ahead is refused with
        // ERROR_FRAME.
        assertEquals(CMD.CMD_FROM_TIMEOUT, instruct.ParseCommand(reply(sent, 0x24)));
        assertEquals(CMD.CMD_FROM_TIMEOUT, instruct.ParseCommand(reply(sent - 1, 0x24)));
        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(reply(sent + 40, 0x24)));
        assertEquals(ERROR.ERROR_FRAME, instruct.GetError());

        // Across the wrap of the byte: 127 is followed by -128.
        while (instruct.GetFrameNumber() != 126) {
        }
        // Each GetFrameNumber call takes the next number, so the empty loop above ends once it has
        // taken 126, and this command gets 127.
        assertEquals(127, instruct.GetCommand(CMD.CMD_TO_CARD)[1]);
        assertEquals(CMD.CMD_FROM_TIMEOUT, instruct.ParseCommand(reply(127, 0x24)));
        assertEquals(-128, instruct.GetCommand(CMD.CMD_TO_CARD)[1]);
        assertEquals(CMD.CMD_FROM_TIMEOUT, instruct.ParseCommand(reply(-128, 0x24)));
    }

    @Test
    public void brokenFramesReportTheirError() {
        byte sent = instruct.GetCommand(CMD.CMD_TO_ID)[1];
        // Six bytes and no checksum: a frame shorter than its header plus the XOR is ERROR_LEN.
        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(new byte[] {(byte) 0x8F, sent, 0x24, 0x00, 0x00, 0x00}));
        assertEquals(ERROR.ERROR_LEN, instruct.GetError());

        byte[] tooLong = reply(sent, 0x21, 0x01);
        // Claims 9 data bytes where only 1 is present. The change also breaks the XOR, yet the
        // error is ERROR_LEN, so the length is checked before the checksum.
        tooLong[5] = 0x09;
        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(tooLong));
        assertEquals(ERROR.ERROR_LEN, instruct.GetError());

        byte[] broken = reply(sent, 0x21, 0x01);
        broken[6] ^= 0x10;
        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(broken));
        assertEquals(ERROR.ERROR_CHECK, instruct.GetError());

        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(reply(sent, 0x77)));
        assertEquals(ERROR.ERROR_CMD, instruct.GetError());

        // An empty KSN is bad data.
        assertEquals(CMD.CMD_MAX, instruct.ParseCommand(reply(sent, 0x21)));
        assertEquals(ERROR.ERROR_DATA, instruct.GetError());
    }
}
