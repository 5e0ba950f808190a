package com.tridium.platDaemon.ui;

import com.tridium.platform.daemon.BDaemonLogLevel;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.GetLogLevelsMessage;
import com.tridium.platform.daemon.message.SetLogLevelMessage;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BDaemonLogSettingsView edits the levels of the platform daemon's logs: one drop down a log (its
 * answer to logfilter/get, &lt;log name='..' level='..'/&gt; elements); saving sends, and saves on
 * the host, each level that changed.
 */
public class BDaemonLogSettingsView
  extends BDaemonSessionView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonLogSettingsView.class);

  protected void doLoadSession(BDaemonSession session, Context cx)
  {
    try { load(session); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException(e); }
  }

  private void load(BDaemonSession session)
    throws Exception
  {
    names.clear();
    levels.clear();
    loaded.clear();
    BGridPane grid = new BGridPane(2);
    XElem root = XParser.make(session.getInputStream(GetLogLevelsMessage.getInstance(), "text/xml")).parse();
    for (XElem log : root.elems("log"))
    {
      // a level is its tag, or its ordinal (as SetLogLevelMessage sends it)
      String tag = log.get("level", BDaemonLogLevel.DEFAULT.getTag());
      BDaemonLogLevel level = tag.matches("\\d+") ? BDaemonLogLevel.make(Integer.parseInt(tag)) : BDaemonLogLevel.make(tag);
      BListDropDown drop = new BListDropDown();
      for (int i = BDaemonLogLevel.TRACE; i <= BDaemonLogLevel.ERROR; i++) drop.getList().addItem(BDaemonLogLevel.make(i).getTag());
      drop.setSelectedIndex(level.getOrdinal());
      grid.add(null, new javax.baja.ui.BLabel(log.get("name")));
      grid.add(null, drop);
      names.add(log.get("name"));
      levels.add(drop);
      loaded.add(level);
    }
    setContent(new BTitlePane(getLexicon().getText("PlatformAdministration.command.logSettings.dlgTitle"), grid));
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    for (int i = 0; i < names.size(); i++)
    {
      BDaemonLogLevel level = BDaemonLogLevel.make(levels.get(i).getSelectedIndex());
      if (level.equals(loaded.get(i))) continue;
      getDaemonSession().sendMessage(new SetLogLevelMessage(names.get(i), level, true));
      loaded.set(i, level);
    }
    return value;
  }

  /** The level shown for the log (by name), or null when the host has no such log. */
  public BDaemonLogLevel getLevel(String log)
  {
    int i = names.indexOf(log);
    return i < 0 ? null : BDaemonLogLevel.make(levels.get(i).getSelectedIndex());
  }

  /** Shows the level for the log (by name). */
  public void setLevel(String log, BDaemonLogLevel level)
  {
    levels.get(names.indexOf(log)).setSelectedIndex(level.getOrdinal());
  }

  private final List<String> names = new ArrayList<>();
  private final List<BListDropDown> levels = new ArrayList<>();
  private final List<BDaemonLogLevel> loaded = new ArrayList<>();
}
