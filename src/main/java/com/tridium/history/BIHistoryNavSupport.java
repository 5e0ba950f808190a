package com.tridium.history;

import javax.baja.nav.BINavNode;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIHistoryNavSupport is an interface used to customize the nav
 * repainting logic.  The first concrete type found in the
 * system registry is used.
 *
 */
public interface BIHistoryNavSupport extends BInterface
{
  public Type TYPE = Sys.loadType(BIHistoryNavSupport.class);

  /**
   * Return if  this type is handling the
   * repaint themselves.
   *
   * @return true if will repaint object
   */
  public boolean performingRefresh(BINavNode node);

  /**
   * Make a NavTreeWork object for the given node.
   *
   */
  public Runnable makeNavTreeWork(BINavNode node);

  /**
   * Execute the work object.
   */
  public void runNavTreeWork(Runnable work);

  /**
   * Look up and cache the type used to support refreshing
   * the nav container tree, and return an instance of it,
   * or null if no concrete type is registered.
   */
  public static BIHistoryNavSupport getHistoryNavSupport()
  {
    // On first use, picks the first registered concrete type, or else the interface's own type
    // info. That choice is cached for the life of the class.
    if (LOADED_TYPE_INFO[0] == null)
    {
      TypeInfo[] types = Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo());
      if (types != null && types.length > 0) { LOADED_TYPE_INFO[0] = types[0]; }
      // otherwise default to us
      if (LOADED_TYPE_INFO[0] == null) { LOADED_TYPE_INFO[0] = TYPE.getTypeInfo(); }
    }
    // When only the interface itself was cached, null is returned and callers skip nav repaints.
    if (!LOADED_TYPE_INFO[0].isInterface())
    {
      return (BIHistoryNavSupport)LOADED_TYPE_INFO[0].getInstance();
    }
    return null;
  }

  // cache which type to use
  static final TypeInfo[] LOADED_TYPE_INFO = new TypeInfo[1];
}
