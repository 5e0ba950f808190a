/*
 * Agent-side proxy for an enum point, converting between SNMP variables and the point's enum
 * through the device facet "range". getValue encodes the point's current enum by variable type,
 * and tryDecodeForSet checks that a variable maps into the range. setValue stores the value and
 * runs the point again. The default is kept as a tag string and is applied at start for read-only
 * points and by resetPointToDefault.
 */
package com.tridium.nSnmp.point.agent;

import com.tridium.nSnmp.datatypes.BSnmpAgentStringDefaultValue;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.util.SnmpUtil;

import javax.baja.control.BEnumPoint;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.Action;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpAgentEnumProxyExt is the proxy extension for an enum agent point.
 */
public class BSnmpAgentEnumProxyExt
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
  public static final Property defaultValue = newProperty(0, new BSnmpAgentStringDefaultValue(), null);

  /**
   * Get the {@code defaultValue} property.
   * @see #defaultValue
   */
  public BSnmpAgentStringDefaultValue getDefaultValue() { return (BSnmpAgentStringDefaultValue)get(defaultValue); }

  /**
   * Set the {@code defaultValue} property.
   * @see #defaultValue
   */
  public void setDefaultValue(BSnmpAgentStringDefaultValue v) { set(defaultValue, v, null); }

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

  public static final Type TYPE = Sys.loadType(BSnmpAgentEnumProxyExt.class);

  @Override
  public void started()
    throws Exception
  {
    super.started();
    // Writable points have flags 4 set on the default slot and the reset action; read-only points
    // start from the default.
    if (getParentPoint().isWritablePoint())
    {
      setFlags(defaultValue, 4);
      setFlags(resetPointToDefault, 4);
    }
    else
    doResetPointToDefault();
  }

  public void doResetPointToDefault()
  {
    BEnumRange range
      = (BEnumRange)getDeviceFacets().getFacet("range");
    String tag = getDefaultValue().getDefaultValue();
    // The default is used only when its tag exists in the range; an unknown tag leaves the point's
    // status unchanged. For example, a default of "on" does nothing when the range holds only off
    // and auto.
    if (range.isTag(tag))
      readOk(new BStatusEnum(range.get(tag)));
  }

  @Override
  public SnmpVar getValue()
  {
    BEnumPoint pnt=(BEnumPoint)getParentPoint();
    return SnmpUtil.getSnmpVar(pnt.getEnum(),getVariableType());
  }

  @Override
  public void tryDecodeForSet(SnmpVar v)
    throws Exception
  {
    BEnumRange range
      = (BEnumRange)getDeviceFacets().getFacet("range");
    // Decodes against the same range as setValue, so a value rejected here would also fail there.
    // The decoded enum is discarded.
    SnmpUtil.getEnum(v, range);
  }

  @Override
  public SnmpVar setValue(SnmpVar v)
  {
    try
    {
      BEnumRange range
        = (BEnumRange)getDeviceFacets().getFacet("range");
      BEnum enumValue = SnmpUtil.getEnum(v, range);
      // Unlike the boolean and numeric proxies, an accepted set never updates the stored default.
      readOk(new BStatusEnum(enumValue));
      // The point is executed before getValue so that the reply reflects its new enum.
      getParentPoint().doExecute();
      return getValue();
    }
    catch(Exception e)
    {
      // Values outside the range fault the point and produce a null reply.
      readFail(e.getMessage());
    }
    return null;
  }
}
