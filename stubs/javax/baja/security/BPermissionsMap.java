// Stand-in for the framework's security (javax.baja.security.BPermissionsMap): the permissions a
// user (or role) has on the objects of each category, by category index (index 0 is unused); or
// super user, which has every permission everywhere.  Text form: "super", or "i=permissions;..."
// for the categories that have any.
package javax.baja.security;

import java.util.Arrays;

import javax.baja.category.BCategoryMask;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPermissionsMap
  extends BSimple
{
  public static final BPermissionsMap SUPER_USER = new BPermissionsMap(new BPermissions[0], true);
  public static final BPermissionsMap DEFAULT = new BPermissionsMap(new BPermissions[0], false);

  /** The map of one set of permissions on every category (super user when it is every permission). */
  public static BPermissionsMap make(BPermissions permissions) { return permissions.isSuperUser() ? SUPER_USER : new BPermissionsMap(new BPermissions[] { permissions }, false, true); }

  /** The map of the permissions by category index. */
  public static BPermissionsMap make(BPermissions[] byIndex) { return new BPermissionsMap(byIndex.clone(), false); }

  private BPermissionsMap(BPermissions[] byIndex, boolean superUser) { this(byIndex, superUser, false); }
  private BPermissionsMap(BPermissions[] byIndex, boolean superUser, boolean all)
  {
    this.byIndex = byIndex;
    this.superUser = superUser;
    this.all = all;
  }

  public boolean isSuperUser() { return superUser; }

  /** The map that has, on each category, the permissions of this map and of the other together. */
  public BPermissionsMap or(BPermissionsMap other)
  {
    if (superUser || other.superUser) return SUPER_USER;
    if (all || other.all) { if (all && other.all) return make(BPermissions.make(byIndex[0].getMask() | other.byIndex[0].getMask())); }
    int n = Math.max(size(), other.size());
    BPermissions[] p = new BPermissions[n];
    for (int i = 1; i < n; i++) p[i] = BPermissions.make(getPermissions(i).getMask() | other.getPermissions(i).getMask());
    return make(p);
  }

  /** One past the highest category index the map holds. */
  public int size() { return byIndex.length; }

  /** The permissions on the category of the index (none when the map has none for it). */
  public BPermissions getPermissions(int index)
  {
    if (superUser) return BPermissions.all;
    if (all) return byIndex[0];
    return index < byIndex.length && byIndex[index] != null ? byIndex[index] : BPermissions.none;
  }

  /** The permissions on objects of the categories of the mask: those of each of its categories together. */
  public BPermissions getCategoryPermissions(BCategoryMask mask)
  {
    if (superUser) return BPermissions.all;
    if (all) return byIndex[0];
    int bits = 0;
    for (int i = 1; i < byIndex.length; i++) if (mask.get(i)) bits |= getPermissions(i).getMask();
    return BPermissions.make(bits);
  }

  public String encodeToString()
  {
    if (superUser) return "super";
    if (all) return "*=" + byIndex[0].encodeToString();
    StringBuilder s = new StringBuilder();
    for (int i = 1; i < byIndex.length; i++)
    {
      if (byIndex[i] == null || byIndex[i].getMask() == 0) continue;
      if (s.length() > 0) s.append(';');
      s.append(i).append('=').append(byIndex[i].encodeToString());
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws java.io.IOException
  {
    if (s.equals("super")) return SUPER_USER;
    if (s.isEmpty()) return DEFAULT;
    if (s.startsWith("*=")) return make((BPermissions)BPermissions.DEFAULT.decodeFromString(s.substring(2)));
    BPermissions[] p = new BPermissions[0];
    for (String part : s.split(";"))
    {
      int eq = part.indexOf('=');
      int i = Integer.parseInt(part.substring(0, eq));
      if (i >= p.length) p = Arrays.copyOf(p, i + 1);
      p[i] = (BPermissions)BPermissions.DEFAULT.decodeFromString(part.substring(eq + 1));
    }
    return make(p);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissionsMap.class);

  private final BPermissions[] byIndex;
  private final boolean superUser, all;
}
