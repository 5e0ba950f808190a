package javax.baja.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmClassFolder groups alarm classes (and other alarm class folders) under the alarm service.
 */
public class BAlarmClassFolder
  extends BComponent
  implements BIAlarmClassFolder
{
  /** Only under the alarm service or another alarm class folder. */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BIAlarmClassFolder;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClassFolder.class);
}
