/*
 * Builds host-to-device frames and parses device-to-host frames for a UART protocol with a card
 * swiper, keeping what the last reply carried. Outgoing frames come from GetCommand or
 * GetCommandWithParam, and both end in fillParam, which stamps the 0x8D header, the next frame
 * number, the communication type, the length and an XOR checksum. ParseCommand checks a 0x8F
 * reply's length, checksum and frame number. It then passes the data field to a Get...Details
 * helper chosen by the command byte, which stores byte arrays and their string forms in fields
 * that the getters return. ParseCommand, the frame builders and most getters are synchronized on
 * the instance.
 */
package com.fenvetix.cswiper5;

import com.fenvetix.cswiper5.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

/*
    uart私有通信协议
    HOST端-->设备端
    0: 0x8d
    1: 帧序号
    2: 命令
    3: 通信类型
    4: 数据域长度（高字节）
    5: 数据域长度（低字节）
    6: 数据域
    最后一字节: 异或校验和

    设备端-->HOST端
    0: 0x8f
    1: 帧序号
    2: 命令
    3: 通信类型
    4: 数据域长度（高字节）
    5: 数据域长度（低字节）
    6: 数据域
    最后一字节: 异或校验和

    刷卡数据 0x23
        数据域
        错误标志（0 正确）
        formatID长度, formatID
        ksn长度, ksn
        (1字节, 一磁道长度)
        (1字节, 二磁道长度)
        (1字节, 三磁道长度)
        maskedPAN长度, maskedPAN
        磁道密文长度, 磁道密文
        randomNumber长度, randomNumber
        有效期（4字节，全0xFF表示无）
        持卡人姓名长度, 持卡人姓名
 */

public class CFenvetixInstructEx  implements IInstruct {
    /**
     * Command codes carried in byte 2 of a frame.
     */
    private final int CMD_OTHER                     = 0x20;
    private final int CMD_KSN                       = 0x21;
    private final int CMD_SWIP_QUEST                = 0x22;
    private final int CMD_SWIP_DATA                 = 0x23;
    private final int CMD_SWIP_TIMEOUT              = 0x24;
    private final int CMD_SWIP_OVER                 = 0x25;
    private final int CMD_RAND                      = 0x2F;
    private final int CMD_AUTH                      = 0x30;
    private final int CMD_AUTHCLEAN                 = 0x32;
    /**
     * Passthrough uses a separate code in each direction: 0xA0 marks frames the host sends and
     * 0xA1 marks replies that ParseCommand accepts.
     */
    private final int CMD_PASSTHROUGH_SEND          = 0xA0;
    private final int CMD_PASSTHROUGH_RECV          = 0xA1;

    /**
     * These fields hold values from the most recent reply. In GetCardDetails a byte array stays
     * null when its length byte was 0, and its string form then becomes an empty string through
     * byteArrayToString.
     */
    private byte[] m_formatID = null;
    private byte[] m_ksn = null;
    private byte[] m_encTracks = null;
    private int m_track1Length = 0;
    private int m_track2Length = 0;
    private int m_track3Length = 0;
    private byte[] m_randomNumber = null;
    private byte[] m_maskedPAN = null;
    private byte[] m_expiryDate = null;
    private byte[] m_cardHolderName = null;
    private byte[] m_rand = null;
    private byte[] m_auth = null;
    private byte[] m_passthroughData = null;
    /**
     * Cached string forms: byte2HexStr output for binary values such as the KSN and encrypted
     * tracks, and ISO-8859-1 text for the masked PAN, expiry date and cardholder name.
     */
    private String m_randString = null;
    private String m_authString = null;
    private String m_formatIDString = null;
    private String m_ksnString = null;
    private String m_encTracksString = null;
    private String m_randomNumberString = null;
    private String m_maskedPANString = null;
    private String m_expiryDateString = null;
    private String m_cardHolderNameString = null;
    /**
     * Outcome of the last ParseCommand. It is set to ERROR_UNKNOW when parsing starts and to
     * ERROR_SUCCESS whenever a command other than CMD_MAX is returned.
     */
    private ERROR m_error = ERROR.ERROR_SUCCESS;

    /**
     * XORs the first iLen bytes. A frame is intact when the XOR over every byte, including the
     * trailing checksum, is 0, because fillParam writes the checksum as the XOR of all bytes
     * before it. For example, bytes 0x8F and 0x21 give checksum 0xAE, and 0x8F ^ 0x21 ^ 0xAE is 0.
     */
    private byte CheckXORSum(byte[]bData, int iLen)
    {
        byte sum = 0;

        for (int i = 0; i < iLen; i++)
        {
            sum ^= bData[i];
        }

        return sum;
    }

    /**
     * Compares length bytes of src, starting at srcPos, with dst. It returns false instead of
     * throwing when the range runs past the end of src, and returns true only if dst also has
     * exactly length bytes.
     */
    private boolean isEquals(byte[] src, int srcPos, byte[] dst, int length){
        if (src.length < srcPos+length) {
            return false;
        }

        byte[] temp = new byte[length];
        System.arraycopy(src,srcPos,temp,0,length);

        return Arrays.equals(temp,dst);
    }

    /**
     * Null gives an empty string. When isVisible is set, each byte maps to one ISO-8859-1
     * character, so every byte value decodes; otherwise the bytes go through
     * StringUtil.byte2HexStr.
     */
    private String byteArrayToString(byte[] data, boolean isVisible) {
        if (data == null) {
            return "";
        }

        if (isVisible) {
            try {
                return new String(data, "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return "";
        }else {
            return StringUtil.byte2HexStr(data);
        }
    }

    /**
     * Clears every parsed value and its string, but leaves m_error, the communication type and the
     * frame counter alone. Only GetCardDetails calls it, so a card reply also drops leftovers from
     * earlier KSN, random or auth replies.
     */
    private void reset(){
        m_track1Length = 0;
        m_track2Length = 0;
        m_track3Length = 0;
        m_formatID = null;
        m_ksn = null;
        m_encTracks = null;
        m_randomNumber = null;
        m_maskedPAN = null;
        m_expiryDate = null;
        m_cardHolderName = null;
        m_rand = null;
        m_auth = null;
        m_passthroughData = null;
        m_formatIDString = null;
        m_ksnString = null;
        m_encTracksString = null;
        m_randomNumberString = null;
        m_maskedPANString = null;
        m_expiryDateString = null;
        m_cardHolderNameString = null;
        m_randString = null;
        m_authString = null;
    }

    /**
     * Walks the card data field in the order given in the header comment, moving iPos past each
     * length byte and its value. A non-zero error flag still yields CMD_FROM_DATA, but with every
     * field cleared by reset. If the data field is shorter than its length bytes claim, arraycopy
     * or indexing throws, and the catch returns CMD_MAX while keeping whatever fields were filled
     * before the failure.
     */
    private CMD GetCardDetails(byte[]data, int dataLen) {
        CMD ret = CMD.CMD_MAX;
        int iPos=0;
        byte errFlag=0;

        if (data == null || data.length < 1) {
            return ret;
        }

        errFlag = data[iPos++];
        reset();

        try {
            if (errFlag == 0) {
                //formatID
                int formatIDLength = data[iPos++]&0xff;
                if (formatIDLength > 0) {
                    m_formatID = new byte[formatIDLength];
                    System.arraycopy(data, iPos, m_formatID, 0, m_formatID.length);
                    iPos += m_formatID.length;
                }
                m_formatIDString = byteArrayToString(m_formatID, false);

                //ksn
                int ksnLength = data[iPos++]&0xff;
                if (ksnLength > 0) {
                    m_ksn = new byte[ksnLength];
                    System.arraycopy(data, iPos, m_ksn, 0, m_ksn.length);
                    iPos += m_ksn.length;
                }
                m_ksnString = byteArrayToString(m_ksn, false);

                //track1Length
                iPos++;
                // The byte just skipped comes before each track length, so each track entry spans
                // two bytes.
                m_track1Length = data[iPos++];

                //track2Length
                iPos++;
                m_track2Length = data[iPos++];

                //track3Length
                iPos++;
                m_track3Length = data[iPos++];

                //maskedPAN
                int maskedPANLength = data[iPos++];
                if (maskedPANLength > 0) {
                    m_maskedPAN = new byte[maskedPANLength];
                    System.arraycopy(data, iPos, m_maskedPAN, 0, m_maskedPAN.length);
                    iPos += m_maskedPAN.length;
                }
                m_maskedPANString = byteArrayToString(m_maskedPAN, true);

                //encTracks
                int encTracksLength = data[iPos++]&0xff;
                if (encTracksLength > 0) {
                    m_encTracks = new byte[encTracksLength];
                    System.arraycopy(data, iPos, m_encTracks, 0, m_encTracks.length);
                    iPos += m_encTracks.length;
                }
                m_encTracksString = byteArrayToString(m_encTracks, false);

                //randomNumber
                int randomNumberLength = data[iPos++];
                if (randomNumberLength > 0) {
                    m_randomNumber = new byte[randomNumberLength];
                    System.arraycopy(data, iPos, m_randomNumber, 0, m_randomNumber.length);
                    iPos += m_randomNumber.length;
                }
                m_randomNumberString = byteArrayToString(m_randomNumber, false);

                //expiryDate
                m_expiryDate = new byte[4];
                // Four 0xFF bytes mark a card with no expiry date. The string is then empty, while
                // m_expiryDate stays a zeroed 4-byte array rather than null.
                byte[] tmpExpiry = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
                if (!StringUtil.isEqualsByte(data,iPos,tmpExpiry,tmpExpiry.length)){
                    System.arraycopy(data, iPos, m_expiryDate, 0, m_expiryDate.length);
                    m_expiryDateString = byteArrayToString(m_expiryDate, true);
                }else{
                    m_expiryDateString = "";
                }

                // The four expiry bytes are skipped whether or not a date was present, so the name
                // length is always read at the same offset after the random number.
                iPos += m_expiryDate.length;

                //cardHolderName
                int cardHolderNameLength = data[iPos++];
                if (cardHolderNameLength > 0) {
                    m_cardHolderName = new byte[cardHolderNameLength];
                    System.arraycopy(data, iPos, m_cardHolderName, 0, m_cardHolderName.length);
                    iPos += m_cardHolderName.length;
                }
                m_cardHolderNameString = byteArrayToString(m_cardHolderName, true);
            }

            // Also reached when errFlag is non-zero, so a failed swipe is reported as
            // CMD_FROM_DATA with every string null and every track length 0.
            ret = CMD.CMD_FROM_DATA;
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Stores the whole data field as the device's random value along with its string form. An
     * empty field gives an empty array.
     */
    private CMD GetRandDetails(byte[]data, int dataLen) {
        CMD cmdRet = CMD.CMD_MAX;

        if (dataLen >= 0) {
            m_rand = new byte[dataLen];
            System.arraycopy(data, 0, m_rand, 0, m_rand.length);
            m_randString = byteArrayToString(m_rand, false);

            cmdRet = CMD.CMD_FROM_RAND;
            m_error = ERROR.ERROR_SUCCESS;
        }else{
            m_error = ERROR.ERROR_DATA;
        }

        return cmdRet;
    }

    /**
     * The first data byte is a status flag. A flag of 0 means the rest of the field is the auth
     * value; any other flag sets ERROR_DATA and returns CMD_MAX. With dataLen 1 and flag 0, the
     * auth value is an empty array.
     */
    private CMD GetAuthDetails(byte[]data, int dataLen) {
        CMD ret = CMD.CMD_MAX;
        int iPos=0;
        byte bFlag;

        if (dataLen < 1 || data.length < dataLen) {
            m_error = ERROR.ERROR_DATA;
            return ret;
        }

        bFlag = data[iPos++];
        if (bFlag == 0) {
            if (dataLen >= 1) {
                m_auth = new byte[dataLen - 1];
                System.arraycopy(data, iPos, m_auth, 0, m_auth.length);
                m_authString = byteArrayToString(m_auth, false);
                iPos += m_auth.length;

                ret = CMD.CMD_FROM_AUTH;
                m_error = ERROR.ERROR_SUCCESS;
            }
        }else{
            m_error = ERROR.ERROR_DATA;
        }

        return ret;
    }

    /**
     * Takes the whole data field as the KSN. An empty field sets ERROR_DATA and returns CMD_MAX,
     * leaving any earlier KSN in place.
     */
    private CMD GetKsnDetails(byte[]data, int dataLen) {
        CMD ret = CMD.CMD_MAX;

        if (dataLen > 0) {
            m_ksn = new byte[dataLen];
            System.arraycopy(data, 0, m_ksn, 0, m_ksn.length);
            m_ksnString = byteArrayToString(m_ksn, false);

            ret = CMD.CMD_FROM_ID;
            m_error = ERROR.ERROR_SUCCESS;
        }else{
            m_error = ERROR.ERROR_DATA;
        }

        return ret;
    }

    /**
     * Keeps a copy of the received passthrough bytes for GetPassthroughData. Any length, including
     * zero, is accepted.
     */
    private CMD GetPassthroughData(byte[] data, int dataLen) {
        m_passthroughData = data.clone();

        return CMD.CMD_FROM_PASSTHROUGH;
    }

    /**
     * m_frameNum counts frames as an int, but only its low byte is ever sent or compared, so it
     * wraps modulo 256 without special handling.
     */
    private byte m_commType = 0;
    private int m_frameNum = 0;

    public CFenvetixInstructEx(byte commType){
        m_commType = commType;

        // Seeding from the current time makes the starting frame number vary between instances;
        // after the byte cast it lies between -128 and 127.
        Random rd = new Random(new Date().getTime());

        m_frameNum = (byte)rd.nextInt();
    }

    /**
     * Returns the current frame number as a byte and advances the counter, so each frame built by
     * fillParam uses up one number.
     */
    public byte GetFrameNumber(){
        return (byte)m_frameNum++;
    }

    /**
     * Checks a device frame in this order: non-null, at least 7 bytes, 0x8F header, declared
     * length fits, XOR checksum, frame number. Each failure returns CMD_MAX with its own error,
     * except null and a wrong header, which leave ERROR_UNKNOW. Only after all checks pass is the
     * data field copied out and dispatched by command byte.
     */
    @Override
    public synchronized CMD ParseCommand(byte[] cmdData) {
        CMD retCmd = CMD.CMD_MAX;
        int iPos = 0;
        byte[] data = null;
        byte bFlag;
        byte bEx;
        int iDataLen = 0;

        m_error = ERROR.ERROR_UNKNOW;

        if (cmdData == null) {
            return retCmd;
        }

        //判断长度
        if(cmdData.length < 7){
            m_error = ERROR.ERROR_LEN;
            return retCmd;
        }

        //判断命令标识
        if (cmdData[iPos++] != (byte)0x8f) {
            return retCmd;
        }

        bEx = cmdData[iPos++];  //帧序号
        bFlag = cmdData[iPos++];  //命令

        //跳过通信类型
        iPos++;

        //判断长度
        iDataLen = ((cmdData[iPos++]<<8) & 0xff00) | (cmdData[iPos++]&0xff);
        // Seven bytes go to the header, length and checksum, so length bytes 0x00 0x05 need a
        // frame of at least 12 bytes. Extra trailing bytes are allowed and left out of the
        // checksum.
        if((iDataLen+7) > cmdData.length){
            m_error = ERROR.ERROR_LEN;
            return retCmd;
        }

        //判断校验和
        if (CheckXORSum(cmdData, iDataLen+7) != 0) {
            m_error = ERROR.ERROR_CHECK;
            return retCmd;
        }

        //判断帧序号
        // Accepts m_frameNum-2 to m_frameNum, counted modulo 256 so that 127 and -128 neighbour.
        byte frameLag = (byte)(m_frameNum - bEx);
        // Example: after the host sends frame 5 the counter is 6, so replies numbered 4, 5 or 6
        // pass, and only a reply numbered 6 moves the counter to 7. A counter of 128 against a
        // reply numbered -128 gives a lag of (byte)256, which is 0.
        if ((frameLag >= 0) && (frameLag <= 2)) {
            if (frameLag == 0) {
                m_frameNum++;
            }
        }else
        {
            m_error = ERROR.ERROR_FRAME;
            return retCmd;
        }

        // The frame number is checked before dispatch, so an unknown command byte still advances
        // the counter when its lag is 0.
        switch(bFlag)
        {
            case (byte) CMD_OTHER:
                retCmd = CMD.CMD_FROM_ABNORMAL;
                break;
            case (byte) CMD_KSN:
                // Each data-bearing reply gets its own copy of the data field, so the helpers
                // index from 0.
                data = new byte[iDataLen];
                System.arraycopy(cmdData, iPos, data, 0, data.length);
                retCmd = GetKsnDetails(data, iDataLen);
                break;
            case (byte) CMD_SWIP_QUEST:
                // A swipe-request reply is accepted only when its first data byte is 0; otherwise
                // CMD_MAX is returned with ERROR_UNKNOW still set.
                if (cmdData[iPos] != 0) {
                    return retCmd;
                }
                retCmd = CMD.CMD_FROM_CARD;
                break;
            case (byte) CMD_SWIP_DATA:
                data = new byte[iDataLen];
                System.arraycopy(cmdData, iPos, data, 0, data.length);
                retCmd = GetCardDetails(data, iDataLen);
                break;
            case (byte) CMD_SWIP_TIMEOUT:
                retCmd = CMD.CMD_FROM_TIMEOUT;
                break;
            case (byte) CMD_SWIP_OVER:
                retCmd = CMD.CMD_FROM_FINISH;
                break;
            case (byte) CMD_RAND:
                data = new byte[iDataLen];
                System.arraycopy(cmdData, iPos, data, 0, data.length);
                retCmd = GetRandDetails(data, iDataLen);
                break;
            case (byte) CMD_AUTH:
                data = new byte[iDataLen];
                System.arraycopy(cmdData, iPos, data, 0, data.length);
                retCmd = GetAuthDetails(data, iDataLen);
                break;
            case (byte) CMD_AUTHCLEAN:
                retCmd = CMD.CMD_FROM_AUTHCLEAN;
                break;
            case (byte) CMD_PASSTHROUGH_RECV:
                data = new byte[iDataLen];
                System.arraycopy(cmdData, iPos, data, 0, data.length);
                retCmd = GetPassthroughData(data, iDataLen);
                break;
            default:
                m_error = ERROR.ERROR_CMD;
                break;
        }

        // Success is recorded here for every command that parsed, including the codes handled
        // without a helper. Failures keep the error that a helper or the default branch set.
        if (retCmd != CMD.CMD_MAX) {
            m_error = ERROR.ERROR_SUCCESS;
        }


        return retCmd;
    }

    /**
     * Writes a complete host frame into cmdData, which the caller sizes as 7 plus the parameter
     * length. Parameters go in from offset 6, and the length is stored big-endian in bytes 4 and
     * 5. The checksum is computed last, after every other byte is in place; a 19-byte auth frame,
     * for example, carries length bytes 0x00 0x0C.
     */
    private void fillParam(byte[] cmdData, byte cmd, byte[] param){
        short len = 0;
        if (param != null) {
            len = (short) param.length;
            System.arraycopy(param,0,cmdData,6,param.length);
        }
        cmdData[0] = (byte) 0x8D;
        cmdData[1] = GetFrameNumber();
        cmdData[2] = cmd;
        cmdData[3] = m_commType;
        cmdData[4] = (byte)(len>>8);
        cmdData[5] = (byte)(len&0xff);
        cmdData[cmdData.length-1] = CheckXORSum(cmdData,cmdData.length-1);
    }

    /**
     * The random request needs exactly 1 parameter byte, auth exactly 12, and passthrough at least
     * 1. A parameter of any other size gives null without using a frame number. Commands without
     * parameters go to GetCommand, which ignores param.
     */
    @Override
    public synchronized  byte[] GetCommandWithParam(CMD cmd,byte[] param){
        byte[] cmdData = null;
        switch (cmd){
            case CMD_TO_RAND:{
                if (param.length == 1) {
                    cmdData = new byte[8];
                    fillParam(cmdData,(byte)CMD_RAND,param);
                }
            }
            break;
            case CMD_TO_AUTH:{
                if (param.length == 12) {
                    cmdData = new byte[19];
                    fillParam(cmdData,(byte)CMD_AUTH,param);
                }
            }
            break;
            case CMD_TO_PASSTHROUGH:{
                if (param.length > 0) {
                    cmdData = new byte[7+param.length];
                    fillParam(cmdData,(byte)CMD_PASSTHROUGH_SEND,param);
                }
            }
            break;
            default:{
                cmdData = GetCommand(cmd);
            }
            break;
        }

        return cmdData;
    }

    /**
     * Builds a 7-byte frame with an empty data field for the five parameterless requests. Any
     * other command yields null and leaves the frame counter untouched.
     */
    @Override
    public synchronized  byte[] GetCommand(CMD cmd){
        byte[] cmdData = new byte[7];
        byte cmdTo = 0;

        switch (cmd){
            case CMD_TO_ID:{
                cmdTo = CMD_KSN;
            }
            break;
            case CMD_TO_AUTHCLEAN:{
                cmdTo = CMD_AUTHCLEAN;
            }
            break;
            case CMD_TO_CARD:{
                cmdTo = CMD_SWIP_QUEST;
            }
            break;
            case CMD_TO_DATA:{
                cmdTo = CMD_SWIP_DATA;
            }
            break;
            case CMD_TO_FINISH:{
                cmdTo = CMD_SWIP_OVER;
            }
            break;
            default:{
                cmdData = null;
            }
            break;
        }

        if (cmdData != null) {
            fillParam(cmdData,cmdTo,null);
        }

        return cmdData;
    }

    /**
     * Set by either a KSN reply or a card reply, whichever came last.
     */
    @Override
    public synchronized String GetKsn() {
        return m_ksnString;
    }

    @Override
    public synchronized String GetFormatID() {
        return m_formatIDString;
    }

    @Override
    public synchronized String GetEncTracks() {
        return m_encTracksString;
    }

    /**
     * Track lengths are 0 until a card reply with a zero error flag sets them.
     */
    @Override
    public synchronized int GetTrack1Length() {
        return m_track1Length;
    }

    @Override
    public synchronized int GetTrack2Length() {
        return m_track2Length;
    }

    @Override
    public synchronized int GetTrack3Length() {
        return m_track3Length;
    }

    @Override
    public synchronized String GetRandomNumber() {
        return m_randomNumberString;
    }

    @Override
    public synchronized String GetMaskedPAN() {
        return m_maskedPANString;
    }

    /**
     * Empty when the card reported four 0xFF bytes; otherwise the four raw bytes read as
     * ISO-8859-1 text.
     */
    @Override
    public synchronized String GetExpiryDate() {
        return m_expiryDateString;
    }

    @Override
    public synchronized String GetCardHolderName() {
        return m_cardHolderNameString;
    }

    @Override
    public synchronized ERROR GetError() {
        return m_error;
    }

    @Override
    public String GetRand(){
        return m_randString;
    }

    @Override
    public String GetAuth(){
        return m_authString;
    }

    /**
     * Returns the stored array itself, so a caller's changes are seen by later calls until the
     * next passthrough reply replaces it.
     */
    @Override
    public byte[] GetPassthroughData(){
        return m_passthroughData;
    }
}
