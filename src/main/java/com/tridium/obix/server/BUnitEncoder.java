/*
 * Writes a unit as an obix:Unit object whose children are its description, symbol, seven-exponent
 * dimension, scale and offset. One Obj is reused for every element. write(out, true) opens an
 * element that a later endElem closes, so the open and close calls must stay paired in this order.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.Obj;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/**
 * BUnitEncoder stores a BUnit and knows how to encode
 * it out to obix.
 */
@NiagaraType
public class BUnitEncoder
  extends BObject
  implements BIObixEncodable
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnitEncoder.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BUnitEncoder() {}

  public BUnitEncoder(BUnit unit)
  {
    // Stored as given; encode reads it directly.
    this.unit = unit;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(ObixEncoder out, Context cx)
  {
    BUnit   u   = unit;
    Obj obj = new Obj();
    obj.setHref(out.getHref());
    obj.setIs("obix:Unit");
    obj.write(out, true);
    // The description carries the unit name, and its display text is the name looked up through
    // the context.
    obj.initStr("description", u.getUnitName());
    obj.setDisplay(u.getUnitName(cx));
    obj.write(out, false);
    obj.initStr("symbol", u.getSymbol()).write(out, false);

    obj.initObj("dimension").write(out, true);
    BDimension d = u.getDimension();
    // The seven base-dimension exponents follow; for example, meters per second gives m 1 and sec
    // -1, with the rest 0.
    obj.initInt("kg",  d.getKilogram()).write(out, false);
    obj.initInt("m",   d.getMeter()).write(out, false);
    obj.initInt("sec", d.getSecond()).write(out, false);
    obj.initInt("K",   d.getKelvin()).write(out, false);
    obj.initInt("A",   d.getAmpere()).write(out, false);
    obj.initInt("mol", d.getMole()).write(out, false);
    obj.initInt("cd",  d.getCandela()).write(out, false);
    // Closes the dimension object. The last endElem below closes the obix:Unit element opened at
    // the start.
    obj.reset().endElem(out);

    obj.initReal("scale", u.getScale()).write(out, false);
    obj.initReal("offset", u.getOffset()).write(out, false);
    obj.reset().endElem(out);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BUnit unit;
}
