/*
 * Declares the command and error codes and the operations of a protocol handler: build host
 * frames, parse device replies, then read what the last reply carried.
 */
package com.fenvetix.cswiper5;

public interface IInstruct {

    /**
     * Error codes reported by GetError after ParseCommand. ERROR_SUCCESS means the last frame
     * parsed into a command.
     */
    enum ERROR {
        ERROR_SUCCESS
        ,ERROR_CHECK
        ,ERROR_CMD
        ,ERROR_LEN
        ,ERROR_FRAME
        ,ERROR_DATA
        ,ERROR_UNKNOW
        ,ERROR_MAX
    }
    /**
     * CMD_TO_ values name requests the host builds, CMD_FROM_ values name replies that
     * ParseCommand recognises, and CMD_MAX marks a rejected frame.
     */
    enum CMD {
        CMD_TO_RAND
        ,CMD_TO_ID
        ,CMD_TO_AUTH
        ,CMD_TO_AUTHCLEAN
        ,CMD_TO_CARD
        ,CMD_TO_DATA
        ,CMD_TO_FINISH
        ,CMD_TO_PASSTHROUGH
        ,CMD_FROM_RAND
        ,CMD_FROM_ID
        ,CMD_FROM_AUTH
        ,CMD_FROM_AUTHCLEAN
        ,CMD_FROM_CARD
        ,CMD_FROM_DATA
        ,CMD_FROM_FINISH
        ,CMD_FROM_TIMEOUT
        ,CMD_FROM_FINISTH
        ,CMD_FROM_ABNORMAL
        ,CMD_FROM_PASSTHROUGH
        ,CMD_MAX
    }


    /*
    * 函数功能：解析命令
    * 函数参数：命令字节数组
    * 返回值：解析出的命令，CMD_MAX表示命令不正确
    */
    public CMD ParseCommand(byte[] cmdData);

    /*
    * 获得命令
    */
    public byte[] GetCommand(CMD cmd);

    /**
     * Like GetCommand, but for requests that carry a parameter array in the data field.
     */
    public byte[] GetCommandWithParam(CMD cmd,byte[] param);

    /*
	* 返回Ksn String
	*/
    public String GetKsn();

    public String GetFormatID();

    public String GetEncTracks();

    public int GetTrack1Length();

    public int GetTrack2Length();

    public int GetTrack3Length();

    public String GetRandomNumber();

    public String GetMaskedPAN();

    public String GetExpiryDate();

    public String GetCardHolderName();

    public ERROR GetError();

    public String GetRand();

    public String GetAuth();

    public byte[] GetPassthroughData();
}
