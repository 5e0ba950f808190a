/*
 * Agent-side proxy for a boolean point: SNMP requests are answered from the point's value, and
 * incoming sets are applied to it. getValue encodes the point's boolean using the variable type
 * and device facets, and tryDecodeForSet checks that a variable can be decoded. setValue stores
 * the value, optionally remembers it as the default, and runs the point again. Read-only points
 * start at the configured default, which resetPointToDefault also restores.
 */
package com.tridium.nSnmp.point.agent;

import com.tridium.nSnmp.datatypes.BSnmpAgentBooleanDefaultValue;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.util.SnmpUtil;

import javax.baja.control.BBooleanPoint;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpAgentBooleanProxyExt is the proxy extension for a boolean agent point.
 */
public class BSnmpAgentBooleanProxyExt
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
  public static final Property defaultValue = newProperty(0, new BSnmpAgentBooleanDefaultValue(), null);

  /**
   * Get the {@code defaultValue} property.
   * @see #defaultValue
   */
  public BSnmpAgentBooleanDefaultValue getDefaultValue() { return (BSnmpAgentBooleanDefaultValue)get(defaultValue); }

  /**
   * Set the {@code defaultValue} property.
   * @see #defaultValue
   */
  public void setDefaultValue(BSnmpAgentBooleanDefaultValue v) { set(defaultValue, v, null); }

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

  public static final Type TYPE = Sys.loadType(BSnmpAgentBooleanProxyExt.class);

  @Override
  public void started()
    throws Exception
  {
    super.started();
    // Writable points have the flags of the default slot and the reset action set to 4. Read-only
    // points are instead given the default as their read value.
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
    // The stored default is reported as a good read, so the point takes it as its value.
    readOk(new BStatusBoolean(getDefaultValue().
                                getDefaultValue()));
  }

  @Override
  public SnmpVar getValue()
  {
    BBooleanPoint pnt=(BBooleanPoint)getParentPoint();
    return SnmpUtil.getSnmpVar(pnt.getBoolean(),getVariableType(),
      getDeviceFacets());
  }

  @Override
  public void tryDecodeForSet(SnmpVar v)
    throws Exception
  {
    // Decodes only so that an exception is raised for values that cannot become a boolean. The
    // result is discarded and no state changes.
    SnmpUtil.getBoolean(v, getDeviceFacets());
  }

  @Override
  public SnmpVar setValue(SnmpVar v)
  {
    try
    {
      boolean bval = SnmpUtil.getBoolean(v, getDeviceFacets());
      readOk(new BStatusBoolean(bval));
      // With autoSet on, each accepted set becomes the new default, so a later reset or restart
      // restores it.
      if (getDefaultValue().getAutoSet())
        getDefaultValue().setDefaultValue(bval);
      // The point is executed first so that getValue returns the value the point holds after the
      // set.
      getParentPoint().doExecute();
      return getValue();
    }
    catch(Exception e)
    {
      // A failed decode faults the point and returns null as the reply value.
      readFail(e.getMessage());
    }
    return null;
  }
}
