package com.tridium.kitControl.util;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMuxSwitch is the base of the multiplexer/switch components: the select input picks one of
 * the inputs (1 for inA through 10 for inJ) and a copy of it is passed to the output. A null or
 * out of range select gives a null output; other status bits of select are added to the output's.
 */
public abstract class BMuxSwitch
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Property "select"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code select} property.
   * Index of the selected input, 1 (inA) to 10 (inJ).
   * @see #getSelect
   * @see #setSelect
   */
  public static final Property select = newProperty(Flags.SUMMARY, new BStatusNumeric(1, BStatus.ok), null);

  /**
   * Get the {@code select} property.
   * @see #select
   */
  public BStatusNumeric getSelect() { return (BStatusNumeric)get(select); }

  /**
   * Set the {@code select} property.
   * @see #select
   */
  public void setSelect(BStatusNumeric v) { set(select, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMuxSwitch.class);

////////////////////////////////////////////////////////////////
// Switch
////////////////////////////////////////////////////////////////

  /**
   * The facets property that each subclass declares.
   */
  public BFacets getFacets() { return (BFacets)get("facets"); }

  /** A new value of the output's type with null status. */
  public abstract BStatusValue getNullInstance();

  /** The input for a select index; an index out of range gives getNullInstance(). */
  public abstract BStatusValue getInStatusValue(int select);

  public abstract void setOutput(BStatusValue value);

  public abstract BStatus getOutStatus();

  public abstract void setOutStatus(BStatus status);

  public void started()
    throws Exception
  {
    super.started();
    doSwitch();
  }

  /**
   * A change of select or of any input passes the selected input on again.
   */
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (!isRunning()) return;
    if (p == select || p.getName().startsWith("in"))
      doSwitch();
  }

  /**
   * Copy the selected input to the output.
   */
  void doSwitch()
  {
    BStatusNumeric sel = getSelect();
    BStatus s = sel.getStatus();
    BStatusValue in = s.isNull() ? getNullInstance() : getInStatusValue((int)sel.getValue());
    // an input slot is copied; a value that is no slot is the null instance
    BStatusValue v = in.getParent() != null ? (BStatusValue)in.newCopy() : in;
    if (in.getParent() == null) v.setStatus(BStatus.nullStatus);
    setOutput(v);
    if (!s.isNull() && !s.isOk())
      setOutStatus(BStatus.make(getOutStatus().getBits() | s.getBits()));
  }
}
