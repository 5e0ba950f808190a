package javax.baja.history;

import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BRolloverValue is a struct to store a rollover value in history 
 * collection units.
 *
 */
public final class BRolloverValue
  extends BStruct
{
//  Fields
  
  /** 
   * If unspecified is true, there is no rollover value,
   * and the value field below is ignored. 
   */
  public final static Property unspecified = newProperty(0, true, null);
  public boolean getUnspecified() { return getBoolean(unspecified); }
  public void setUnspecified(boolean v) { setBoolean(unspecified, v, null); }
  
  /** Rollover value in collection units */
  public final static Property value = newProperty(0, 0.0, null);
  /**
   * Only meaningful when getUnspecified() is false.
   */
  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }
  
  
//  Sys  
  
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BRolloverValue.class);

  public String toString(Context cx)
  {
    // When unspecified, the numeric value is ignored and the lexicon text is shown instead.
    if (getUnspecified()) return unspecifiedTxt.getText(cx);
    return Double.toString(getValue());
  }

  // Lexicon
  private static final LexiconText unspecifiedTxt = LexiconText.make("history", "rollover.unspecified");  
}
