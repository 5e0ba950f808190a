package javax.baja.report;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BReportRecipient is the base class for all components that handle
 * routed reports.
 */
public abstract class BReportRecipient extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// route
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code route} action.
   * @see javax.baja.report.BReportRecipient#doRoute(BReport x)
   */
  public static final Action route = newAction(8,new BReport(),null);
  
  /**
   * Invoke the {@code route} action.
   * @see javax.baja.report.BReportRecipient#doRoute(BReport x)
   */
  public void route(BReport x) { invoke(route,x,null); }
  

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReportRecipient.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * handle the route action
   */
  public abstract void handleRoute(BReport x)
    throws Exception;

  /**
   * invokes handleRoute and logs errors
   */
  public final void doRoute(BReport x)
  {
    // Every failure from handleRoute is both logged and rethrown, so a caller of the route action
    // sees it fail.
    try
    {
      handleRoute(x);
    }
    catch(Exception e)
    {
      log.log(Level.SEVERE, "Route failed", e);
      // handleRoute may throw checked exceptions, which doRoute cannot declare; wrapping them in
      // an unchecked exception lets them pass out through the action.
      throw new BajaRuntimeException(e);
    }
  }
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("export.png");
  
  /**
   * Shared logger named "report"; route failures are written here at SEVERE.
   */
  public static final Logger log = Logger.getLogger("report");
}
