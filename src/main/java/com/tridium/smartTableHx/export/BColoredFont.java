/*
 * Stores a font together with a foreground and a background color as one struct value, defaulting
 * to bold 20pt Arial in black on white. The two make factories build instances, and the text form
 * shows only the encoded font, not the colors.
 */
package com.tridium.smartTableHx.export;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BColoredFont extends BStruct{
  public static final Property font = newProperty(8, BFont.make("bold 20pt Arial"), null);
  public BFont getFont() { return (BFont)get(font); }
  public void setFont(BFont v) { set(font, v, null); }

  public static final Property backgroundColor = newProperty(8, BColor.white, null);
  public BColor getBackgroundColor() { return (BColor)get(backgroundColor); }
  public void setBackgroundColor(BColor v) { set(backgroundColor, v, null); }

  public static final Property foregroundColor = newProperty(8, BColor.black, null);
  public BColor getForegroundColor() { return (BColor)get(foregroundColor); }
  public void setForegroundColor(BColor v) { set(foregroundColor, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColoredFont.class);

  /**
   * The arguments are given foreground first, then background; the setter order below does not
   * matter because each property is set on its own.
   */
  public static BColoredFont make(BFont font, BColor fg, BColor bg)
  {
    BColoredFont coloredFont = new BColoredFont();
    coloredFont.setFont(font);
    coloredFont.setBackgroundColor(bg);
    coloredFont.setForegroundColor(fg);
    return coloredFont;
  }
  /**
   * Colors keep their defaults, so the result is black text on a white background.
   */
  public static BColoredFont make(BFont font)
  {
    BColoredFont coloredFont = new BColoredFont();
    coloredFont.setFont(font);
    return coloredFont;
  }
  public String toString(Context cx) {
    // If encoding the font throws, the struct's default text is returned instead.
    try {
      return getFont().encodeToString();
    }
    catch (Exception e){
      return super.toString(cx);
    }
  }
}
