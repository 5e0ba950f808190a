/*
 * Writes an obix:Range list with one entry per ordinal of the enum range supplied by the range
 * sub-scheme. Each entry is named by the enum's tag and carries its display tag for the caller's
 * context, in the order getOrdinals returns them. The single Obj is reused for the header, the
 * entries and the closing tag, and the reset before each entry keeps values from carrying over.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.Obj;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixRangeSchemeEncoder is used to encode the obix:Range.
 */
@NiagaraType
public class BObixRangeSchemeEncoder
  extends BObject
  implements BIObixEncodable
{

  BObixRangeSchemeEncoder(BEnumRange range)
  {
    this.range = range;
  }

////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////

  public void encode(ObixEncoder out, Context cx)
  {
    // <list is="obix:Range" href="...">
    Obj obj = new Obj();
    obj.initList(null, null);
    obj.setIs("obix:Range");
    obj.setHref(out.getHref());
    obj.write(out, true);

    // <obj name="<tag>" Display = <display name>/>
    int[] ordinals = range.getOrdinals();
    // An empty range writes only the opening and closing list tags.
    for(int ordinal : ordinals)
    {
      BEnum e = range.get(ordinal);
      obj.reset().setName(e.getTag());
      // The display tag is looked up with the encoding context, so it can vary with the caller
      // while the name stays the stable tag.
      obj.setDisplayName(e.getDisplayTag(cx));
      obj.write(out, false);
    }
          
    // </list>
    obj.initList(null, null).endElem(out);
  } 
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixRangeSchemeEncoder.class);
  
  /**
   * Set once by the constructor; encode reads it without a null check.
   */
  BEnumRange range;
  
}
