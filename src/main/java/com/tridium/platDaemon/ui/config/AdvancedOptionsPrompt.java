/*
 * Edits the host's SSH service through the daemon. updateSettings reads the current state with an
 * SshdMessage, shows a dialog with a checkbox and a port field, and checks the answers. It sends
 * an UpdateSshdMessage only when the state or port really changed. Both messages use the same
 * legacy flag, chosen from the servlets the host reports.
 */
package com.tridium.platDaemon.ui.config;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.message.SshdMessage;
import com.tridium.platform.daemon.message.UpdateSshdMessage;
import com.tridium.ui.util.LabelUtil;

import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * The daemon's advanced options: the host's SSH service (on or off, and its port). SSH is not
 * turned on while the host still has its factory default credentials.
 */
final class AdvancedOptionsPrompt
{
  private AdvancedOptionsPrompt() {}

  /** Whether the host has options to edit: it runs an SSH service the daemon manages. */
  static boolean sessionSupportsAdvancedOptions(BDaemonSession session)
  {
    BHostProperties props = session.getHostProperties();
    return props.supportsServlet("sshd") || props.supportsServlet("qnxsshd");
  }

  /** Prompt and update; true when the options changed. */
  static boolean updateSettings(BWidget owner, BDaemonSession session, boolean factoryDefaultCredentials)
    throws Exception
  {
    // A host reporting the qnxsshd servlet is driven in legacy mode, for the read and the later
    // update alike.
    boolean legacy = session.getHostProperties().supportsServlet("qnxsshd");
    XElem elem = XParser.make(session.getInputStream(new SshdMessage(legacy), 0)).parse();
    // A reply without a port attribute yields -1, which is read as SSH being off.
    int port = elem.geti("port", -1);
    boolean enabled = port != -1;

    BGridPane grid = new BGridPane(2);
    BCheckBox sshEnabled = new BCheckBox(lex.getText("AdvancedOptions.sshEnabled", "SSH enabled"), enabled);
    // When SSH is off the field starts at 22, so the user has a port ready if they tick the box.
    BTextField sshPort = new BTextField(String.valueOf(enabled ? port : 22), 6);
    LabelUtil.addLabelWidgetPair(grid, lex.getText("AdvancedOptions.ssh", "SSH"), sshEnabled);
    LabelUtil.addLabelWidgetPair(grid, lex.getText("AdvancedOptions.sshPort", "SSH port"), sshPort);
    String title = lex.getText("PlatformAdministration.command.advancedOptions.label", "Advanced Options");
    if (BDialog.open(owner, title, grid, BDialog.OK_CANCEL) != BDialog.OK) return false;

    int newPort;
    try { newPort = Integer.parseInt(sshPort.getText().trim()); }
    catch (NumberFormatException e) { newPort = -1; }
    if (sshEnabled.isSelected() && (newPort < 1 || newPort > 65535))
    {
      BDialog.error(owner, title, lex.getText("AdvancedOptions.badPort", "The SSH port must be from 1 to 65535."));
      return false;
    }
    // The credentials rule applies only when SSH goes from off to on; a host already running SSH
    // keeps it.
    if (sshEnabled.isSelected() && !enabled && factoryDefaultCredentials)
    {
      BDialog.error(owner, title, lex.getText("AdvancedOptions.defaultCredentials", "Change the factory default credentials before turning SSH on."));
      return false;
    }
    // Nothing is sent when the on/off state is unchanged and, if on, the port is too. For example,
    // on at 22 and left ticked at 22 returns false, and off and left off returns false whatever
    // the field holds.
    if (sshEnabled.isSelected() == enabled && (!enabled || newPort == port)) return false;
    // When turning SSH off, the old port is sent along with the off state.
    session.sendMessage(new UpdateSshdMessage(legacy, sshEnabled.isSelected(), sshEnabled.isSelected() ? newPort : port));
    return true;
  }

  private static final Lexicon lex = Lexicon.make("platDaemon");
}
