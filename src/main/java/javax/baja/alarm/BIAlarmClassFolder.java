package javax.baja.alarm;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAlarmClassFolder is a component that may hold alarm classes: the alarm service and alarm
 * class folders.
 */
public interface BIAlarmClassFolder
  extends BInterface
{
  Type TYPE = Sys.loadType(BIAlarmClassFolder.class);
}
