/*
 * Defines the three USM security levels as frozen enum values with ordinals 301, 302 and 304,
 * named for no authentication or privacy, authentication only, and both, defaulting to the first.
 */
package com.tridium.nSnmp.version3.securityModel.usm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
*
* Specifies the security level to be used.
* Uses the BFrozenEnum for this purpose.
*/

public final class BUsmSecurityLevel
        extends BFrozenEnum
{

    public static final int NOAUTHNOPRIV = 301;

    public static final int AUTHNOPRIV = 302;

    public static final int AUTHPRIV = 304;

    /**
     * Factory method.
     */
    public static  BUsmSecurityLevel make(int ordinal )
    {


        // Looks the ordinal up in the range all three values share, so make(302) yields
        // authNoPriv.
        return (BUsmSecurityLevel) noAuthNoPriv.getRange().get(ordinal, false);
    }

    /**
     * Private constructor.
     */
    private BUsmSecurityLevel(int ordinal)
    {
        super(ordinal);
    }

    public static final BUsmSecurityLevel noAuthNoPriv = new BUsmSecurityLevel(NOAUTHNOPRIV);

    public static final BUsmSecurityLevel authNoPriv = new BUsmSecurityLevel(AUTHNOPRIV);

    public static final BUsmSecurityLevel authPriv = new BUsmSecurityLevel(AUTHPRIV);


    /**
     * Get the type.
     */
    public Type getType()
    {

        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BUsmSecurityLevel.class);

    /**
     * Declared after noAuthNoPriv so it refers to an already built instance rather than null.
     */
    public static final BUsmSecurityLevel DEFAULT = noAuthNoPriv;


}
