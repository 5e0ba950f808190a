// Stand-in for the framework's categories (javax.baja.category.BCategoryService): the station service
// that keeps the category masks of objects reached by ord (ordMap).
package javax.baja.category;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCategoryService extends BAbstractService implements javax.baja.util.BIRestrictedComponent
{
  public static final Property ordMap = newProperty(0, BOrdToCategoryMap.NULL, null);
  public BOrdToCategoryMap getOrdMap() { return (BOrdToCategoryMap)get(ordMap); }
  public void setOrdMap(BOrdToCategoryMap v) { set(ordMap, v, null); }

  /** Bring the categories of the objects up to date with the ord map: the stand-in station reads the
   *  map where it is used, so there is nothing to push. */
  public void update() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryService.class);
}
