// Stand-in for the driver framework's device manager model (javax.baja.driver.ui.device): the rows
// are the devices and device folders; New offers the network's device type.
package javax.baja.driver.ui.device;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.sys.BComponent;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.FolderModel;

public class DeviceModel
  extends FolderModel
{
  public DeviceModel(BDeviceManager manager)
  {
    super(manager);
  }

  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[]
    {
      new MgrColumn.Name(),
      new MgrColumn.Type(),
      new DeviceExtsColumn(null),
      new MgrColumn.Prop(BDevice.status),
      new MgrColumn.Prop(BDevice.enabled, MgrColumn.EDITABLE),
      new MgrColumn.Prop(BDevice.health),
    };
  }

  /** Whether children of the row's component are subscribed with it (to show their live state). */
  protected boolean hasChildNeedingSubscribe(BComponent c) { return false; }

  /** Whether the child of the row's component is subscribed with it. */
  protected boolean subscribeToChild(BComponent parent, BComponent child) { return false; }

  /** The descendants of a subscribed child that are subscribed with it. */
  protected java.util.List<BComponent> getDescendantsToSubscribe(BComponent parent, BComponent child) { return java.util.Collections.emptyList(); }

  public Type[] getIncludeTypes() { return new Type[] { BDevice.TYPE, BDeviceFolder.TYPE }; }

  public MgrTypeInfo[] getNewTypes()
  {
    BDeviceNetwork network = getNetwork();
    return network == null ? null : MgrTypeInfo.makeArray(network.getDeviceType());
  }

  public Type getFolderType()
  {
    BDeviceNetwork network = getNetwork();
    return network == null ? BDeviceFolder.TYPE : network.getDeviceFolderType();
  }

  BDeviceNetwork getNetwork()
  {
    BComponent target = getTarget();
    return target instanceof BIDeviceFolder ? ((BIDeviceFolder)target).getNetwork() : null;
  }
}
