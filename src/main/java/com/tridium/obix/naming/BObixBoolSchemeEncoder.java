/*
 * Writes an obix:Range list with exactly two entries, named from the trueText and falseText
 * facets. Either entry falls back to true or false when its facet is absent. The facets are
 * captured at construction by the bool sub-scheme, and encode streams the opening list, the two
 * entries and the closing tag in that order.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.Obj;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixBoolSchemeEncoder is used to encode the obix:Range
 * based on the trueText/falseText facets.
 */
@NiagaraType
public class BObixBoolSchemeEncoder
  extends BObject
  implements BIObixEncodable
{

  BObixBoolSchemeEncoder(BFacets facets)
  {
    this.facets = facets;
  }

////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////       

  public void encode(ObixEncoder out, Context cx)
  {
    // <list is="obix:Range" href="...">
    Obj obj = new Obj();
    // One Obj is reused for the list header, each entry and the closing tag. It is set up as a
    // list here and again before endElem, so the closing tag matches the opening one.
    obj.initList(null, null);
    obj.setIs("obix:Range");
    obj.setHref(out.getHref());
    obj.write(out, true);

    // tag with name trueText/falseText
    String text = facets.gets("trueText", null);
    // Facets are read as strings with a null default, so a missing trueText gives an entry named
    // true, while trueText=On gives an entry named On.
    if (text == null) text = "true";
    obj.reset().setName(text).write(out, false);
    text = facets.gets("falseText", null);
    if (text == null) text = "false";
    obj.reset().setName(text).write(out, false);
          
    // </list>
    obj.initList(null, null).endElem(out);
  } 
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixBoolSchemeEncoder.class);
  
  /**
   * Set once by the package-private constructor and must be non-null, since encode reads it
   * without a check.
   */
  BFacets facets;
  
}
