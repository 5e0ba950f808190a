// Stand-in for the station's security framework (javax.baja.security): the set of permissions
// a user has on a component (operator/admin read, write, invoke), as a bit mask.
package javax.baja.security;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPermissions
  extends BSimple
{
  public static final int OPERATOR_READ = 0x01, OPERATOR_WRITE = 0x02, OPERATOR_INVOKE = 0x04,
    ADMIN_READ = 0x08, ADMIN_WRITE = 0x10, ADMIN_INVOKE = 0x20;

  public static BPermissions make(int mask) { return new BPermissions(mask); }
  /** The permissions of the text form (the letters held, as encodeToString writes them). */
  public static BPermissions make(String s) { return (BPermissions)none.decodeFromString(s); }

  private BPermissions(int mask) { this.mask = mask; }

  public int getMask() { return mask; }
  public boolean has(int bits) { return (mask & bits) == bits; }
  public boolean has(BPermissions p) { return has(p.getMask()); }
  public boolean hasOperatorRead() { return has(OPERATOR_READ); }
  public boolean hasOperatorWrite() { return has(OPERATOR_WRITE); }
  public boolean hasOperatorInvoke() { return has(OPERATOR_INVOKE); }
  public boolean hasAdminRead() { return has(ADMIN_READ); }
  public boolean hasAdminWrite() { return has(ADMIN_WRITE); }
  public boolean hasAdminInvoke() { return has(ADMIN_INVOKE); }
  /** True when every permission is granted. */
  public boolean isSuperUser() { return has(0x3f); }

  private static final String CODES = "rwiRWI";

  /** Encoded as the letters of the permissions held: r w i for operator, R W I for admin. */
  @Override
  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < CODES.length(); i++) if ((mask & (1 << i)) != 0) sb.append(CODES.charAt(i));
    return sb.toString();
  }

  @Override
  public BObject decodeFromString(String s)
  {
    int m = 0;
    for (char c : s.trim().toCharArray()) { int i = CODES.indexOf(c); if (i >= 0) m |= 1 << i; }
    return make(m);
  }

  @Override
  public Type getType() { return TYPE; }

  public static final BPermissions none = make(0);
  public static final BPermissions operatorRead = make(OPERATOR_READ);
  public static final BPermissions operatorWrite = make(OPERATOR_WRITE);
  public static final BPermissions operatorInvoke = make(OPERATOR_INVOKE);
  public static final BPermissions adminRead = make(ADMIN_READ);
  public static final BPermissions adminWrite = make(ADMIN_WRITE);
  public static final BPermissions all = make(0x3f);
  public static final BPermissions adminInvoke = make(ADMIN_INVOKE);
  public static final BPermissions DEFAULT = none;
  public static final Type TYPE = Sys.loadType(BPermissions.class);

  private final int mask;
}
