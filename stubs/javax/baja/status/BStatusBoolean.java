// Stand-in for the framework's status (javax.baja.status): a boolean value with its status.
package javax.baja.status;

import javax.baja.sys.*;

public class BStatusBoolean extends BStatusValue implements BIBoolean
{
  public static final Property value = newProperty(Flags.SUMMARY, false, null);

  public BStatusBoolean() {}
  public BStatusBoolean(boolean v) { setValue(v); }
  public BStatusBoolean(boolean v, BStatus s) { setValue(v); setStatus(s); }

  public boolean getValue() { return getBoolean(value); }
  public void setValue(boolean v) { setBoolean(value, v, null); }
  public Property getValueProperty() { return value; }
  public boolean getBoolean() { return getValue(); }
  public BEnum getEnum() { return BDynamicEnum.make(getValue() ? 1 : 0, BEnumRange.make(new String[] { "false", "true" })); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusBoolean.class);
}
