package com.tridium.kitControl.conversion;

import com.tridium.kitControl.enums.BNullValueOverrideSelect;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusValueToValue is the base of the components that unwrap a status value input ("in")
 * into a plain value output ("out") of type getOutType(). While the input has null status,
 * onNullInValue selects the output: the input's value, the last output or the type's default.
 */
public abstract class BStatusValueToValue
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusValueToValue.class);

////////////////////////////////////////////////////////////////
// Conversion
////////////////////////////////////////////////////////////////

  public abstract BNullValueOverrideSelect getOnNullInValue();

  public abstract void setOnNullInValue(BNullValueOverrideSelect v);

  /** Convert the input and set the output. */
  public abstract void execute();

  /** The type of the output value. */
  public abstract Type getOutType();

  /** The facets of the output; an enum output takes its range from them. */
  public abstract BFacets getOutFacets();

  /**
   * A change of onNullInValue converts the input again.
   */
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && p.getName().equals("onNullInValue"))
      execute();
  }

  /**
   * Returns the output value for the input, as an instance of getOutType().
   */
  public BValue calculate(BStatusValue in)
  {
    if (in.getStatus().isNull())
    {
      switch (getOnNullInValue().getOrdinal())
      {
        case BNullValueOverrideSelect.USE_LAST_VALUE:
          return get("out");
        case BNullValueOverrideSelect.USE_DEFAULT_VALUE:
          return (BValue)getOutType().getInstance();
      }
    }

    Type t = getOutType();
    if (in instanceof BStatusNumeric)
    {
      double v = ((BStatusNumeric)in).getValue();
      if (t == BInteger.TYPE) return BInteger.make((int)v);
      if (t == BFloat.TYPE) return BFloat.make((float)v);
      return BDouble.make(v);
    }
    if (in instanceof BStatusBoolean)
      return BBoolean.make(((BStatusBoolean)in).getValue());
    if (in instanceof BStatusEnum)
    {
      int ordinal = ((BStatusEnum)in).getValue().getOrdinal();
      BFacets f = getOutFacets();
      BEnumRange range = f == null ? null : (BEnumRange)f.get(BFacets.RANGE);
      return range == null ? ((BStatusEnum)in).getValue() : BDynamicEnum.make(ordinal, range);
    }
    return (BValue)t.getInstance();
  }
}
