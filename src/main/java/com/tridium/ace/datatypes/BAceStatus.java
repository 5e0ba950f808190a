/*
 * Wraps a BStatus as an immutable simple value so that a status can be held in an ACE slot as an
 * integer through BIAceInteger. Instances come from make(BStatus), from DEFAULT, or from make(int)
 * on an existing instance, which builds a fresh status from a bit mask. Display text, equality,
 * hashing, and both binary and string serialization all delegate to the wrapped status.
 */
package com.tridium.ace.datatypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAceStatus is used to represent a status value
 * in an ACE slot value.
 */
@NiagaraType
public final class BAceStatus
  extends BSimple
  implements BIAceInteger
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceStatus.class);

////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////// 

  private BAceStatus(int bits)
  {
    // The int form treats the value as BStatus bits, the same kind of value that getValue reports
    // from getBits.
    this.status = BStatus.make(bits);
  }
  
  private BAceStatus(BStatus status)
  {
    this.status = status;
  }
  
  public static BAceStatus make(BStatus status)
  {
    // The given status is stored as is, with no copy and no null check, so a null status would
    // fail later on first use.
    return new BAceStatus(status);
  }
  
////////////////////////////////////////////////////////////////
// BSimple
//////////////////////////////////////////////////////////////// 

  public String toString(Context cx)
  {
    return this.status.toString(cx);
  }  

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////  
  
  public BStatus getStatus()
  {
    // Returns the wrapped status object itself.
    return this.status;
  }
  
////////////////////////////////////////////////////////////////
// BIAceInteger
////////////////////////////////////////////////////////////////  
 
  public BIAceInteger make(int value) { return new BAceStatus(value); }
  public int getValue() { return status.getBits(); }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////  
 
  public boolean equals(Object obj)
  {
    // Equality compares the wrapped statuses, so two separate wrappers made from equal statuses
    // are equal.
    if (obj instanceof BAceStatus)
      return ((BAceStatus)obj).getStatus().equals(this.status);
    return false;
  }
  
  /**
   * Hashes the status text rendered with a null context, not the status bits.
   */
  public int hashCode() { return toString(null).hashCode(); }
      
////////////////////////////////////////////////////////////////
// Serialization 
////////////////////////////////////////////////////////////////  
  
   public void encode(DataOutput encoder)
      throws IOException
   {
      // Binary form is exactly the wrapped status's encoding, with nothing added for the wrapper.
      this.status.encode(encoder);
   }

   public BObject decode(DataInput decoder)
      throws IOException
   {
      // Decoding reads through the wrapped status and returns a new wrapper, leaving this instance
      // unchanged as a simple value should.
      return new BAceStatus((BStatus)(this.status.decode(decoder)));
   }


   public String encodeToString() 
       throws IOException
   {
      // String form is the wrapped status's own string encoding, so it can be read back by
      // decodeFromString.
      return this.status.encodeToString();
   }
   
   public BObject decodeFromString(String str)
      throws IOException
    {
       // Like decode, this builds a new wrapper around the parsed status rather than changing this
       // one.
       return new BAceStatus((BStatus)(this.status.decodeFromString(str)));
    }
  
////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////// 
 
    static public final BAceStatus DEFAULT = new BAceStatus(BStatus.DEFAULT);
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private BStatus status;  
  
}
