// Stand-in for the framework's app folder contract (javax.baja.app.BIAppFolder): a folder of apps.
package javax.baja.app;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIAppFolder
  extends BIAppComponent
{
  Type TYPE = Sys.loadType(BIAppFolder.class);
}
