package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BBooleanSchedule is a boolean schedule component.
 */
public class BBooleanSchedule
  extends BWeeklySchedule
  implements BIBoolean
{

  /**
   * The lexicon must be initialized before TRUE_TEXT and FALSE_TEXT, and those before the facets
   * property; static fields initialize in textual order, so moving these below the property
   * declarations would hit a null lexicon.
   */
  private static final Lexicon lex = Lexicon.make(BBooleanSchedule.class);
  
  /**
   * These texts are read once at class load and baked into the default facets, so a later change
   * to the lexicon does not alter the facets of schedules already created or the default given to
   * new ones.
   */
  private static final String TRUE_TEXT = lex.getText("boolean.trueText");
  /**
   * The false text pairs with the true text above to label the two states in the default boolean
   * facets.
   */
  private static final String FALSE_TEXT = lex.getText("boolean.falseText");

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "defaultOutput"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code defaultOutput} property.
   */
  public static final Property defaultOutput = newProperty(268435712, new BStatusBoolean(false), null);

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code facets} property.
   * @see #getFacets
   */
  public static final Property facets = newProperty(268435712, BFacets.makeBoolean(TRUE_TEXT, FALSE_TEXT), null);

////////////////////////////////////////////////////////////////
// Property "out"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code out} property.
   * @see #getOut
   * @see #setOut
   */
  public static final Property out = newProperty(2313, new BStatusBoolean(false), null);
  
  
  /** Get the {@code out} property. */
  public BStatusBoolean getOut() { return (BStatusBoolean)get(out); }
  
  /** Set the {@code out} property. */
  public void setOut(BStatusBoolean v) { set(out,v,null); }

////////////////////////////////////////////////////////////////
// Property "in"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code in} property.
   * @see #getIn
   * @see #setIn
   */
  public static final Property in = newProperty(268435720, new BStatusBoolean(false, BStatus.nullStatus), null);
  
  
  /** Get the {@code in} property. */
  public BStatusBoolean getIn() { return (BStatusBoolean)get(in); }
  
  /** Set the {@code in} property. */
  public void setIn(BStatusBoolean v) { set(in,v,null); }

////////////////////////////////////////////////////////////////
// Property "nextTime"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code nextTime} property.
   * @see #getNextTime
   * @see #setNextTime
   */
  public static final Property nextTime = newProperty(2315, BAbsTime.NULL, null);
  
  
  /** Get the {@code nextTime} property. */
  public BAbsTime getNextTime() { return (BAbsTime)get(nextTime); }
  
  /** Set the {@code nextTime} property. */
  @Override
  public void setNextTime(BAbsTime v) { set(nextTime,v,null); }

////////////////////////////////////////////////////////////////
// Property "nextValue"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code nextValue} property.
   * @see #getNextValue
   * @see #setNextValue
   */
  public static final Property nextValue = newProperty(2315, new BStatusBoolean(false), null);
  
  
  /** Get the {@code nextValue} property. */
  public BStatusBoolean getNextValue() { return (BStatusBoolean)get(nextValue); }
  
  /** Set the {@code nextValue} property. */
  public void setNextValue(BStatusBoolean v) { set(nextValue,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * TYPE is loaded after all property slots are declared so that the type registers every slot
   * defined above it.
   */
  public static final Type TYPE = Sys.loadType(BBooleanSchedule.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////
// BIBoolean
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Implements BIBoolean
   * @return getOut().getValue()
   * @see #getOut()
   */
  public boolean getBoolean() { return getOut().getValue(); }
  
  /**
   * Implements BIBoolean
   * @return getFacets()
   * @see #getFacets()
   */
  public BFacets getBooleanFacets() { return getFacets(); }

//////////////////////////////////////////////////////////////////////////
// Enum access
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Implements BIBoolean
   * @return getOut().getEnum()
   * @see #getOut()
   */
  public BEnum getEnum() { return getOut().getEnum(); }

  /**
   * Implements BIBoolean
   * @return getFacets()
   * @see #getFacets()
   */
  public BFacets getEnumFacets() { return getFacets(); }

  /**
   * The base schedule calls this to publish its upcoming value; this override narrows it to the
   * boolean nextValue property.
   */
  @Override
  protected void setNextVal(BStatusValue val)
  {
    // The cast assumes the caller passes a BStatusBoolean, which holds for a boolean schedule; any
    // other BStatusValue subtype throws ClassCastException here instead of being stored in
    // nextValue.
    setNextValue((BStatusBoolean)val);
  }
  
}
