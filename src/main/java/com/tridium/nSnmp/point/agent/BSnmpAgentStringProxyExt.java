package com.tridium.nSnmp.point.agent;

import com.tridium.nSnmp.datatypes.BSnmpAgentStringDefaultValue;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.util.SnmpUtil;

import javax.baja.control.BStringPoint;
import javax.baja.status.BStatusString;
import javax.baja.sys.Action;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSnmpAgentStringProxyExt extends BSnmpAgentProxyExt
{
  /*-
  class BSnmpAgentStringProxyExt
  {
    properties
    {
      defaultValue: BSnmpAgentStringDefaultValue
    }
    actions
    {
      resetPointToDefault()
    }
  }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------+*/

////////////////////////////////////////////////////////////////
// Property "defaultValue"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>defaultValue</code> property.
   * @see #getDefaultValue
   * @see #setDefaultValue
   */
  public static final Property defaultValue = newProperty(0, new BSnmpAgentStringDefaultValue(), null);

  /**
   * Get the <code>defaultValue</code> property.
   * @see #defaultValue
   */
  public BSnmpAgentStringDefaultValue getDefaultValue() { return (BSnmpAgentStringDefaultValue)get(defaultValue); }

  /**
   * Set the <code>defaultValue</code> property.
   * @see #defaultValue
   */
  public void setDefaultValue(BSnmpAgentStringDefaultValue v) { set(defaultValue, v, null); }

////////////////////////////////////////////////////////////////
// Action "resetPointToDefault"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>resetPointToDefault</code> action.
   * @see #resetPointToDefault()
   */
  public static final Action resetPointToDefault = newAction(0, null);

  /**
   * Invoke the <code>resetPointToDefault</code> action.
   * @see #resetPointToDefault
   */
  public void resetPointToDefault() { invoke(resetPointToDefault, null, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }


  public static final Type TYPE = Sys.loadType(BSnmpAgentStringProxyExt.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------+*/

  public void started() throws Exception
  {
    super.started();
    // Writable points take their value from the station, so the default and reset slots are
    // hidden; read-only points start from the stored default.
    if (getParentPoint().isWritablePoint())
    {
      setFlags(defaultValue, Flags.HIDDEN);
      setFlags(resetPointToDefault, Flags.HIDDEN);
    }
    else
    {
      doResetPointToDefault();
    }
  }

  public void doResetPointToDefault()
  {
    // Publishes the configured default as the point's input value with ok status.
    readOk(new BStatusString(getDefaultValue().getDefaultValue()));
  }

  public SnmpVar getValue()
  {
    BStringPoint pnt = ((BStringPoint)getParentPoint());
    // Encodes the point's current output string with this extension's variable type.
    return SnmpUtil.getSnmpVar(pnt.getOutStatusString().getValue(), getVariableType());

  }

  public void tryDecodeForSet(SnmpVar var) throws Exception
  {
    // Decodes only to find out whether it throws; the result is discarded.
    SnmpUtil.getString(var);
  }

  /**
   * The value passed in is in the encoding and representation specified by the variable type.  This
   * method converts the SnmpVar argument into a string, sends it as a read ok value, stores it as
   * the default value if auto set is on, and returns the resulting point value.
   */
  public SnmpVar setValue(SnmpVar var)
  {
    try
    {
      // Decoding failures land in the catch, which marks the point faulted and returns null.
      String sval = SnmpUtil.getString(var);

      readOk(new BStatusString(sval));
      // With auto set on, the received value becomes the default restored on next start or reset.
      if (getDefaultValue().getAutoSet())
      {
        getDefaultValue().setDefaultValue(sval);
      }
      // Executing the point first lets getValue report the resulting output, not the stale one.
      getParentPoint().doExecute();

      return getValue();
    }
    catch (Exception e)
    {
      readFail(e.getMessage());
      return null;
    }
  }

}
