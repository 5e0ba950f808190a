/*
 * Packs an ACE execution level and execution order into the single int the runtime uses,
 * delegating packing and unpacking to BAceComponent, and exposes the pair for editing. make(level,
 * order) packs, getLevel and getExecOrder unpack on each read, and getValue and make(int) pass the
 * packed int straight through for BIAceInteger. Binary and string serialization store the unpacked
 * pair instead of the packed int, and the decoders repack it through make.
 */
package com.tridium.ace.datatypes;

import com.tridium.ace.component.BAceComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The ACE runtime treats exeParam as a single int packing
 * the level and the execution order. <p>
 * BExeParam is used in editing contexts to make this easier to work with.
 */
@NiagaraType
public final class BExeParam
  extends BSimple
  implements BIAceInteger
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExeParam.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BExeParam(int v) 
  {
    value = v;
  }
  
  public static BExeParam make(int level, int exeOrder)
  {
    return(new BExeParam(BAceComponent.toExeParam(level, exeOrder)));
  }
  
////////////////////////////////////////////////////////////////
// BSimple
//////////////////////////////////////////////////////////////// 

  public String toString(Context cx)
  {
    // Level 0 prints no level part, and other levels print one higher than stored: level 2 with
    // order 7 reads "level:3 order:7", while level 0 with order 7 reads "order:7".
    return (getLevel() > 0 ? "level:" + (getLevel() + 1) + " " : "") +     
      "order:" + getExecOrder();
  }
  
////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////// 

  public int getLevel() { return BAceComponent.getLevel(value); }
  public int getExecOrder() { return BAceComponent.getExecOrder(value); }
  
////////////////////////////////////////////////////////////////
// BIAceInteger
////////////////////////////////////////////////////////////////  
 
  public BIAceInteger make(int value) { return new BExeParam(value); }
  public int getValue() { return value; }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////  
 
  public int hashCode() { return toString(null).hashCode(); }
  public boolean equals(Object obj)
  {
    // Compares packed ints, so equal level and order give equal values and the same toString text
    // that hashCode uses.
    if (obj instanceof BExeParam)
    { 
      return ((BExeParam)obj).getValue() == value;
    }
    return false;
  }
  
  ////////////////////////////////////////////////////////////////
  // Serialization 
  ////////////////////////////////////////////////////////////////  
    
  public void encode(DataOutput out)
     throws IOException
  {
    // Writes level and then order as two separate ints, not the packed value.
    out.writeInt(getLevel());
    out.writeInt(getExecOrder());
  }
  
  public BObject decode(DataInput in)
     throws IOException
  {   
    // Java evaluates the arguments left to right, so the first int read is the level and the
    // second is the order, matching encode.
    return BExeParam.make(in.readInt(), in.readInt());
  }
  
  public String encodeToString() 
      throws IOException
  {
    // Text form is "level:order" with the stored level rather than the displayed one, so level 2
    // with order 7 gives "2:7".
    return getLevel() + ":" + getExecOrder();
  }
  
  public BObject decodeFromString(String s)
     throws IOException
  {
    int pos = s.indexOf(':');
    // Any text up to an '=' is skipped, and with no '=' indexOf gives -1, so the level starts at
    // index 0. Both "2:7" and "exe=2:7" give level 2 and order 7. A string with no ':' makes
    // substring throw, and non-numeric parts make parseInt throw.
    int lev = Integer.parseInt(s.substring(s.indexOf('=') + 1, pos).trim());
    int order = Integer.parseInt(s.substring(pos + 1).trim());
   
    return BExeParam.make(lev, order);
  }

////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////// 

  private int value;
  
  /**
   * Default value
   */
  public static final BExeParam DEFAULT = new BExeParam(0);
  
}
