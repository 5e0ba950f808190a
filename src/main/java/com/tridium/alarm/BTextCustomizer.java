package com.tridium.alarm;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Changes a text (such as the source name of an alarm from another station) by its op: the
 * text format is formatted against the customizer and put before, after or in place of the text.
 */
public class BTextCustomizer
  extends BStruct
{
  public static final Property op = newProperty(0, BTextOp.useExisting, null);
  public BTextOp getOp() { return (BTextOp)get(op); }
  public void setOp(BTextOp v) { set(op, v, null); }

  public static final Property text = newProperty(0, BFormat.DEFAULT, null);
  public BFormat getText() { return (BFormat)get(text); }
  public void setText(BFormat v) { set(text, v, null); }

  public BTextCustomizer() {}

  public BTextCustomizer(BTextOp op, BFormat text)
  {
    setOp(op);
    setText(text);
  }

  /** The text changed by the op. */
  public String customize(String s)
  {
    String own = getText().format(this);
    switch (getOp().getOrdinal())
    {
      case BTextOp.PREPEND: return own + s;
      case BTextOp.APPEND:  return s + own;
      case BTextOp.REPLACE: return own;
      default:              return s;
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextCustomizer.class);
}
