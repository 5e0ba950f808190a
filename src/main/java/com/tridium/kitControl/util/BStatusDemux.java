/*
 * Merges the status flags of up to five inputs, one bare status and four typed status values, and
 * exposes each flag as its own boolean output. When a slot whose name starts with "in" changes
 * while the component is running, calculate runs. It first resets any input with no link to a
 * default value, then ORs the status bits of all five inputs. Each flag of that combined status is
 * then written into the matching output's value. The outputs are updated in place through setValue
 * on the objects they already hold rather than replaced.
 */
package com.tridium.kitControl.util;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * StatusDemux is used to examine the status of an input and output
 * boolean values based on the status flags.
 *
 *
 **/
public class BStatusDemux
    extends BComponent
{
  //region Properties

/**
 Link to complete status value (that is not linked to boolean, enum, numeric or string input)
**/

  public static final Property inStatus = newProperty(258, BStatus.make(0), null);

    public BStatus getInStatus() { return (BStatus)get(inStatus); }

    public void setInStatus(BStatus v) { set(inStatus, v, null); }

/**
 Link to boolean input value
**/

  public static final Property inBoolean = newProperty(258, new BStatusBoolean(), null);

    public BStatusBoolean getInBoolean() { return (BStatusBoolean)get(inBoolean); }

    public void setInBoolean(BStatusBoolean v) { set(inBoolean, v, null); }

/**
 Link to enum input value
**/

  public static final Property inEnum = newProperty(258, new BStatusEnum(), null);

    public BStatusEnum getInEnum() { return (BStatusEnum)get(inEnum); }

    public void setInEnum(BStatusEnum v) { set(inEnum, v, null); }

/**
 Link to numeric input value
**/

  public static final Property inNumeric = newProperty(258, new BStatusNumeric(), null);

    public BStatusNumeric getInNumeric() { return (BStatusNumeric)get(inNumeric); }

    public void setInNumeric(BStatusNumeric v) { set(inNumeric, v, null); }

/**
 Link to string input value
**/

  public static final Property inString = newProperty(258, new BStatusString(), null);

    public BStatusString getInString() { return (BStatusString)get(inString); }

    public void setInString(BStatusString v) { set(inString, v, null); }

/**
            Alarm
**/

  public static final Property alarm = newProperty(266, new BStatusBoolean(), null);

    public BStatusBoolean getAlarm() { return (BStatusBoolean)get(alarm); }

    public void setAlarm(BStatusBoolean v) { set(alarm, v, null); }

/**
            Down
**/

  public static final Property down = newProperty(266, new BStatusBoolean(), null);

    public BStatusBoolean getDown() { return (BStatusBoolean)get(down); }

    public void setDown(BStatusBoolean v) { set(down, v, null); }

/**
            Fault
**/

  public static final Property fault = newProperty(266, new BStatusBoolean(), null);

    public BStatusBoolean getFault() { return (BStatusBoolean)get(fault); }

    public void setFault(BStatusBoolean v) { set(fault, v, null); }

/**
            nullStatus
**/

  public static final Property nullStatus = newProperty(266, new BStatusBoolean(), null);

    public BStatusBoolean getNullStatus() { return (BStatusBoolean)get(nullStatus); }

    public void setNullStatus(BStatusBoolean v) { set(nullStatus, v, null); }

/**
            Disabled
**/

  public static final Property disabled = newProperty(266, new BStatusBoolean(), null);

    public BStatusBoolean getDisabled() { return (BStatusBoolean)get(disabled); }

    public void setDisabled(BStatusBoolean v) { set(disabled, v, null); }

/**
            Overridden
**/

  public static final Property overridden = newProperty(266, new BStatusBoolean(), null);

    public BStatusBoolean getOverridden() { return (BStatusBoolean)get(overridden); }

    public void setOverridden(BStatusBoolean v) { set(overridden, v, null); }

/**
            unackedAlarm
**/

  public static final Property unackedAlarm = newProperty(266, new BStatusBoolean(), null);

    public BStatusBoolean getUnackedAlarm() { return (BStatusBoolean)get(unackedAlarm); }

    public void setUnackedAlarm(BStatusBoolean v) { set(unackedAlarm, v, null); }

/**
            Stale
**/

  public static final Property stale = newProperty(266, new BStatusBoolean(), null);

    public BStatusBoolean getStale() { return (BStatusBoolean)get(stale); }

    public void setStale(BStatusBoolean v) { set(stale, v, null); }

    //endregion Properties

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BStatusDemux.class);

    //endregion Type

    //region Methods
    public void started()
    {
    }


    /**
     * Reacts only while running, and only to slot names beginning with "in", which among the shown
     * slots are the five inputs. Writes to the outputs therefore never start a new calculation.
     */
    public void changed(Property property, Context context)
    {
      if (isRunning())
      {
        if (property.getName().startsWith("in"))
        {
          calculate();
        }
      }
    }

    /**
     * A flag output becomes true when that flag is set on at least one input. For example, if
     * inNumeric carries fault and inBoolean carries alarm, then fault and alarm become true and
     * the other six outputs become false.
     */
    public void calculate()
    {
      // Runs before the bits are read so that an input whose link was removed stops passing on the
      // flags of the last value it received.
      checkLinks();

      // An unlinked inStatus has just been reset to make(0), so it adds no bits to the OR.
      int statusBits = getInStatus().getBits();
      // Bitwise OR keeps every flag set on any input, and nothing on one input can clear a flag
      // raised by another.
      statusBits |= getInBoolean().getStatus().getBits();
      statusBits |= getInEnum().getStatus().getBits();
      statusBits |= getInNumeric().getStatus().getBits();
      statusBits |= getInString().getStatus().getBits();

      // Rebuilding a BStatus from the combined bits lets the standard is-methods below test each
      // flag instead of masking bits by hand.
      BStatus status = BStatus.make(statusBits);

      getAlarm().setValue(status.isAlarm());
      getFault().setValue(status.isFault());
      getOverridden().setValue(status.isOverridden());
      getDisabled().setValue(status.isDisabled());
      getNullStatus().setValue(status.isNull());
      getUnackedAlarm().setValue(status.isUnackedAlarm());
      getDown().setValue(status.isDown());
      getStale().setValue(status.isStale());
    }

    /**
     * Looks up each input slot by its name string, so renaming a property without updating these
     * strings would stop its reset.
     */
    void checkLinks()
    {
      BLink[] links;

      // A zero-length result means no link feeds this slot, so the value it holds is whatever was
      // last written to it.
      links = getLinks(getSlot("inNumeric"));
      if (links.length == 0 && !getInNumeric().equivalent(newNumeric))
      {
        // A copy of the default is set only when the value differs, so an unlinked input never
        // shares the default object.
        setInNumeric((BStatusNumeric)newNumeric.newCopy());
      }

      links = getLinks(getSlot("inBoolean"));
      if (links.length == 0 && !getInBoolean().equivalent(newBoolean))
      {
        setInBoolean((BStatusBoolean)newBoolean.newCopy());
      }

      links = getLinks(getSlot("inEnum"));
      if (links.length == 0 && !getInEnum().equivalent(newEnum))
      {
        setInEnum((BStatusEnum)newEnum.newCopy());
      }

      links = getLinks(getSlot("inString"));
      if (links.length == 0 && !getInString().equivalent(newString))
      {
        setInString((BStatusString)newString.newCopy());
      }

      // Unlike the four typed inputs, inStatus is reset whenever it is unlinked, with no check
      // that it already equals the default.
      links = getLinks(getSlot("inStatus"));
      if (links.length == 0)
      {
        setInStatus((BStatus)BStatus.make(0));
      }
    }

    /**
     * Every instance returns the same static icon.
     */
    @Override
    public BIcon getIcon() { return icon; }

    /**
     * The path is resolved through BIcon.std, so the icon comes from the standard icon set and not
     * from this class's own resources.
     */
    private static final BIcon icon = BIcon.std("control/control.png");

    /**
     * Copies of these defaults serve as the values checkLinks puts into unlinked inputs. They are instance
     * fields, so each component has its own set.
     */
    private BStatusBoolean newBoolean = new BStatusBoolean(false);
    private BStatusEnum newEnum = new BStatusEnum();
    private BStatusNumeric newNumeric = new BStatusNumeric(0.0);
    private BStatusString newString = new BStatusString("");

    //endregion Methods
}
