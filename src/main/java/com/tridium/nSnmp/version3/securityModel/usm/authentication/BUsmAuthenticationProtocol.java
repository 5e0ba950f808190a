package com.tridium.nSnmp.version3.securityModel.usm.authentication;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
*
* Specifies the authentication protocol to be used.
* Uses the BFrozenEnum for this purpose.
*/

public final class BUsmAuthenticationProtocol
        extends BFrozenEnum
{

    public static final int SHA = 101;
    
    /**
     * @category Range Factories.
     */    
    public static  BUsmAuthenticationProtocol make(int ordinal )
    {
    	return (BUsmAuthenticationProtocol) sha.getRange().get(ordinal, false);
    }
    
    /**
     * Private constructor.
     */
    private BUsmAuthenticationProtocol(int ordinal)
    {
        super(ordinal);
    }
    
    public static final BUsmAuthenticationProtocol sha = new BUsmAuthenticationProtocol(SHA);
           
    /**
     * Get the type.
     */
    public Type getType()         
    {    
    	
    	return TYPE; 
    }
    
    public static final Type TYPE = Sys.loadType(BUsmAuthenticationProtocol.class);
    
    public static final BUsmAuthenticationProtocol DEFAULT = sha;
        

}
