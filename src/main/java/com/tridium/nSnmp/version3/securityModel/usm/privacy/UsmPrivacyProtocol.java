/*
 * Defines the four USM privacy protocols, named DES, AES128, AES192 and AES256, as frozen enum
 * values with ordinals 201 to 204, defaulting to DES.
 */
package com.tridium.nSnmp.version3.securityModel.usm.privacy;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
*
* Specifies the privacy protocol to be used.
* Uses the BFrozenEnum for this purpose.
*/

public final class UsmPrivacyProtocol
        extends BFrozenEnum
        
{

    public static final int DES = 201;    
    
    public static final int AES128 = 202;
    
    public static final int AES192 = 203;
    
    public static final int AES256 = 204;
    
    /**
     * Factory method.
     */
    public static  UsmPrivacyProtocol make(int ordinal )
    {


        // Looks the ordinal up in the range all four values share, so make(204) yields aes256.
        return (UsmPrivacyProtocol) des.getRange().get(ordinal, false);
    }

    /**
     * Private constructor.
     */
    private UsmPrivacyProtocol (int ordinal)
    {
        super(ordinal);
    }

    public static final UsmPrivacyProtocol des = new UsmPrivacyProtocol(DES);
    
    public static final UsmPrivacyProtocol aes128 = new UsmPrivacyProtocol(AES128);
    
    public static final UsmPrivacyProtocol aes192 = new UsmPrivacyProtocol(AES192);
    
    public static final UsmPrivacyProtocol aes256 = new UsmPrivacyProtocol(AES256);
    
    
    /**
     * Get the type.
     */
    public Type getType()
    {

        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(UsmPrivacyProtocol.class);

    /**
     * Declared after des so it refers to an already built instance rather than null.
     */
    public static final UsmPrivacyProtocol DEFAULT = des;
}
