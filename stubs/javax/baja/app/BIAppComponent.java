// Stand-in for the framework's app contract (javax.baja.app.BIAppComponent): a component shown as an
// app (or a folder of apps), with the name and icon it is shown with.
package javax.baja.app;

import javax.baja.sys.BIcon;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIAppComponent
  extends BInterface
{
  String getAppDisplayName(Context cx);
  BIcon getAppDisplayIcon();

  Type TYPE = Sys.loadType(BIAppComponent.class);
}
