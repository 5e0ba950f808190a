// Stand-in for the framework's virtual components (javax.baja.virtual): the path of a virtual
// component ("virtual:" ord query). Its names are slot names with '$' written as '~'.
package javax.baja.virtual;

import javax.baja.naming.SlotPath;

public class VirtualPath
  extends SlotPath
{
  public VirtualPath(String body) { super(body); }

  public String getScheme() { return "virtual"; }
  public String toString() { return "virtual:" + getBody(); }

  protected SlotPath makePath(String body) { return new VirtualPath(body); }

  /** The virtual path name of a slot name. */
  public static String toVirtualPathName(String slotName) { return slotName.replace('$', '~'); }

  /** The slot name of a virtual path name. */
  public static String toSlotPathName(String virtualPathName) { return virtualPathName.replace('~', '$'); }
}
