// Stand-in for the framework's status (javax.baja.status): a string value with its status.
package javax.baja.status;

import javax.baja.sys.*;

public class BStatusString extends BStatusValue implements BIObject
{
  public static final Property value = newProperty(Flags.SUMMARY, "", null);

  public BStatusString() {}
  public BStatusString(String v) { setValue(v); }
  public BStatusString(String v, BStatus s) { setValue(v); setStatus(s); }

  public String getValue() { return getString(value); }
  public void setValue(String v) { setString(value, v, null); }
  public Property getValueProperty() { return value; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusString.class);
}
