package javax.baja.workbench.util;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;
import javax.baja.workbench.BWbShell;

/**
 * BNotificationHandler is the agent which shows a notification a
 * station sends to the workbench.
 */
public abstract class BNotificationHandler
  extends BObject
{
  public abstract void handle(BWbShell shell, BNotification notification, Context cx);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNotificationHandler.class);
}
