/*
 * Parses the reply from an unconfigured module: six uid bytes followed by one module type byte.
 * The stream and byte-array constructors both go through readData, which consumes those seven
 * bytes in that order.
 */
package com.tridium.nrio.messages;

import javax.baja.nre.util.ByteArrayUtil;

public class UnconfiguredModuleReply
  {
    public UnconfiguredModuleReply()
    {
    }

    public UnconfiguredModuleReply( byte[] statusData)
    {
        readData( new NrioInputStream( statusData));
    }

    public UnconfiguredModuleReply( NrioInputStream in)
    {
        readData( in);
    }

    public void readData( NrioInputStream in)
    {
        uid = in.readBytes( 6);
        // Masking with 0xff keeps the type within 0–255, so it is compared as an unsigned byte.
        moduleType = in.read() & 0xff;
    }

    public byte[] getUid()
    {
        return uid;
    }

    public int getModuleType()
    {
        return moduleType;
    }

    public void setUid( byte[] uid)
    {
        this.uid = uid;
    }

    public void setModuleType( int moduleType)
    {
        this.moduleType = moduleType;
    }

    public boolean isReader()
    {
        // This is true for every type code except REMOTE_IO. For example, type 9 (REMOTE_GP_IO)
        // returns true and type 8 returns false.
        return moduleType != NrioMessageConst.REMOTE_IO;
    }

    /**
     * Returns a string of useful debug information about this response.
     * @return debug string
     */
    public String toDebugString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("UnconfiguredModuleData:");
        sb.append("\n  uid        = " + ByteArrayUtil.toHexString(uid));
        sb.append("\n  moduleType = " + Integer.toHexString(moduleType));
        return sb.toString();
    }

    // protected instance variables
    protected byte[] uid = new byte[6];
    protected int moduleType;
  }
