// Stand-in for the framework's app folder (javax.baja.app.BAppFolder): a folder of apps in the station.
package javax.baja.app;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAppFolder
  extends BComponent
  implements BIAppFolder
{
  public BIcon getIcon() { return super.getIcon(); }
  public String getAppDisplayName(Context cx) { return getDisplayName(cx); }
  public BIcon getAppDisplayIcon() { return getIcon(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAppFolder.class);
}
