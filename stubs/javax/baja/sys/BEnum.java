// Stand-in for the framework core (javax.baja.sys): an enumerated value: an ordinal with a tag in a range.
package javax.baja.sys;

public abstract class BEnum extends BSimple implements BIEnum, javax.baja.data.BIDataValue
{
  public abstract int getOrdinal();
  public abstract String getTag();
  public abstract BEnumRange getRange();

  public String getDisplayTag(Context cx) { return getTag(); }
  public boolean isActive() { return getOrdinal() != 0; }
  public boolean is(String tag) { return getTag().equals(tag); }
  public boolean is(int ordinal) { return getOrdinal() == ordinal; }
  public BEnum getEnum() { return this; }
  public String toString(Context cx) { return getDisplayTag(cx); }

  public static final Type TYPE = Sys.loadType(BEnum.class);
}
