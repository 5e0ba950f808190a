/*
 * Defines a fixed set of five node types for an IP-based LON network, each identified by an
 * ordinal from 0 to 4. Callers get the shared constants through make by ordinal or by tag, or
 * through makeValid, which maps out-of-range ordinals to uninitialized.
 */
package com.tridium.lonIp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BIpLonNodeTypeEnum extends BFrozenEnum
{
     /**
      * The ordinals are contiguous, so makeValid can bound-check them with just the first and
      * last.
      */
     public static final int  UNINITIALIZED                = 0;
     public static final int  NON_IP_TO_IP_ROUTER          = 1;
     public static final int  IP_CHANNEL_NODE              = 2;
     public static final int  IP_CHANNEL_PROXY             = 3;
     public static final int  IP_TO_IP_ROUTER              = 4;
        
    //////////////////////////////////////////////////////////////////
    // Enum
    //////////////////////////////////////////////////////////////////
        
    public static final BIpLonNodeTypeEnum  uninitialized                = new BIpLonNodeTypeEnum(UNINITIALIZED);
    public static final BIpLonNodeTypeEnum  NonIpToIpRouter              = new BIpLonNodeTypeEnum(NON_IP_TO_IP_ROUTER);
    public static final BIpLonNodeTypeEnum  IpChannelNode                = new BIpLonNodeTypeEnum(IP_CHANNEL_NODE);
    public static final BIpLonNodeTypeEnum  IpChannelProxy               = new BIpLonNodeTypeEnum(IP_CHANNEL_PROXY);
    public static final BIpLonNodeTypeEnum  IpToIpRouter                 = new BIpLonNodeTypeEnum(IP_TO_IP_ROUTER);
    
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BIpLonNodeTypeEnum.class);
        
    /**
     * Get the enum for the given ordinal.
     */
    public static BIpLonNodeTypeEnum make(int ordinal)
    {
        // The uninitialized constant only serves as a handle to the range that every constant of
        // this enum shares; the ordinal is looked up there.
        return (BIpLonNodeTypeEnum)uninitialized.getRange().get(ordinal, false);
    }
        
    public static BIpLonNodeTypeEnum make(String tag)
    {
        // Looks the tag up in the same shared range.
        return (BIpLonNodeTypeEnum)uninitialized.getRange().get(tag);
    }
        
    private BIpLonNodeTypeEnum(int ordinal)
    {
        super(ordinal);
    }
        
    
    /**
     * makeValid.
     */
    public static BIpLonNodeTypeEnum makeValid( int ordinal )
    {
        // Values above the highest type or below zero fall back to uninitialized.
        if( ordinal < UNINITIALIZED || ordinal > IP_TO_IP_ROUTER) { return uninitialized; }
        // For example, makeValid(3) returns IpChannelProxy and makeValid(7) returns uninitialized.
        return BIpLonNodeTypeEnum.make( ordinal );
    }
}
