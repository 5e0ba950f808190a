/*
 * Shows the configuration details that ConfigDetails.printDetails writes for a host and its apps
 * in a 600 by 400 text editor, and supplies a command that copies that text to the clipboard. The
 * constructor first writes the whole report into an in-memory buffer, then places it in an editor
 * wrapped in a scroll pane, an inset border and 10-pixel padding. The copy command reads the
 * editor's selection only when it is invoked. Failures while copying are reported through
 * CommandUtil instead of being thrown.
 */
package com.tridium.platDaemon.ui.config;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platDaemon.ConfigDetails;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.DialogCommand;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.baja.gx.BInsets;
import javax.baja.space.Mark;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.TextSelection;
import javax.baja.ui.transfer.Clipboard;
import javax.baja.ui.transfer.TransferEnvelope;

/**
 * BConfigDetailsPane lets users see all the app and version
 * information for a daemon/platform.
 *
 */
public class BConfigDetailsPane
   extends BEdgePane
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platDaemon.ui.config.BConfigDetailsPane(1290976926)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /** Type for this class */
  public static final Type TYPE = Sys.loadType(BConfigDetailsPane.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


/////////////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor is not supported.
   */
  public BConfigDetailsPane()
  {
    // Only the three-argument constructor builds a usable pane, since the report needs a host,
    // apps and task.
    throw new UnsupportedOperationException();
  }

  public BConfigDetailsPane(BRemoteDaemonPlatform host, BAppSurrogate[] apps,
    DaemonSessionTaskListener task)
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintWriter outWriter = new PrintWriter(out);
    // Any exception from printing the report ends construction, because the constructor declares
    // throws Exception.
    ConfigDetails.printDetails(host, apps, outWriter, task);
    // Closing flushes the PrintWriter's buffered text into the byte stream; without it
    // out.toString() could return a partial report.
    outWriter.close();

    // The editor field is assigned inline here and read later by CopyCommand.
    BConstrainedPane ccp = new BConstrainedPane(new BBorderPane(
      new BBorderPane(new BScrollPane(editor = new BTextEditor(out.toString(), false)),
                                BBorder.inset, BInsets.DEFAULT),
                                10, 10, 10, 10));
    ccp.setFixedSize(600, 400);
    setCenter(ccp);
    this.copyCommand = new CopyCommand();
  }

  /////////////////////////////////////////////////////////////////////////
  // Commands
  /////////////////////////////////////////////////////////////////////////

  private class CopyCommand
    extends DialogCommand
  {
    public CopyCommand()
    {
      super(BConfigDetailsPane.this, -1, TYPE.getModule(),
        "PlatformAdministration.command.copyDetails");
    }

    @Override
    public CommandArtifact doInvoke()
    {
      try
      {
        Mark.setCurrent(null);
        TextSelection sel = editor.getSelection();
        String s;
        // With an empty selection the full text is copied; a selection from offset 5 to 12 copies
        // only those characters from the model.
        if (sel.isEmpty())
          s = editor.getText();
        else
          s = editor.getModel().getText(sel.getStart(), sel.getEnd());
        Clipboard.getDefault().setContents(TransferEnvelope.make(s));
      }
      catch(Throwable t)
      {
        // Any Throwable, not just exceptions, is shown to the user here; the command always
        // returns null.
        CommandUtil.error(this, t);
      }
      return null;
    }
  }

  /**
   * Returns the one command instance made in the constructor.
   */
  public DialogCommand getCopyCommand()
  {
    return copyCommand;
  }

/////////////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////////////

  private BTextEditor editor;
  private DialogCommand copyCommand;
}
