// Stand-in for the driver framework's point manager view (javax.baja.driver.ui.point): the manager
// of the proxy points and point folders of a device's point extension (or of a point folder).
package javax.baja.driver.ui.point;

import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.BFolderManager;

public class BPointManager
  extends BFolderManager
{
  @Override
  protected MgrModel makeModel() { return new PointModel(this); }

  @Override
  protected MgrController makeController() { return new PointController(this); }

  /** The point device extension of the folder the manager is on, or null. */
  public BPointDeviceExt getPointDeviceExt()
  {
    BObject v = getCurrentValue();
    return v instanceof BIPointFolder ? ((BIPointFolder)v).getDeviceExt() : null;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointManager.class);
}
