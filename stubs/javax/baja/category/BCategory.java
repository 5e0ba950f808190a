// Stand-in for the framework's categories (javax.baja.category.BCategory): a category of the
// category service, known by its index (the bit it has in category masks).
package javax.baja.category;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCategory extends BAbstractCategory
{
  public static final Property index = newProperty(0, 0, null);

  public BCategory() {}

  public int getIndex() { return getInt(index); }
  public void setIndex(int v) { setInt(index, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategory.class);
}
