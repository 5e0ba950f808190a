// Stand-in for the framework's categories (javax.baja.category): an object placed in categories by
// a mask (its own, and the one it has in effect).
package javax.baja.category;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BICategorizable
{
  BCategoryMask getCategoryMask();
  BCategoryMask getAppliedCategoryMask();

  Type TYPE = Sys.loadType(BICategorizable.class);
}
