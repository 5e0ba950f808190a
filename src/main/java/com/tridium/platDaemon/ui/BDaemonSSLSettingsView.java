package com.tridium.platDaemon.ui;

import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.ui.util.LabelUtil;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BGridPane;

/**
 * BDaemonSSLSettingsView edits the platform daemon's TLS settings: TLS on, TLS only and the TLS
 * port. getSettings() gives the host's settings with the edits; the save command checks them
 * and closes the dialog the view is shown in.
 */
public class BDaemonSSLSettingsView
  extends BDaemonSessionView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSSLSettingsView.class);

  protected void doLoadSession(BDaemonSession session, Context cx)
  {
    try { load(session); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException(e); }
  }

  private void load(BDaemonSession session)
    throws Exception
  {
    loaded = getDaemonPlatform().getPlatformSSLSettings();
    enabled = new BCheckBox("", loaded.getSslEnabled());
    enabled.setEnabled(!loaded.getSslEnabledStateReadonly());
    only = new BCheckBox("", loaded.getSslOnly());
    port = new BTextField(String.valueOf(loaded.getSslPort()), 6);
    BGridPane grid = new BGridPane(2);
    LabelUtil.addLabelWidgetPair(grid, getLexicon().getText("SSLSettings.enabled", "TLS enabled"), enabled);
    LabelUtil.addLabelWidgetPair(grid, getLexicon().getText("SSLSettings.only", "TLS only"), only);
    LabelUtil.addLabelWidgetPair(grid, getLexicon().getText("SSLSettings.port", "TLS port"), port);
    setContent(grid);
  }

  /** The host's settings with the edits made. */
  public BPlatformSSLSettings getSettings()
  {
    BPlatformSSLSettings s = (BPlatformSSLSettings)loaded.newCopy();
    s.setSslEnabled(enabled.isSelected());
    s.setSslOnly(enabled.isSelected() && only.isSelected());
    s.setSslPort(Integer.parseInt(port.getText().trim()));
    return s;
  }

  /** Whether the edits make sense: a port from 1 to 65535. */
  boolean isValid()
  {
    try { int p = Integer.parseInt(port.getText().trim()); return p > 0 && p < 65536; }
    catch (NumberFormatException e) { return false; }
  }

  /** OK: closes the dialog when the edits are valid, else says what is wrong. */
  public DialogCommand getSaveCommand()
  {
    return new DialogCommand(this, BDialog.OK, getLexicon().getText("SSLSettings.save", "Save"))
    {
      public CommandArtifact doInvoke()
        throws Exception
      {
        if (isValid()) return super.doInvoke();
        BDialog.error(BDaemonSSLSettingsView.this, getLexicon().getText("SSLSettings.badPort", "The TLS port must be from 1 to 65535."));
        return null;
      }
    };
  }

  protected BObject doSaveValue(BObject value, Context cx) { return value; }

  private BPlatformSSLSettings loaded;
  private BCheckBox enabled;
  private BCheckBox only;
  private BTextField port;
}
