// Stand-in for the dashboard module's service (com.tridium.dashboard.BDashboardService): keeps the
// saved settings (JSON text) of each dashboard by its id; readDashboard answers a dashboard's
// settings ("" when none are saved), writeDashboard (what the browser's dashboard saves through)
// keeps them; lastClear stamps when the saved dashboards were last cleared.
package com.tridium.dashboard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDashboardService extends BAbstractService
{
  public static final Property lastClear = newProperty(0, BAbsTime.NULL, null);
  public static final Action readDashboard = newAction(0, BString.DEFAULT, null);
  public static final Action writeDashboard = newAction(0, BString.DEFAULT, null);

  public BAbsTime getLastClear() { return (BAbsTime)get(lastClear); }

  /** The saved settings of the dashboard of the id. */
  public BString doReadDashboard(BString id) { return BString.make(dashboards.getOrDefault(id.getString(), "")); }

  /** Save a dashboard's settings: the argument is the id, a new line, then the settings. */
  public void doWriteDashboard(BString idAndSettings)
  {
    String s = idAndSettings.getString();
    int nl = s.indexOf('\n');
    if (nl < 0) throw new IllegalArgumentException("writeDashboard needs an id, a new line and the settings");
    dashboards.put(s.substring(0, nl), s.substring(nl + 1));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDashboardService.class);

  private final Map<String, String> dashboards = new ConcurrentHashMap<>();
}
