package com.tridium.platDaemon.ui;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.ui.util.BButtonPane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BFrame;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.Lexicon;

/**
 * BOutputDialog is the window that shows the platform daemon's output as it comes (an output
 * pane following the daemon), with commands to clear the text and to close the window.
 */
public class BOutputDialog
  extends BFrame
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutputDialog.class);

  public BOutputDialog()
  {
    throw new UnsupportedOperationException();
  }

  public BOutputDialog(BWidget owner, BDaemonSession session)
  {
    super(lex.getText("OutputDialog.title", new Object[] { session.getRemoteAddressString() }));
    this.owner = owner;
    pane = new BOutputPane(30, 100);
    pane.setSession(session);
    BButtonPane buttons = new BButtonPane(new Command[] { new Clear(), new Close() });
    setContent(new BEdgePane(null, new BBorderPane(buttons, 0, 10, 10, 10), null, null, new BBorderPane(pane, 10, 10, 10, 10)));
  }

  /** Opens the window and starts following the daemon's output. */
  public void open()
  {
    pane.loadDaemon();
    super.open();
  }

  public BOutputPane getOutputPane() { return pane; }
  public BWidget getOwner() { return owner; }

  class Clear extends Command
  {
    Clear() { super(BOutputDialog.this, lex, "OutputDialog.clear"); }
    public CommandArtifact doInvoke() throws Exception { pane.clearText(); return null; }
  }

  class Close extends Command
  {
    Close() { super(BOutputDialog.this, lex, "OutputDialog.close"); }
    public CommandArtifact doInvoke() { pane.stopUpdates(); close(); return null; }
  }

  private static final Lexicon lex = Lexicon.make("platDaemon");

  private final BWidget owner;
  private final BOutputPane pane;
}
