// Stand-in for the framework's virtual components (javax.baja.virtual): the path of a virtual
// component ("virtual:" ord query). Its names are slot names with '$' written as '~'.
package javax.baja.virtual;

import javax.baja.naming.SlotPath;

public class VirtualPath
  extends SlotPath
{
  public VirtualPath(String body) { super(body); }

  /** The path of the names (virtual path names) in the scheme. */
  public VirtualPath(String scheme, String[] names) { super(names); }

  /** The virtual path of a slot path: each slot name as its virtual path name. */
  public static VirtualPath convertFromSlotPath(SlotPath path)
  {
    String[] names = path.getNames();
    for (int i = 0; i < names.length; i++) names[i] = toVirtualPathName(names[i]);
    return new VirtualPath("virtual", names);
  }

  /** The path without its last name; null for the root. */
  public VirtualPath getParent()
  {
    String[] names = getNames();
    if (names.length == 0) return null;
    return new VirtualPath("virtual", java.util.Arrays.copyOf(names, names.length - 1));
  }

  public String getScheme() { return "virtual"; }
  public String toString() { return "virtual:" + getBody(); }

  protected SlotPath makePath(String body) { return new VirtualPath(body); }

  /** The virtual path name of a slot name. */
  public static String toVirtualPathName(String slotName) { return slotName.replace('$', '~'); }

  /** The slot name of a virtual path name. */
  public static String toSlotPathName(String virtualPathName) { return virtualPathName.replace('~', '$'); }
}
