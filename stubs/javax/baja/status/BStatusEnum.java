// Stand-in for the framework's status (javax.baja.status): a enum value with its status.
package javax.baja.status;

import javax.baja.sys.*;

public class BStatusEnum extends BStatusValue implements BIEnum
{
  public static final Property value = newProperty(Flags.SUMMARY, BDynamicEnum.DEFAULT, null);

  public BStatusEnum() {}
  public BStatusEnum(BEnum v) { setValue(v); }
  public BStatusEnum(BEnum v, BStatus s) { setValue(v); setStatus(s); }

  public BDynamicEnum getValue() { return BDynamicEnum.make((BEnum)get(value)); }
  public void setValue(BEnum v) { set(value, v, null); }
  public Property getValueProperty() { return value; }
  public BEnum getEnum() { return getValue(); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusEnum.class);
}
