// Stand-in for the email module (javax.baja.email): a list of email addresses; its string form
// is the addresses separated by commas.
package javax.baja.email;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BEmailAddressList
  extends BSimple
{
  public static BEmailAddressList make(BEmailAddress[] addresses)
  {
    return new BEmailAddressList(addresses.clone());
  }

  private BEmailAddressList(BEmailAddress[] addresses)
  {
    this.addresses = addresses;
  }

  public BEmailAddress[] getAddresses() { return addresses.clone(); }

  /** Throws if one of the list's addresses is not valid. */
  public void validate(BObject value, Context cx)
  {
    BEmailAddress[] a = ((BEmailAddressList)value).addresses;
    for (int i = 0; i < a.length; i++) a[i].validate(a[i], cx);
  }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < addresses.length; i++)
      s.append(i == 0 ? "" : ", ").append(addresses[i].encodeToString());
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    List<BEmailAddress> list = new ArrayList<>();
    for (String a : s.split(","))
      if (!a.trim().isEmpty()) list.add((BEmailAddress)BEmailAddress.DEFAULT.decodeFromString(a));
    return new BEmailAddressList(list.toArray(new BEmailAddress[0]));
  }

  private final BEmailAddress[] addresses;

  public static final BEmailAddressList DEFAULT = new BEmailAddressList(new BEmailAddress[0]);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAddressList.class);
}
