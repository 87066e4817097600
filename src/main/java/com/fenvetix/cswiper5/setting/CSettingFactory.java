/*
 * Gives a new CSetting with its defaults on every call; no instance is shared.
 */
package com.fenvetix.cswiper5.setting;

public class CSettingFactory {

    /**
     * A new setting with the defaults: CFenvetixInstructEx, MH1601Encode, MH1601PlayThread and
     * MH1601IODecode at 44100 Hz.
     */
    public static CSetting create() {
        return new CSetting();
    }
}
