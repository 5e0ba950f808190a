package com.tridium.nd.sysdef;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BIComparable;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSysDefVersion models the version of a station
 * instance in a system.
 */
public final class BSysDefVersion
  extends BSimple
  implements BIComparable
{  
  /**
   * Private, so instances come only from make(), increment(), decodeFromString() and the
   * constants.
   */
  private BSysDefVersion(long creation, long version)
  {
    this.creation = creation;
    this.version = version;
  }
    
  
////////////////////////////////////////////////////////////////
// Public
////////////////////////////////////////////////////////////////
  
  /**
   * Make a new station version.
   */
  public static BSysDefVersion make()  { return new BSysDefVersion(System.currentTimeMillis(), 0); }
  
  /**
   * Return a new station version whose version is one
   * integer "later" than this station version (maintaining
   * the same creation time stamp).  IDENTITY is returned
   * unchanged.
   */
  public BSysDefVersion increment() 
  { 
    // Only the version count grows; IDENTITY stays IDENTITY so its flag meaning survives
    // increments.
    return (isIdentity()) ? IDENTITY : new BSysDefVersion(creation, version+1);
  }
  
  /**
   * Return true if this station version is "newer"
   * than the specified version.
   */
  public boolean newerThan(BSysDefVersion other)
  {
    return compareTo(other) > 0;
  }
  
  /**
   * Are we IDENTITY?
   */
  public boolean isIdentity() 
  {
    // Compared by value, so a decoded "-1;-1" counts as IDENTITY too, not only the interned
    // instance.
    return (creation == IDENTITY.creation && 
            version == IDENTITY.version);  
  }   
  
////////////////////////////////////////////////////////////////
// Encode/decode
////////////////////////////////////////////////////////////////
  
  /**
   * Reads from datainput and calls decodeFromString.
   */
  public BObject decode(DataInput  decoder)
    throws IOException
  {
    return decodeFromString(decoder.readUTF());
  }
  
  @Override
  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    { 
      // The encoded form is "creation;version", e.g. "1000;3"; a string with no ';' is rejected
      // before any number is parsed.
      int index = s.indexOf((int)';');
      if(index==-1)
        throw new IOException("Invalid SysDefVersion: " + s);
      // Both halves must parse as longs; "1000;x" or ";3" raises NumberFormatException, which is
      // rethrown below as IOException.
      long c = Long.valueOf(s.substring(0,index));
      long v = Long.valueOf(s.substring(index+1));
      return new BSysDefVersion(c,v);
    }
    catch(NumberFormatException x)
    {
      throw new IOException("Invalid SysDefVersion: " + s);
    }
  }
  
  /**
   * Writes the result of encodeToString() to the dataoutput.
   */
  public void encode(DataOutput encoder)
    throws IOException
  {
    encoder.writeUTF(encodeToString());
  }
  
  @Override
  public String encodeToString()
    throws IOException
  {
    return creation+";"+version;
  }
  
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////
  
  @Override
  public boolean equals(Object obj)
  {
    if(!(obj instanceof BSysDefVersion))
      return false;
    else
    {
      BSysDefVersion other = (BSysDefVersion)obj;
      return creation==other.creation&&version==other.version;
    }
  }
  
  @Override
  public int hashCode()
  {
    int hash = 7;
    // Folds each 64-bit field into 32 bits by XOR of its halves, in step with equals comparing
    // both fields.
    hash = 83 * hash + (int)(this.creation ^ (this.creation >>> 32));
    hash = 83 * hash + (int)(this.version ^ (this.version >>> 32));
    return hash;
  }  
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSysDefVersion.class);
  
  public int compareTo(Object o)
  {
    BSysDefVersion other = (BSysDefVersion)o;
    
    // IDENTITY compares equal to every version, so newerThan is always false when either side is
    // IDENTITY, and the ordering is not transitive across it.
    if(isIdentity()||other.isIdentity())
      return 0;
    
    // Creation time orders first, so a version from a later make() is newer than any count from an
    // earlier one, e.g. (2000;0) is newer than (1000;57).
    int ct = new Long(creation).compareTo(new Long(other.creation));
    return (ct!=0)?ct:new Long(version).compareTo(new Long(other.version));
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  /** An initial default version.  Not interned! */
  public static final BSysDefVersion DEFAULT = new BSysDefVersion(0,0);  
  
  /** A version falling at a reserved location, used as a flag;
   *  it compares equal to any other version.
   */
  public static final BSysDefVersion IDENTITY = 
      (BSysDefVersion)new BSysDefVersion(-1, -1).intern();
  
  /** Creation time */
  private long creation;
  /** Version number*/
  private long version;
}
