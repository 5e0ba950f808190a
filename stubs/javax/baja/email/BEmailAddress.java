// Stand-in for the email module (javax.baja.email): one email address with an optional personal
// name; its string form is "Personal <address>" or just the address.
package javax.baja.email;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BEmailAddress
  extends BSimple
{
  public static BEmailAddress make(String address, String personal)
  {
    return new BEmailAddress(address.trim(), personal == null ? "" : personal.trim());
  }

  private BEmailAddress(String address, String personal)
  {
    this.address = address;
    this.personal = personal;
  }

  public String getAddress() { return address; }
  public String getPersonal() { return personal; }

  public boolean isNull() { return address.isEmpty(); }

  /** Throws if the value is not an address of the form name@domain (or empty). */
  public void validate(BObject value, Context cx)
  {
    BEmailAddress a = (BEmailAddress)value;
    if (!a.isNull() && !a.address.matches("[^@\\s]+@[^@\\s]+"))
      throw new BajaRuntimeException("Invalid email address: " + a.address);
  }

  public String encodeToString()
  {
    return personal.isEmpty() ? address : personal + " <" + address + ">";
  }

  public BObject decodeFromString(String s)
  {
    int lt = s.indexOf('<');
    int gt = s.lastIndexOf('>');
    if (lt >= 0 && gt > lt) return make(s.substring(lt + 1, gt), s.substring(0, lt));
    return make(s, "");
  }

  private final String address;
  private final String personal;

  public static final BEmailAddress DEFAULT = new BEmailAddress("", "");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAddress.class);
}
