/*
 * Builds outgoing command frames for a card reader and parses its reply frames, keeping the values
 * from the latest reply for the getters. Outgoing frames are copies of constant templates with the
 * communication-type byte written at index 4 and the last byte recomputed as an XOR checksum.
 * ParseCommand checks an incoming frame's head byte, two-byte length and checksum, then dispatches
 * on the command byte at index 3 to a detail parser that fills the m_ fields and their string
 * forms. GetError reports the outcome of the most recent ParseCommand call, and every public
 * method is synchronized on the instance.
 */
package com.fenvetix.cswiper5;

import com.fenvetix.cswiper5.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Fenvetix(拉卡拉标准刷卡器交互协议)
 * @func: 实现IInstruct接口
 */
public class CFenvetixInstruct implements IInstruct
{
    //CMD_TO_RAND
	private final byte[]    STR_TO_RAND             = {(byte)0x8D,0x00,0x02,0x2F,0x00,(byte)0xA0};
    //CMD_TO_AUTH  挂参
	private final byte[]    STR_TO_AUTH             = {(byte)0x8D,0x00,0x0E,0x30,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                                                                                    0x00,0x00,0x00,0x00,0x00,0x00,(byte)0xB3};
    //CMD_TO_ID
	private final byte[]    STR_TO_ID               = {(byte)0x8D,0x00,0x02,0x21,0x00,(byte)0xAE};
    //CMD_TO_CARD
	private final byte[]    STR_TO_CARD             = {(byte)0x8D,0x00,0x02,0x22,0x00,(byte)0xAD};
    //CMD_TO_DATA
	private final byte[]    STR_TO_DATA             = {(byte)0x8D,0x00,0x02,0x23,0x00,(byte)0xAC};
    //CMD_TO_FINISH
	private final byte[]    STR_TO_FINISH           = {(byte)0x8D,0x00,0x02,0x25,0x00,(byte)0xAA};
    //CMD_FROM_RAND
	private final byte[]    STR_FROM_RAND           = {(byte)0x8F,0x00,0x05,0x2F,0x00,0x00,0x00,0x00,(byte)0xA5};
    //CMD_FROM_ID
	private final byte[]    STR_FROM_ID             = {(byte)0x8F,0x00,0x05,0x21,0x00,0x00,0x00,0x00,(byte)0xAB};
    //CMD_FROM_CARD
	private final byte[]    STR_FROM_CARD           = {(byte)0x8F,0x00,0x02,0x22,0x00,(byte)0xAF};
    //CMD_FROM_TIMEOUT
	private final byte[]    STR_FROM_TIMEOUT        = {(byte)0x8F,0x00,0x01,0x24,(byte)0xAA};
    //CMD_FROM_FINISH
	private final byte[]    STR_FROM_FINISH         = {(byte)0x8F,0x00,0x01,0x25,(byte)0xAB};
    //CMD_FROM_ABNORMAL
	private final byte[]    STR_FROM_ABNORMAL       = {(byte)0x8F,0x00,0x01,0x20,(byte)0xAE};
	
	//card data
	private byte[]          m_formatID;
	private byte[]          m_ksn;
	private byte[]          m_encTracks;
	/**
	 * Track lengths stay zero until a card-data reply is parsed, and reset() sets them back to
	 * zero.
	 */
	private int             m_track1Length;
	private int             m_track2Length;
	private int             m_track3Length;
	/**
	 * Holds exactly 8 bytes when set, and m_expiryDate holds exactly 4.
	 */
	private byte[]          m_randomNumber;
	private byte[]          m_maskedPAN;
	private byte[]          m_expiryDate;
	private byte[]          m_cardHolderName;
	//rand auth
	private byte[]          m_rand;
	/**
	 * m_rand holds 4 bytes and m_auth holds 12 when set; reset() does not clear either one or
	 * their strings.
	 */
	private byte[]          m_auth;

	//string forms
	private String          m_randString;
	/**
	 * Binary fields are kept as hex strings, while masked PAN, expiry date and cardholder name are
	 * kept as ISO-8859-1 text; all stay null until the matching reply is parsed.
	 */
	private String          m_authString;
	private String          m_formatIDString;
	private String          m_ksnString;
	private String          m_encTracksString;
	private String          m_randomNumberString;
	private String          m_maskedPANString;
	private String          m_expiryDateString;
	private String          m_cardHolderNameString;
	
	/**
	 * ParseCommand sets this to ERROR_UNKNOW first, so any failure path that never assigns it
	 * leaves that value.
	 */
	private ERROR           m_error;
	/**
	 * Written into byte 4 of every outgoing frame before the checksum is computed.
	 */
	private byte            m_commType;
	
	//计算异或校验和
	private byte CheckXORSum( byte[] bData , int iLen )
	{
    	// XOR of the first iLen bytes. If a frame's last byte is the XOR of all the bytes before
    	// it, XOR over the whole frame is zero. Example: 0x01 ^ 0x02 = 0x03, and 0x03 ^ 0x03 =
    	// 0x00.
    	byte sum = 0;
    	for( int i = 0;i < iLen; i++)
    	{
    		sum = (byte) (sum ^ bData[i]);
    	}
    	return sum;
	}
	//判断两个数组是否相等
	private boolean isEquals(byte[] src, int srcPos, byte[] dst, int length)
	{
		// Returns false instead of throwing when the window would run past the end of src; dst
		// must also be exactly length bytes long for a match.
		if( src.length < srcPos + length )
		{
			return false;
		}
		byte[] temp = new byte[length];
		System.arraycopy(src, srcPos, temp, 0, length);
		return Arrays.equals(temp, dst);
	}
    private String byteArrayToString( byte[] data, boolean isVisible )
    {
        // Null input gives an empty string, not null.
        String tmp = "";
        if( data != null )
        {
            if( isVisible )
            {
                try
                {
                    // ISO-8859-1 maps each byte to one char, so the string length equals the byte
                    // count; if the exception is raised, the empty string is returned.
                    tmp = new String( data, "ISO-8859-1" );
                }
                catch (UnsupportedEncodingException e)
                {
                }
            }
            else
            {
                tmp = StringUtil.byte2HexStr( data );
            }
        }
        return  tmp;
    }
	/**
	 * Clears only card-data fields, including the KSN, which an ID reply may have set; rand and
	 * auth values survive.
	 */
	private void reset()
	{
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
        
        m_formatIDString = null;
        m_ksnString = null;
        m_encTracksString = null;
        m_randomNumberString = null;
        m_maskedPANString = null;
        m_expiryDateString = null;
        m_cardHolderNameString = null;
	}
	/**
	 * Payload layout: error flag, then format ID (length + bytes), KSN (length + bytes), three
	 * track lengths each preceded by a skipped byte, masked PAN (length + bytes), encrypted tracks
	 * (length + bytes), a fixed 8-byte random number, a fixed 4-byte expiry date, and cardholder
	 * name (length + bytes). Returns CMD_MAX when a declared length would pass dataLen or any
	 * exception is thrown; fields parsed before that point are kept.
	 */
	private CMD GetCardDetails( byte[] data ,int dataLen )
	{
         CMD ret = CMD.CMD_MAX;
		 int   iPos = 0 ;
		 if( data == null || dataLen < 1 || dataLen > data.length )
		 {
		     return ret;
		 }
		 byte  errFlag = data[iPos++];
		 // Runs before any field is read, so values from an earlier swipe cannot mix with this
		 // one.
		 reset();
         try
         {
             if( errFlag == 0 )
             {
                 //GetTLVData formatID
                 int formatIDLength = data[iPos++] & 0xFF;
                 if( formatIDLength > 0 )
                 {
                     // Rejects a length that would read past the valid payload, leaving this field
                     // and later ones null.
                     if( iPos + formatIDLength > dataLen )
                     {
                         return ret;
                     }
                     m_formatID  = new byte[formatIDLength];
                     System.arraycopy(data, iPos, m_formatID, 0,
                             m_formatID.length);
                     iPos = iPos + m_formatID.length;
                 }
                 m_formatIDString = byteArrayToString( m_formatID, false );
                 //GetTLVData ksn
                 int ksnLength = data[iPos++] & 0xFF;
                 if( ksnLength > 0 )
                 {
                     if( iPos + ksnLength > dataLen )
                     {
                         return ret;
                     }
                     m_ksn  = new byte[ksnLength];
                     System.arraycopy(data, iPos, m_ksn, 0,
                             m_ksn.length);
                     iPos = iPos + m_ksn.length;
                 }
                 m_ksnString = byteArrayToString( m_ksn, false );
                 //GetTLVData track: the first byte of each length field is skipped
                 iPos++;
                 m_track1Length = data[iPos++];
                 iPos++;
                 m_track2Length = data[iPos++];
                 iPos++;
                 m_track3Length = data[iPos++];
                 //GetTLVData maskedPAN
                 int maskedPANLength = data[iPos++];
                 if( maskedPANLength > 0 )
                 {
                     if( iPos + maskedPANLength > dataLen )
                     {
                         return ret;
                     }
                     m_maskedPAN = new byte[maskedPANLength];
                     System.arraycopy(data, iPos, m_maskedPAN, 0,
                             m_maskedPAN.length);
                     iPos = iPos + m_maskedPAN.length;
                 }
                 m_maskedPANString = byteArrayToString( m_maskedPAN, true );
                 //GetTLVData encTracks
                 int encTracksLength = data[iPos++] & 0xFF;
                 if( encTracksLength > 0 )
                 {
                     if( iPos + encTracksLength > dataLen )
                     {
                         return ret;
                     }
                     m_encTracks  = new byte[encTracksLength];
                     System.arraycopy(data, iPos, m_encTracks, 0,
                             m_encTracks.length);
                     iPos = iPos + m_encTracks.length;
                 }
                 m_encTracksString = byteArrayToString( m_encTracks, false );
                 //GetTLVData randomNumber
                 if( iPos + 8 + 4 > dataLen )
                 {
                     return ret;
                 }
                 m_randomNumber = new byte[8];
                 System.arraycopy(data, iPos, m_randomNumber, 0,
                         m_randomNumber.length);
                 iPos = iPos + m_randomNumber.length;
                 m_randomNumberString = byteArrayToString( m_randomNumber, false );
                 //GetTLVData expiryDate
                 m_expiryDate = new byte[4];
                 System.arraycopy(data, iPos, m_expiryDate, 0,
                         m_expiryDate.length);
                 iPos = iPos + m_expiryDate.length;
                 m_expiryDateString = byteArrayToString( m_expiryDate, true );
                 //GetTLVData cardHolderName
                 int cardHolderNameLength = data[iPos++];
                 if( cardHolderNameLength > 0 )
                 {
                     if( iPos + cardHolderNameLength > dataLen )
                     {
                         return ret;
                     }
                     m_cardHolderName  = new byte[cardHolderNameLength];
                     System.arraycopy(data, iPos, m_cardHolderName, 0,
                             m_cardHolderName.length);
                     iPos = iPos + m_cardHolderName.length;
                 }
                 m_cardHolderNameString = byteArrayToString( m_cardHolderName, true );
             }
             // Also reached when the error flag is nonzero; in that case every card field stays
             // null and every track length stays zero.
             ret = CMD.CMD_FROM_DATA;
         }
         catch (Exception e)
         {
             
         }
         return ret;
	}
	/**
	 * The caller passes the payload with its trailing checksum, and only the first 4 bytes are
	 * taken as the random value. Example: a length field of 5 gives 5 bytes here, and indexes 0..3
	 * are kept.
	 */
	private CMD GetRandDetails( byte[] data ,int dataLen )
	{
        CMD ret = CMD.CMD_MAX;
        int randSize = 4;
        if( dataLen >= randSize )
        {
            m_rand = new byte[randSize];
            System.arraycopy(data, 0, m_rand, 0,
                    m_rand.length);
            m_randString = byteArrayToString( m_rand, false );
            ret = CMD.CMD_FROM_RAND;
            m_error = ERROR.ERROR_SUCCESS;
        }
        else
        {
            m_error = ERROR.ERROR_DATA;
        }
        return ret;
	}
	/**
	 * A zero first byte followed by at least 12 bytes yields the 12-byte auth value. A nonzero
	 * flag sets ERROR_DATA. A zero flag with a short payload returns CMD_MAX without touching
	 * m_error, so it stays ERROR_UNKNOW.
	 */
	private CMD GetAuthDetails( byte[] data ,int dataLen )
	{
        CMD ret = CMD.CMD_MAX;
	       int   iPos = 0 ;
	       if( data == null || dataLen < 1 || dataLen > data.length )
	       {
	           m_error = ERROR.ERROR_DATA;
	           return ret;
	       }
	       byte  bFlag = data[iPos++];
	        if( bFlag == 0 )
            {
	            int authSize = 12;
	            if( dataLen >= iPos + authSize )
	            {
                    m_auth  = new byte[authSize];
                    System.arraycopy(data, iPos, m_auth, 0,
                            m_auth.length);
                    m_authString = byteArrayToString( m_auth, false );
                    iPos = iPos + m_auth.length;
                    
                    ret = CMD.CMD_FROM_AUTH;
                    m_error = ERROR.ERROR_SUCCESS;
	            }
            }
	        else
	        {
	            m_error = ERROR.ERROR_DATA;
	        }
	        return ret;
	}
	 /**
	  * The whole payload, with the checksum excluded by the caller, becomes the KSN; an empty
	  * payload sets ERROR_DATA.
	  */
	 private CMD GetKsnDetails( byte[] data ,int dataLen )
	    {
	        CMD ret = CMD.CMD_MAX;
	        if( dataLen > 0 )
	        {
	            m_ksn = new byte[dataLen];
	            System.arraycopy(data, 0, m_ksn, 0,
	                    m_ksn.length);
	            m_ksnString = byteArrayToString( m_ksn, false );
	            ret = CMD.CMD_FROM_ID;
	            m_error = ERROR.ERROR_SUCCESS;
	        }
	        else
	        {
	            m_error = ERROR.ERROR_DATA;
	        }
	        return ret;
	    }

    /**
     * commType is kept for every frame this instance builds; all parsed values start null and the
     * error starts as success.
     */
    public CFenvetixInstruct( byte commType )
    {
        //CMD_FROM_DATA
        m_formatID = null;
        m_ksn = null;
        m_encTracks = null;
        m_track1Length = 0;
        m_track2Length = 0;
        m_track3Length = 0;
        m_randomNumber = null;
        m_maskedPAN = null;
        m_expiryDate = null;
        m_cardHolderName = null;
        //rand auth
        m_rand = null;
        m_auth = null;
        //string forms
        m_randString = null;
        m_authString = null;
        m_formatIDString = null;
        m_ksnString = null;
        m_encTracksString = null;
        m_randomNumberString = null;
        m_maskedPANString = null;
        m_expiryDateString = null;
        m_cardHolderNameString = null;
        m_error = ERROR.ERROR_SUCCESS;
    	m_commType = commType;
    }
	/**
	 * Frame layout as read here: head at index 0, big-endian length at 1-2, command at 3, and a
	 * payload from index 4 whose last byte is the checksum. The length counts the bytes after the
	 * command byte, checksum included.
	 */
	@Override
	public synchronized CMD ParseCommand(byte[] cmdData) 
	{
		CMD   retCmd = CMD.CMD_MAX;
		m_error = ERROR.ERROR_UNKNOW;
		if( cmdData == null )
		{
			return retCmd;
		}
		if( cmdData.length < 5 )
		{
			return retCmd;
		}
		int iDataLen = 0;
		int iVaildDataLen = 0;
		// Safe to read before the head check because frames shorter than 5 bytes were already
		// rejected.
		byte bFlag = cmdData[3];
		//head
		if( cmdData[0] != (byte)0x8F )
		{
			return retCmd;
		}
		//datalen
		iDataLen = (cmdData[1] << 8) & 0xFF00;
		iDataLen = iDataLen | (cmdData[2] & 0xFF);
		// Bytes beyond iDataLen + 4 are ignored rather than rejected.
		if( iDataLen < 1 || iDataLen + 4 > cmdData.length )
		{
			return retCmd;
		}
		// Payload length without the trailing checksum byte; with iDataLen 5 this is 4.
		iVaildDataLen = iDataLen - 1;
		//check
		if( CheckXORSum( cmdData ,iDataLen + 4 ) != (byte)0x00 )
		{
			m_error = ERROR.ERROR_CHECK;
			return retCmd;
		}
		byte[] data;
		//parse detail data
		switch(bFlag)
		{
		// The rand and auth cases pass the checksum along as the last byte; their parsers read
		// only leading bytes.
		case (byte)0x2F:
		    data = new byte[iDataLen];
		    System.arraycopy(cmdData, 4, data, 0,
		            iDataLen);
			retCmd = GetRandDetails( data ,iDataLen );
			break;
		case 0x30:
			data = new byte[iDataLen];
            System.arraycopy(cmdData, 4, data, 0,
                    iDataLen);
			retCmd = GetAuthDetails( data ,iDataLen );
			break;
		// KSN and card-data replies use the valid length so the checksum byte is not taken as
		// data.
		case 0x21:{
                data = new byte[iVaildDataLen];
                System.arraycopy(cmdData, 4, data, 0,
                        iVaildDataLen);
                retCmd = GetKsnDetails( data ,iVaildDataLen );
            }
            break;
		case 0x22:
			// Accepted only if the frame matches the template byte for byte, including byte 4 and
			// the checksum; otherwise the result is CMD_MAX and the error stays ERROR_UNKNOW.
			if( isEquals( cmdData, 0, STR_FROM_CARD, STR_FROM_CARD.length ) )
			retCmd = CMD.CMD_FROM_CARD;
			break;
		case 0x23:{
	            data = new byte[iVaildDataLen];
	            System.arraycopy(cmdData, 4, data, 0,
	                    iVaildDataLen);
	            retCmd = GetCardDetails( data ,iVaildDataLen );
			}
			break;
		// Timeout, finish and abnormal replies carry no payload that is read here.
		case 0x24:
			retCmd = CMD.CMD_FROM_TIMEOUT;
			break;
		case 0x25:
			retCmd = CMD.CMD_FROM_FINISH;
			break;
		case 0x20:
			retCmd = CMD.CMD_FROM_ABNORMAL;
			break;
		// Unknown command byte; the result stays CMD_MAX.
		default:
			m_error = ERROR.ERROR_CMD;
			break;
		}
		// Any recognised result overrides error codes set by the detail parsers. GetCardDetails
		// never sets m_error, so its failures leave ERROR_UNKNOW.
		if( retCmd != CMD.CMD_MAX )
		{
			m_error = ERROR.ERROR_SUCCESS;
		}
		return retCmd;
	}

	@Override
	public synchronized byte[] GetPassthroughData()
	{
		// Returns null on every call.
		return null;
	}

	@Override
	public synchronized byte[] GetCommandWithParam(CMD cmd, byte[] param)
	{
		byte[] cmdData = null;
		switch(cmd)
		{
		case CMD_TO_AUTH:
			// Only CMD_TO_AUTH uses param, and only at exactly 12 bytes, which fill indexes 5..16
			// of the 18-byte template. Any other length returns null. Every other command ignores
			// param.
			if( param.length == 12 )
			{
				// The clone keeps the shared template unchanged across calls.
				cmdData = STR_TO_AUTH.clone();
                System.arraycopy(param, 0, cmdData, 5,
                        param.length);
				cmdData[4] = m_commType;
				cmdData[cmdData.length-1] = CheckXORSum( cmdData ,cmdData.length-1);
			}
			break;
		default:
			cmdData = GetCommand( cmd );
			break;
		}
		return cmdData;
	}

	/**
	 * Supports five commands and returns null for any other. Each result is a fresh copy with byte
	 * 4 set to m_commType and the last byte set to the XOR of all bytes before it.
	 */
	@Override
	public synchronized byte[] GetCommand(CMD cmd)
	{
		byte[] retCmd = null;
		byte[] cmdData = null;
		switch(cmd)
		{
		case CMD_TO_RAND:
			cmdData = STR_TO_RAND;
			break;
		case CMD_TO_ID:
			cmdData = STR_TO_ID;
			break;
		case CMD_TO_CARD:
			cmdData = STR_TO_CARD;
			break;
		case CMD_TO_DATA:
			cmdData = STR_TO_DATA;
			break;
		case CMD_TO_FINISH:
			cmdData = STR_TO_FINISH;
			break;
		default:
			break;
		}
		if( cmdData != null )
		{
			retCmd = cmdData.clone();
			retCmd[4] = m_commType;
			retCmd[retCmd.length-1] = CheckXORSum( retCmd ,retCmd.length-1);
		}
		return retCmd;
	}

	/**
	 * GetKsn returns the KSN from whichever of an ID reply or a card-data reply was parsed last; a
	 * card-data reply with no KSN leaves it as an empty string.
	 */
	@Override
	public synchronized String GetKsn() 
	{
		return m_ksnString;
	}

	@Override
	public synchronized String GetFormatID() 
	{
		return m_formatIDString;
	}

	@Override
	public synchronized String GetEncTracks() 
	{
		return m_encTracksString;
	}

	@Override
	public synchronized int GetTrack1Length() 
	{
		return m_track1Length;
	}

	@Override
	public synchronized int GetTrack2Length() 
	{
		return m_track2Length;
	}

	@Override
	public synchronized int GetTrack3Length() 
	{
		return m_track3Length;
	}

	@Override
	public synchronized String GetRandomNumber() 
	{
		return m_randomNumberString;
	}

	@Override
	public synchronized String GetMaskedPAN() 
	{
		return m_maskedPANString;
	}

	@Override
	public synchronized String GetExpiryDate() 
	{
		return m_expiryDateString;
	}

	@Override
	public synchronized String GetCardHolderName() 
	{
		return m_cardHolderNameString;
	}

	@Override
	public synchronized ERROR GetError() 
	{
		// Reflects only the most recent ParseCommand call; GetCommand and GetCommandWithParam
		// never change it.
		return m_error;
	}
    @Override
    public synchronized String GetRand()
    {
        // Set only by a rand reply and not cleared by later card-data parsing.
        return m_randString;
    }
    @Override
    public synchronized String GetAuth()
    {
        // Set only by a successful auth reply with a zero flag byte.
        return m_authString;
    }
}
