package com.tridium.history.ui.chart;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.sys.transfer.FileToFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.history.BHistoryService;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.space.Mark;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.px.PxDecoder;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;

/**
 * BReportViewer renders a report widget.
 */
public class BReportViewer
  extends BTransferWidget
{
///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  /**
   * Constructs a BReportViewer with transfers enabled
   */
  public BReportViewer()
  {
    setCopyEnabled(true);
  }

  /**
   * Construct a BReportViewer with a parent.
   *
   * @param builder     The parent builder
   */
  public BReportViewer(BHistoryChartBuilder builder)
  {
    this.builder = builder;
    setCopyEnabled(true);
  }

///////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////

  /**
   * Returns this.
   *
   * @return Returns this transfer widget.
   */
  public BTransferWidget getTransferWidget() { return this; }

///////////////////////////////////////////////////////////////
// Loading
///////////////////////////////////////////////////////////////

  /**
   * Load the report with the given id and update the UI.
   *
   * @param id - The id of the report to load.
   */
  public void load(int id)
  {
    // The previous report widget is removed before loading, so a failed load leaves the viewer
    // empty.
    if (root != null) this.remove(root);
    this.root = null;
    
    try
    {
      root = loadFile(id);
      // Saving is enabled only when report bytes were received.
      builder.setSaveReportEnabled(file != null);
      if(root != null)
      {
        add(null, root);
        relayout();
      }
      else
      {
        // A missing report returns to the builder after the error is shown.
        BDialog.error(this, "Page has expired.");
        hyperlink(builder.getBuilderOrd());
      }
    }
    catch(Exception e)
    {
      builder.setSaveReportEnabled(false);
      BDialog.error(this, "Cannot load view.", e);
    }
  }

///////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////

  public static final Action hyperlink = newAction(20, BOrd.NULL, null);
  public void hyperlink(BOrd ord) { invoke(hyperlink, ord, null); }
  public void doHyperlink(BOrd ord)
  {
    // A null ord is ignored so no hyperlink is made.
    if(ord.isNull()) return;
    builder.getWbShell().hyperlink(ord);
  }

  /**
   * Save the report as a PX file.
   *
   * @throws IOException - Thrown if there is an exception while saving.
   */
  public void save()
    throws IOException
  {
    BFileSpace fileSpace =
      (BFileSpace)BOrd.make(builder.getWbShell().getActiveOrd(), "file:").resolve().get();

    // Reports are saved under the "^px" directory, which is created when absent.
    FilePath pxDir = new FilePath("^px");
    BDirectory dir = (BDirectory)fileSpace.findFile(pxDir);
    if (dir == null) dir = fileSpace.makeDir(pxDir);

    // The default name does not clash with a file already in that directory.
    String defName = FileToFile.getUniqueFilename(dir, "Chart.px");

    BFileChooser fileChooser = BFileChooser.makeSave(this);

    fileChooser.setCurrentDirectory(dir.getAbsoluteOrd());
    fileChooser.setDefaultFileName(defName);
    
    BOrd result = fileChooser.show();
    // A null result means the chooser was cancelled.
    if (result == null) return;
    
    BIFile pxFile = (BIFile)result.resolve().get();

    // Writes the raw report bytes as fetched, then opens the saved file.
    pxFile.write(file);
    hyperlink(result);
  }

///////////////////////////////////////////////////////////////
// Layout
///////////////////////////////////////////////////////////////

  @Override
  public void computePreferredSize()
  {
    if (root == null)
    {
      // With no report loaded the viewer asks for 100 by 100 pixels.
      setPreferredSize(100, 100);
    }
    else
    {
      root.computePreferredSize();
      setPreferredSize(root.getPreferredWidth(), root.getPreferredHeight());
    }
  }

  public void doLayout(BWidget[] kids)
  {
    if(root != null) root.setBounds(0, 0, getWidth(), getHeight());
  }

///////////////////////////////////////////////////////////////
// Internal
///////////////////////////////////////////////////////////////

  /**
   * Load the PX file from the history server.
   *
   * @param id - The id of the file to load.
   * @return Returns the widget for the page if it was found, null otherwise.
   * @throws Exception - Thrown if there is an error loading.
   */
  private BWidget loadFile(int id)
    throws Exception
  {
    BOrd activeOrd = builder.getWbShell().getActiveOrd();
    
    BHistoryService service = 
      (BHistoryService)BOrd.make(activeOrd, "service:history:HistoryService").resolve().get();
    BISession session = service.getSession();
    // Reports are fetched over the session's fox connection through its "history" channel.
    BFoxClientConnection conn = ((BFoxSession)session).getConnection();
    BHistoryChannel channel =
      (BHistoryChannel)conn.getChannels().get("history", BHistoryChannel.TYPE);

    // The bytes are kept in a field so save can write them later.
    this.file = channel.getReport(id);
    if (file == null) return null;

    ByteArrayInputStream input = new ByteArrayInputStream(file);
    // The report bytes are decoded as a PX document relative to the active ord.
    return new PxDecoder(activeOrd, input).decodeDocument();
  }

  @Override
  public TransferEnvelope getTransferData()
  {
    if(root == null) return null;
    // Copying hands over the rendered root widget, not the file bytes.
    return TransferEnvelope.make(new Mark(root));
  }

  @Override
  public CommandArtifact insertTransferData(TransferContext cx)
  {
    // ignore
    return null;
  }

  @Override
  public CommandArtifact removeTransferData(TransferContext cx)
  {
    // ignore
    return null;
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////
  /**
   * The parent builder.
   */
  private BHistoryChartBuilder builder;
  /**
   * The root widget.
   */
  private BWidget root;
  /**
   * The PX file in byte form.
   */
  private byte[] file;

///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
 
  public static final Type TYPE = Sys.loadType(BReportViewer.class);
}
