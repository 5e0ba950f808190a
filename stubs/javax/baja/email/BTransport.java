// Stand-in for the email module (javax.baja.email): the protocol an outgoing account sends with.
package javax.baja.email;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTransport
  extends BFrozenEnum
{
  public static final int SMTP = 0;

  public static final BTransport smtp = new BTransport(SMTP);

  private BTransport(int ordinal) { super(ordinal); }

  public static final BTransport DEFAULT = smtp;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransport.class);
}
