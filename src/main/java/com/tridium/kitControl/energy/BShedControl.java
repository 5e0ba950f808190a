package com.tridium.kitControl.energy;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BShedControl drives a set of boolean outputs (out1 .. outN) from a shed level.
 * Outputs up to the current shed level are shed; the others are released.
 */
public class BShedControl
  extends BComponent
{

//region Property "numberLevels"

  public static final Property numberLevels = newProperty(0, 16, BFacets.makeInt(1, 32));

  /**
   * Number of shed levels, which is also the number of outputs.
   */
  public int getNumberLevels() { return getInt(numberLevels); }
  public void setNumberLevels(int v) { setInt(numberLevels, v, null); }

//endregion Property "numberLevels"

//region Property "shedEnable"

  public static final Property shedEnable = newProperty(0, true, null);

  public boolean getShedEnable() { return getBoolean( shedEnable ); }
  public void setShedEnable(boolean v) { setBoolean(shedEnable, v, null ); }

//endregion Property "shedEnable"

//region Property "primaryShedLevel"

  public static final Property primaryShedLevel = newProperty(8, new BStatusNumeric(), null);

  /**
   * Used when linked, valid and not negative; otherwise the secondary shed level is used.
   */
  public BStatusNumeric getPrimaryShedLevel() { return (BStatusNumeric)get(primaryShedLevel); }
  public void setPrimaryShedLevel(BStatusNumeric v) { set(primaryShedLevel, v, null); }

//endregion Property "primaryShedLevel"

//region Property "secondaryShedLevel"

  public static final Property secondaryShedLevel = newProperty(8, new BStatusNumeric(), null);

  public BStatusNumeric getSecondaryShedLevel() { return (BStatusNumeric)get(secondaryShedLevel); }
  public void setSecondaryShedLevel(BStatusNumeric v) { set(secondaryShedLevel, v, null); }

//endregion Property "secondaryShedLevel"

//region Property "status"

  public static final Property status = newProperty(0, "", null);

  /**
   * Current state of the load shed.
   */
  public String getStatus() { return getString(status); }
  public void setStatus(String v) { setString(status, v, null); }

//endregion Property "status"

//region Action "calculate"

  public static final Action calculate = newAction(4, null);

  /**
   * Recalculates the outputs and the status.
   */
  public void calculate() { invoke(calculate, null, null); }

//endregion Action "calculate"

//region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BShedControl.class);

//endregion Type

//region Newly Added Functionality

  int baseLevel;
  int mode;
  int previousLevel;
  int shedLevel;
  protected final static int SHED_LEVEL =1;
  protected final static int SHEDDING_LEVEL =2;
  protected final static int RESTORING_LEVEL =3;
  protected final static int DISABLED =4;
  protected final static int ALL_SHED =5;
  protected final static int ALL_RESTORED =6;

  /**
   * Start method.
   */
  public void started()
    throws Exception
  {
    super.started();
    if (isRunning() && Sys.atSteadyState())
    {
      addRemoveOutputs();
      doCalculate();
    }
  }

  /**
   * The changed event is fired whenever a property of this object changes.
   */
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    if (!Sys.atSteadyState() || !isRunning())
    {
      return;
    }

    if (property.equals(numberLevels))
    {
      addRemoveOutputs();
      doCalculate();
    }

    if (property.equals(shedEnable)  ||
            property.equals(primaryShedLevel)  ||
            property.equals(secondaryShedLevel) )
    {
      doCalculate();
    }
  }

  /**
   * Recalc the outputs when a link is removed.
   */
  public void removed(Property property, BValue oldValue, Context context)
  {
    // Removing the link to primaryShedLevel switches the source to the secondary level, so the
    // outputs are recalculated straight away.
    if (oldValue instanceof BLink)
    {
      doCalculate();
    }
  }

  private void addRemoveOutputs()
  {
    int numOuts = getNumberLevels();
    // Walks all 32 possible outputs so that lowering numberLevels removes any outputs above the
    // new count.
    for (int i = 1; i <= 32; i++)
    {
      if (i <= numOuts)
      {
        if (getSlot("out" + i) == null)
        {
          Property prop = add("out" + i, getAutoValue());
          // New outputs start in the auto value and get the same flag bit 8 that the linked input
          // properties use.
          setFlags(prop, getFlags(prop) | 8);
        }
      }
      else
      {
        if (getSlot("out" + i) != null)
        {
          remove("out" + i);
        }
      }
    }
  }

  public void doCalculate()
  {
    // The primary level is used only when it is linked, has a valid status and is not negative;
    // otherwise the secondary value is used without any check.
    if ((getLinks(primaryShedLevel).length != 0) && (getPrimaryShedLevel().getStatus().isValid())
        && (!(getPrimaryShedLevel().getValue() < 0)))
    {
      // A fractional level is truncated toward zero, so 2.9 sheds outputs 1 and 2.
      shedLevel=((int) getPrimaryShedLevel().getValue());
    }
    else
    {
      shedLevel = ((int) getSecondaryShedLevel().getValue()) ;
    }
    for (int i = 1; i <= getNumberLevels(); i++)
    {
      // Output i is shed when the level is at least i; level 0 or disabled shedding returns every
      // output to auto.
      if ( getShedEnable() && shedLevel >= i)
      {
        set("out" + i, getShedValue());
      }
      else
      {
        set("out" + i, getAutoValue());
      }
    }
    mode = SHED_LEVEL;
    if (!getShedEnable())
    {
      mode= DISABLED;
      // When disabled the level is recorded as 0, so after re-enabling any level above 0 reports
      // as shedding.
      shedLevel=0;
    }
    else if (shedLevel == 0)
    {
      mode= ALL_RESTORED;
    }
    else if (shedLevel >= getNumberLevels())
    {
      mode= ALL_SHED;
    }
    else if (shedLevel > previousLevel)
    {
      mode = SHEDDING_LEVEL;
    }
    else if (shedLevel < previousLevel)
    {
      mode = RESTORING_LEVEL;
    }
    // previousLevel carries the trend over to the next calculation; an unchanged level keeps the
    // SHED_LEVEL status.
    previousLevel = shedLevel;
    switch (mode)
    {
      case SHEDDING_LEVEL :
        setStatus(SHEDDING_LEVEL_MSG + ' ' + shedLevel);
        break;
      case RESTORING_LEVEL :
        // When restoring, the status names the level one above the current one, so dropping from 5
        // to 3 reports 4.
        setStatus(RESTORING_LEVEL_MSG + ' ' +  (shedLevel + 1));
        break;
      case DISABLED :
        setStatus(DISABLED_MSG);
        break;
      case ALL_SHED :
        setStatus(ALL_SHED_MSG);
        break;
      case ALL_RESTORED :
        setStatus(ALL_RESTORED_MSG);
        break;
      default :
        setStatus(SHED_LEVEL_MSG + ' ' + shedLevel);
        break;
    }
  }

  private BStatusBoolean getAutoValue()
  {
    // Auto means false with status bit 64, which separates it from the shed value's plain false.
    return new BStatusBoolean(false, BStatus.make(64));
  }

  private BStatusBoolean getShedValue()
  {
    return new BStatusBoolean(false);
  }

  protected static String SHED_LEVEL_MSG = Lexicon.make("kitControl").getText("shedControl.shedLevel");
  protected static String SHEDDING_LEVEL_MSG = Lexicon.make("kitControl").getText("shedControl.sheddingLevel");
  protected static String RESTORING_LEVEL_MSG = Lexicon.make("kitControl").getText("shedControl.restoringLevel");
  protected static String DISABLED_MSG = Lexicon.make("kitControl").getText("shedControl.disabled");
  protected static String ALL_SHED_MSG = Lexicon.make("kitControl").getText("shedControl.allShed");
  protected static String ALL_RESTORED_MSG = Lexicon.make("kitControl").getText("shedControl.allRestored");
}
