/*
 * Selects one of ten boolean status inputs by a numeric index and exposes the chosen one as a
 * boolean output with a status. In getInStatusValue, index values 1 through 10 map to inA through
 * inJ, and any other index yields a fresh default BStatusBoolean from getNullInstance. The
 * selected value reaches the out property through setOutput. The status, boolean, enum and string
 * views all read back from out, while the facets property supplies the true/false text for both
 * the boolean and enum views.
 */
package com.tridium.kitControl.util;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBooleanSelect
  extends BMuxSwitch
  implements BIStatus, BIBoolean
{


  ////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /*+ Identifies the text shown for the "true" and "false" states. +*/
  public static final Property facets = newProperty(0, BFacets.makeBoolean());

  /*+ This property exposes the result of the selected input passed  +*/
/*+ through from the switch.                                       +*/
  public static final Property out = newProperty(267, new BStatusBoolean(), null);

  /**
   * Out is both the switch result and the source for getStatus, getBoolean, getEnum and toString,
   * so changing how it is stored affects every read view.
   */
  public BStatusBoolean getOut() { return (BStatusBoolean)get(out); }

  public void setOut(BStatusBoolean v) { set(out, v, null); }

  /*+ Inputs selected by index 1 (inA) through 10 (inJ). +*/
  public static final Property inA = newProperty(8, new BStatusBoolean(), null);

  public BStatusBoolean getInA() { return (BStatusBoolean)get(inA); }

  public void setInA(BStatusBoolean v) { set(inA, v, null); }

  public static final Property inB = newProperty(8, new BStatusBoolean(), null);

  public BStatusBoolean getInB() { return (BStatusBoolean)get(inB); }

  public void setInB(BStatusBoolean v) { set(inB, v, null); }

  public static final Property inC = newProperty(8, new BStatusBoolean(), null);

  public BStatusBoolean getInC() { return (BStatusBoolean)get(inC); }

  public void setInC(BStatusBoolean v) { set(inC, v, null); }

  public static final Property inD = newProperty(8, new BStatusBoolean(), null);

  public BStatusBoolean getInD() { return (BStatusBoolean)get(inD); }

  public void setInD(BStatusBoolean v) { set(inD, v, null); }

  public static final Property inE = newProperty(8, new BStatusBoolean(), null);

  public BStatusBoolean getInE() { return (BStatusBoolean)get(inE); }

  public void setInE(BStatusBoolean v) { set(inE, v, null); }

  public static final Property inF = newProperty(8, new BStatusBoolean(), null);

  public BStatusBoolean getInF() { return (BStatusBoolean)get(inF); }

  public void setInF(BStatusBoolean v) { set(inF, v, null); }

  public static final Property inG = newProperty(8, new BStatusBoolean(), null);

  public BStatusBoolean getInG() { return (BStatusBoolean)get(inG); }

  public void setInG(BStatusBoolean v) { set(inG, v, null); }

  public static final Property inH = newProperty(8, new BStatusBoolean(), null);

  public BStatusBoolean getInH() { return (BStatusBoolean)get(inH); }

  public void setInH(BStatusBoolean v) { set(inH, v, null); }

  public static final Property inI = newProperty(8, new BStatusBoolean(), null);

  public BStatusBoolean getInI() { return (BStatusBoolean)get(inI); }

  public void setInI(BStatusBoolean v) { set(inI, v, null); }

  public static final Property inJ = newProperty(8, new BStatusBoolean(), null);

  public BStatusBoolean getInJ() { return (BStatusBoolean)get(inJ); }

  public void setInJ(BStatusBoolean v) { set(inJ, v, null); }

////////////////////////////////////////////////////////////////
// BMuxSwitch
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanSelect.class);

  /**
   * Returns a new default instance on each call, so the out-of-range case never hands back an
   * object held by an input property.
   */
  @Override
  public BStatusValue getNullInstance() { return new BStatusBoolean(); }

  /**
   * Final, so subclasses cannot remap the ten inputs. The index is one-based: select 3 returns
   * getInC(), and select 0 falls to the default.
   */
  @Override
  public final BStatusValue getInStatusValue(int select)
  {
    switch(select)
    {
      case 1:  return getInA();
      case 2:  return getInB();
      case 3:  return getInC();
      case 4:  return getInD();
      case 5:  return getInE();
      case 6:  return getInF();
      case 7:  return getInG();
      case 8:  return getInH();
      case 9:  return getInI();
      case 10: return getInJ();
      // Indices below 1 or above 10, such as 11, get an empty BStatusBoolean rather than an
      // exception.
      default: return getNullInstance();
    }
  }

  /**
   * The cast requires a BStatusBoolean, and any other BStatusValue subtype throws
   * ClassCastException here.
   */
  @Override
  public void setOutput(BStatusValue value) { setOut((BStatusBoolean)value); }

  @Override
  public BStatus getOutStatus() { return getOut().getStatus(); }

  /**
   * Changes the status on the object getOut() returns instead of calling setOut, so no new value
   * is passed to set.
   */
  @Override
  public void setOutStatus(BStatus status) { getOut().setStatus(status); }

  /**
   * The text form is that of the output value, formatted with the given context.
   */
  public String toString(Context cx) { return getOut().toString(cx); }


////////////////////////////////////////////////////////////////
// BIStatus
////////////////////////////////////////////////////////////////

  public BStatus getStatus() { return getOut().getStatus(); }

////////////////////////////////////////////////////////////////
// BIBoolean
////////////////////////////////////////////////////////////////

  @Override
  public boolean getBoolean() { return getOut().getValue(); }

  /**
   * The boolean and enum views report the same facets property, so the true/false text set there
   * applies to each.
   */
  @Override
  public final BFacets getBooleanFacets() { return getFacets(); }

  /**
   * The enum form is taken from the output value rather than from any input directly.
   */
  public final BEnum getEnum() { return getOut().getEnum(); }

  public final BFacets getEnumFacets() { return getFacets(); }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon() { return icon; }
  /**
   * One static icon is returned for every instance.
   */
  private static final BIcon icon = BIcon.std("control/util/switch.png");

  
}
