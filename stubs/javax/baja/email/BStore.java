// Stand-in for the email module (javax.baja.email): the protocol an incoming account reads mail with.
package javax.baja.email;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BStore
  extends BFrozenEnum
{
  public static final int POP3 = 0;
  public static final int IMAP = 1;

  public static final BStore pop3 = new BStore(POP3);
  public static final BStore imap = new BStore(IMAP);

  private BStore(int ordinal) { super(ordinal); }

  public static final BStore DEFAULT = pop3;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStore.class);
}
