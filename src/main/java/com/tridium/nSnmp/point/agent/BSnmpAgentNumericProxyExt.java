/*
 * Agent-side proxy for a numeric point. getValue encodes the point's number by variable type, and
 * tryDecodeForSet checks that a variable converts to a double. setValue applies the value,
 * optionally keeps it as the default, and runs the point again. Read-only points are given the
 * numeric default at start, which resetPointToDefault also restores.
 */
package com.tridium.nSnmp.point.agent;

import com.tridium.nSnmp.datatypes.BSnmpAgentNumericDefaultValue;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.util.SnmpUtil;

import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpAgentNumericProxyExt is the proxy extension for a numeric agent point.
 */
public class BSnmpAgentNumericProxyExt
  extends BSnmpAgentProxyExt
{
////////////////////////////////////////////////////////////////
// Property "defaultValue"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code defaultValue} property.
   * @see #getDefaultValue
   * @see #setDefaultValue
   */
  public static final Property defaultValue = newProperty(0, new BSnmpAgentNumericDefaultValue(), null);

  /**
   * Get the {@code defaultValue} property.
   * @see #defaultValue
   */
  public BSnmpAgentNumericDefaultValue getDefaultValue() { return (BSnmpAgentNumericDefaultValue)get(defaultValue); }

  /**
   * Set the {@code defaultValue} property.
   * @see #defaultValue
   */
  public void setDefaultValue(BSnmpAgentNumericDefaultValue v) { set(defaultValue, v, null); }

////////////////////////////////////////////////////////////////
// Action "resetPointToDefault"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code resetPointToDefault} action.
   * @see #resetPointToDefault()
   */
  public static final Action resetPointToDefault = newAction(0, null);

  /**
   * Invoke the {@code resetPointToDefault} action.
   * @see #resetPointToDefault
   */
  public void resetPointToDefault() { invoke(resetPointToDefault, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSnmpAgentNumericProxyExt.class);

  @Override
  public void started()
    throws Exception
  {
    super.started();
    // Writable points have flags 4 set on the default slot and the reset action; read-only points
    // instead start at the default.
    if (getParentPoint().isWritablePoint())
    {
      setFlags(defaultValue, 4);
      setFlags(resetPointToDefault, 4);
    }
    else
    {
      doResetPointToDefault();
    }
  }

  public void doResetPointToDefault()
  {
    // Reports the stored default as a good read value.
    readOk(new BStatusNumeric(getDefaultValue().getDefaultValue()));
  }

  @Override
  public SnmpVar getValue()
  {
    BNumericPoint pnt=(BNumericPoint)getParentPoint();
    return SnmpUtil.getSnmpVar(pnt.getNumeric(),getVariableType());
  }

  @Override
  public void tryDecodeForSet(SnmpVar v)
    throws Exception
  {
    // Conversion is attempted only for its exception; the decoded number is dropped.
    SnmpUtil.getNumeric(v);
  }

  @Override
  public SnmpVar setValue(SnmpVar v)
  {
    try
    {
      double dval = SnmpUtil.getNumeric(v);
      readOk(new BStatusNumeric(dval));
      // With autoSet on, a set of 21.5, for example, also becomes the default, so a reset restores
      // 21.5 instead of the earlier default.
      if (getDefaultValue().getAutoSet()) getDefaultValue().setDefaultValue(dval);
      // The point is executed before getValue so that the reply encodes the value it now holds.
      getParentPoint().doExecute();
      return getValue();
    }
    catch(Exception e)
    {
      // A value that cannot be decoded faults the point, and null is returned as the reply.
      readFail(e.getMessage());
    }
    return null;
  }
}
