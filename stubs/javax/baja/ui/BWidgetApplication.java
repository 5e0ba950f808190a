// Stand-in for the UI toolkit's application (javax.baja.ui.BWidgetApplication): the process's shells
// and its options manager; no event loop or native windows.
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.OptionsManager;

public class BWidgetApplication extends BObject
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidgetApplication.class);

  public BWidgetApplication() { BWidget.application = this; }

  public BWidgetShell[] getShells() { return shells.toArray(new BWidgetShell[0]); }
  public void addShell(BWidgetShell s) { shells.add(s); }
  public void removeShell(BWidgetShell s) { shells.remove(s); }
  public void checkInputActivity(long inactivity) {}
  public OptionsManager getOptionsManager() { return null; }
  public boolean isApplet() { return false; }
  public boolean isWebStart() { return false; }
  public boolean useAntiAlias() { return false; }

  protected static final java.util.logging.Logger inputMonitorLog = java.util.logging.Logger.getLogger("ui.inputMonitor");

  private final List<BWidgetShell> shells = new ArrayList<>();
}
