// Stand-in for the driver framework's point manager model (javax.baja.driver.ui.point): the rows are
// the control points and point folders; New makes control points with the driver's proxy extension.
package javax.baja.driver.ui.point;

import java.util.List;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.point.BPointFolder;
import javax.baja.driver.point.BProxyExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.FolderModel;

public class PointModel
  extends FolderModel
{
  public PointModel(BPointManager manager)
  {
    super(manager);
  }

  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[]
    {
      new MgrColumn.Name(),
      new MgrColumn.Type(),
      new MgrColumn.ToString("Out", 0),
      new MgrColumn.PropPath(new javax.baja.sys.Property[] { BControlPoint.proxyExt, BProxyExt.status }, 0),
      new MgrColumn.PropPath(new javax.baja.sys.Property[] { BControlPoint.proxyExt, BProxyExt.faultCause }, 0),
    };
  }

  public Type[] getIncludeTypes() { return new Type[] { BControlPoint.TYPE, BPointFolder.TYPE }; }

  /** The points and their proxy extensions are shown. */
  public int getSubscribeDepth() { return 2; }

  public MgrTypeInfo[] getNewTypes()
  {
    return MgrTypeInfo.makeArray(
      BBooleanPoint.TYPE, BBooleanWritable.TYPE, BEnumPoint.TYPE, BEnumWritable.TYPE,
      BNumericPoint.TYPE, BNumericWritable.TYPE, BStringPoint.TYPE, BStringWritable.TYPE);
  }

  /**
   * Adds the point types for a discovered value of the type (a point, or a status value): those of
   * its kind, the writable one first where the type is writable or writable ones are asked for.
   */
  public static void addPointTypes(javax.baja.registry.TypeInfo type, List<MgrTypeInfo> list, boolean writable)
  {
    Type t = type.getType();
    boolean w = writable || t.is(javax.baja.control.BIWritablePoint.TYPE);
    if (t.is(BBooleanPoint.TYPE) || t.is(javax.baja.status.BStatusBoolean.TYPE)) { if (w) list.add(MgrTypeInfo.make(BBooleanWritable.TYPE)); list.add(MgrTypeInfo.make(BBooleanPoint.TYPE)); }
    else if (t.is(BNumericPoint.TYPE) || t.is(javax.baja.status.BStatusNumeric.TYPE)) { if (w) list.add(MgrTypeInfo.make(BNumericWritable.TYPE)); list.add(MgrTypeInfo.make(BNumericPoint.TYPE)); }
    else if (t.is(BEnumPoint.TYPE) || t.is(javax.baja.status.BStatusEnum.TYPE)) { if (w) list.add(MgrTypeInfo.make(BEnumWritable.TYPE)); list.add(MgrTypeInfo.make(BEnumPoint.TYPE)); }
    else if (t.is(BStringPoint.TYPE) || t.is(javax.baja.status.BStatusString.TYPE)) { if (w) list.add(MgrTypeInfo.make(BStringWritable.TYPE)); list.add(MgrTypeInfo.make(BStringPoint.TYPE)); }
  }

  /** Adds the boolean point type, and the writable one if asked. */
  public void addBooleanPointTypes(List<MgrTypeInfo> list, boolean writable)
  {
    if (writable) list.add(MgrTypeInfo.make(BBooleanWritable.TYPE));
    list.add(MgrTypeInfo.make(BBooleanPoint.TYPE));
  }

  /** Adds the numeric point type, and the writable one if asked. */
  public void addNumericPointTypes(List<MgrTypeInfo> list, boolean writable)
  {
    if (writable) list.add(MgrTypeInfo.make(BNumericWritable.TYPE));
    list.add(MgrTypeInfo.make(BNumericPoint.TYPE));
  }

  /** Adds the enum point type, and the writable one if asked. */
  public void addEnumPointTypes(List<MgrTypeInfo> list, boolean writable)
  {
    if (writable) list.add(MgrTypeInfo.make(BEnumWritable.TYPE));
    list.add(MgrTypeInfo.make(BEnumPoint.TYPE));
  }

  /** Adds the string point type, and the writable one if asked. */
  public void addStringPointTypes(List<MgrTypeInfo> list, boolean writable)
  {
    if (writable) list.add(MgrTypeInfo.make(BStringWritable.TYPE));
    list.add(MgrTypeInfo.make(BStringPoint.TYPE));
  }

  /** A new control point of the type, with a proxy extension of the driver's type. */
  public BComponent newInstance(MgrTypeInfo type)
    throws Exception
  {
    BComponent c = type.newInstance();
    BPointDeviceExt ext = getDeviceExt();
    if (c instanceof BControlPoint && ext != null && ext.getProxyExtType() != null)
      ((BControlPoint)c).setProxyExt((BAbstractProxyExt)ext.getProxyExtType().getInstance());
    return c;
  }

  public Type getFolderType()
  {
    BPointDeviceExt ext = getDeviceExt();
    return ext == null ? BPointFolder.TYPE : ext.getPointFolderType();
  }

  BPointDeviceExt getDeviceExt()
  {
    BComponent target = getTarget();
    return target instanceof BIPointFolder ? ((BIPointFolder)target).getDeviceExt() : null;
  }
}
