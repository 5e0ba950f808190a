package javax.baja.rdb.history;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The choice of one column of a database table; the range of the enum lists the columns.
 */
public class BRdbmsColumnSelection
  extends BStruct
{
  public static final Property column = newProperty(0, BDynamicEnum.DEFAULT, null);
  public BDynamicEnum getColumn() { return (BDynamicEnum)get(column); }
  public void setColumn(BDynamicEnum v) { set(column, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsColumnSelection.class);
}
