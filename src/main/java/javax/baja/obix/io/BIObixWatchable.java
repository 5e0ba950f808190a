package javax.baja.obix.io;

import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BIObixWatchable represents an oBIX callable watch that
 * is emulated by storing state on a virtual OrdTarget.
 *
 */
@NiagaraType
public interface BIObixWatchable
  extends BInterface 
{

/////////////////////////////////////////////////////////////////
// Remote
/////////////////////////////////////////////////////////////////

  /**
   * Get the factory watch href for this model.
   */
  public String getWatchHref();

  /**
   * Get the watch target for this model.
   */
  public OrdTarget getWatchTarget(final Context cx);

  /**
   * Init the watch from the specified watch XML and target.
   */
  public void watchInit(XElem watchData, OrdTarget watchTarget);

  /**
   * Refresh the watch by returning all info.
   */
  public void watchRefresh(ObixEncoder out, Context cx);

  /**
   * Poll the watch for any changes.
   */
  public void watchChanges(ObixEncoder out, Context cx);

  /**
   * Force the watch to be destroyed and clean up.
   */
  public void watchCleanup();

/////////////////////////////////////////////////////////////////
// Meta Data
/////////////////////////////////////////////////////////////////

  /**
   * Static type reference.
   */
  public static final Type TYPE = Sys.loadType(BIObixWatchable.class);

}
