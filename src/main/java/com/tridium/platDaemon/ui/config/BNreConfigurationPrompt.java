package com.tridium.platDaemon.ui.config;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.DaemonMessage;
import com.tridium.platform.daemon.message.GetNreMemoryMessage;
import com.tridium.platform.daemon.message.UpdateNreMemoryMessage;
import com.tridium.ui.util.LabelUtil;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BNreConfigurationPrompt edits the runtime's memory settings on the host (heap, meta space, RAM
 * disk, code cache and, from version 2 on, system memory, in MB). After prompt() the caller reads
 * whether anything changed, the message that applies it and whether the RAM disk changed (which
 * needs a reboot).
 */
public class BNreConfigurationPrompt
  extends BGridPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNreConfigurationPrompt.class);

  public BNreConfigurationPrompt() { super(2); }

  private BNreConfigurationPrompt(XElem current)
  {
    super(2);
    version = current.geti("version", 1);
    original = new int[NAMES.length];
    fields = new BTextField[NAMES.length];
    for (int i = 0; i < NAMES.length; i++)
    {
      if (i == 4 && version < 2) continue;
      original[i] = current.geti(NAMES[i], 0);
      LabelUtil.addLabelWidgetPair(this, lex.getText("NreConfiguration." + NAMES[i], NAMES[i]), fields[i] = new BTextField(String.valueOf(original[i]), 8));
    }
  }

  /**
   * Reads the host's settings and asks for new ones; null when cancelled. A value that is no
   * whole positive number keeps the host's.
   */
  public static BNreConfigurationPrompt prompt(BWidget owner, BDaemonSession session)
    throws Exception
  {
    XElem current = XParser.make(session.getInputStream(GetNreMemoryMessage.getInstance(), "text/xml")).parse();
    BNreConfigurationPrompt p = new BNreConfigurationPrompt(current);
    String title = lex.getText("PlatformAdministration.command.nreConfiguration.label", "Runtime Memory");
    if (BDialog.open(owner, title, p, BDialog.OK_CANCEL) != BDialog.OK) return null;

    int[] sizes = new int[NAMES.length];
    for (int i = 0; i < NAMES.length; i++)
    {
      sizes[i] = p.original[i];
      if (p.fields[i] == null) continue;
      try { int v = Integer.parseInt(p.fields[i].getText().trim()); if (v > 0) sizes[i] = v; }
      catch (NumberFormatException e) { /* keep the host's */ }
      if (sizes[i] != p.original[i]) p.changesOccurred = true;
    }
    p.ramDiskChangeOccurred = sizes[2] != p.original[2];
    p.updateMessage = new UpdateNreMemoryMessage(p.version, sizes[0], sizes[1], sizes[2], sizes[3], sizes[4]);
    return p;
  }

  /** Whether any setting changed. */
  boolean changesOccurred;
  /** Whether the RAM disk size changed: applied at the next boot. */
  boolean ramDiskChangeOccurred;
  /** The message that applies the settings. */
  DaemonMessage updateMessage;

  /** The settings, in the order of UpdateNreMemoryMessage's arguments. */
  private static final String[] NAMES = { "heapSpaceSize", "metaSpaceSize", "ramDiskSize", "codeCacheSize", "systemSize" };
  private static final Lexicon lex = Lexicon.make("platDaemon");

  private int version;
  private int[] original;
  private BTextField[] fields;
}
