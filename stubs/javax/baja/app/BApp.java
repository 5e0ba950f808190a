// Stand-in for the framework's app (javax.baja.app.BApp): an app is a station service; its licence
// feature is checked as it starts (refused, it faults), and it is operational only while running,
// enabled and not in fault.
package javax.baja.app;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BApp
  extends BAbstractService
  implements BIAppComponent
{
  public boolean isOperational() { return super.isOperational() && !isFault(); }

  public String getAppDisplayName(Context cx) { return getDisplayName(cx); }
  public BIcon getAppDisplayIcon() { return getIcon(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BApp.class);
}
