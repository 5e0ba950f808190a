/*
 * Shows a file installable's file name and size and lets the user edit its destination directory.
 * Typing in the field is routed through the handleTextModified action, which marks the view
 * modified and enables the save command unless the modified state is locked. The save command
 * calls saveValue, which reaches doSaveValue and writes the text back into the installable. When
 * the shell is a dialog, the toolbar holding the save button is placed above the content and the
 * dialog is centred on its owner.
 */
package com.tridium.platDaemon.ui;

import com.tridium.install.installable.BFileInstallable;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.LabelUtil;

import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.view.BWbView;

/**
 * Viewer for BFileInstallable
 *
 */
public class BFileInstallableView extends BWbView
{
  /**
   * Default initialization constructor.
   */
  public BFileInstallableView()
  {
    // Ledger
    BGridPane ledger = new BGridPane(2);
    ledger.setStretchColumn(1);

    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "DistributionFileView.fileName"), fileNameLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "DistributionFileView.fileSize"), fileSizeLabel = new BLabel());
    // The text field is editable and 40 columns wide; its textModified topic is linked to the
    // handleTextModified action.
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "FileInstallableView.destDir"), destDirTextField = new BTextField("",40,true));
    linkTo(destDirTextField, BTextField.textModified, handleTextModified);

    BScrollPane topScroll = new BScrollPane(new BBorderPane(
      new BEdgePane(null, null, null, null, ledger),
      4, 4, 4, 4));

    topScroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    topScroll.setViewportBackground(Theme.scrollPane().getControlBackground());

    contentPane = new BEdgePane(null, null, null, null, topScroll);

    toolBar = new BToolBar();

    // The save button lives only in this toolbar, which started places on screen just for a dialog
    // shell.
    toolBar.add(null, new BButton(saveCommand = new SaveCommand(), false, true));
  }

  public Type getType() { return TYPE; }

  /**
   * Handle 'textModified' action.
   */
  public void handleTextModified()
  {
    // Invokes the action on this component instead of changing state directly;
    // doHandleTextModified does the actual work.
    invoke(handleTextModified, null, null);
  }

  /**
   * Handle 'textModified' action.
   */
  public void doHandleTextModified()
  {
    // Ignore if locked
    if (!isModifiedStateLocked())
    {
      // While the modified state is locked, edits neither mark the view modified nor enable
      // saving.
      setModified();
      saveCommand.setEnabled(true);
    }
  }

  /**
   * Start of view, into active state.
   */
  @Override
  public void started() throws Exception
  {
    super.started();

    // If there's an owner dialog, use Save/Cancel toolbar at the top
    if (getShell() instanceof BDialog)
    {
      // Outside a dialog the toolbar is never placed, so no save button is shown.
      contentPane.setTop(toolBar);
      ((BDialog)getShell()).setBoundsCenteredOnOwner();
    }
  }

  /**
   * Callback to load into this view a BFileInstallable object.
   */
  protected void doLoadValue(BObject value, Context context)
    throws Exception
  {
    BFileInstallable inst = (BFileInstallable) value;
    fileNameLabel.setText(inst.getInstallableFileName());
    // Loading overwrites any unsaved text with the installable's stored path body.
    destDirTextField.setText(inst.getDestinationDirPathBody());
    fileSizeLabel.setText(DaemonFileUtil.fileSize(inst.getInstallableFileSize()));
    setContent(contentPane);
  }

  /**
   * Callback to save from this view into a BFileInstallable object.
   */
  protected BObject doSaveValue(BObject value, Context context)
    throws Exception
  {
    BFileInstallable inst = (BFileInstallable) value;
    // Parse the entered text as a path before storing it
    new FilePath(destDirTextField.getText());
    // If the parse above throws, this line is never reached and the installable keeps its old
    // destination.
    inst.setDestinationDirPathBody(destDirTextField.getText());
    return value;
  }

  private class SaveCommand extends Command
  {
    public SaveCommand()
    {
      super(BFileInstallableView.this, "", BImage.make(BIcon.std("save.png")), null, "");
      // Starts disabled; only a text edit enables it.
      setEnabled(false);
    }
    public CommandArtifact doInvoke()
    {
      try
      {
        // On success the command disables itself until the next edit; on failure the error is
        // reported and the command stays enabled for another try.
        saveValue();
        setEnabled(false);
      }
      catch(Throwable t)
      {
        CommandUtil.error(this, t);
      }
      return null;
    }
  }

  /**
   * Action with no flags, targeted by the link from the text field's textModified topic.
   */
  public static final Action handleTextModified = newAction(0, null);

  public static final Type TYPE = Sys.loadType(BFileInstallableView.class);

  private BTextField destDirTextField;
  private BLabel fileNameLabel;
  private BLabel fileSizeLabel;
  private BEdgePane contentPane;
  private BToolBar toolBar;
  private Command saveCommand;
}
