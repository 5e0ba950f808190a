/*
 * Lets the user pick a directory of distribution files, lists the distributions found there in a
 * table, and starts an install wizard for the selected row. doLoadSession chooses the starting
 * directory through loadSelectedDirectory, links the chooser's dirModified event to
 * handleInstallSourceChanged and fills the table model. That handler reloads the model and saves
 * the directory as a favorite unless it matches the default. Table selection and modification
 * events reach doHandleSelectionModified, which swaps the single visible button between the
 * install and reinstall commands and enables both together. Both are InstallDistCommand instances
 * that pause refresh timers, run the wizard, then navigate away or reload the table.
 */
package com.tridium.platDaemon.ui.distinstall;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.SignedDistFilter;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.BDistributionView;
import com.tridium.platDaemon.ui.widget.BDirectoryChoice;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.BIBeamPane;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.platform.ui.util.FavoriteDirectory;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.gx.BInsets;
import javax.baja.platform.ICancelHint;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Action;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.wizard.BWizard;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * The user interface for software installation using the dist files.
 */
public class BDistInstaller
  extends BDaemonSessionView
{
  /**
   * Framework action whose invocation runs doHandleInstallSourceChanged; doLoadSession links the
   * directory chooser's dirModified event to it.
   */
  public static final Action handleInstallSourceChanged = newAction(0, null);
  public void handleInstallSourceChanged() { invoke(handleInstallSourceChanged, null, null); }

  public static final Action handleTableModified = newAction(0, null);
  public void handleTableModified() { invoke(handleTableModified, null, null); }

  /**
   * Runs doHandleSelectionModified; it is linked to the table's selectionModified event and is
   * also invoked from doHandleTableModified.
   */
  public static final Action handleSelectionModified = newAction(0, null);
  public void handleSelectionModified() { invoke(handleSelectionModified, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDistInstaller.class);

  public BDistInstaller()
  {
    // Single-column grid that stacks the directory button pane above the message label reporting
    // how many dists were found.
    BGridPane upperGrid = new BGridPane(1);
      upperGrid.setHalign(BHalign.left);
      upperGrid.setRowGap(4.0);
      BButtonPane dirPane = new BButtonPane();
      dirPane.setUniformColumnWidth(false);
      dirPane.setButtonStyle(BButtonStyle.toolBar);
      upperGrid.add("dirPane", dirPane);
      upperGrid.add("dirMessage", messageLabel = new BLabel());

    dirChoice = new BDirectoryChoice(false, 60);
      // The chooser's own change-directory command gets its label and description from the
      // platDaemon lexicon, and the same command instance also backs the first button in the
      // bottom row.
      dirChoice.getChangeDirectoryCommand().setLabel(Lexicon.make("platDaemon").getText("DistInstaller.command.chooseDirectory.label"));
      dirChoice.getChangeDirectoryCommand().setDescription(Lexicon.make("platDaemon").getText("DistInstaller.command.chooseDirectory.description"));
      dirPane.add(dirChoice);

    // The centre holds four directory buttons in one row of four columns; the right side holds the
    // one install button.
    BIBeamPane bottomPane = new BIBeamPane();
      BGridPane buttonPane = new BGridPane(4);
      bottomPane.setCenter(buttonPane);
        buttonPane.setColumnAlign(BHalign.center);
        buttonPane.add(null, new BButton(dirChoice.getChangeDirectoryCommand()));
        buttonPane.add(null, new BButton(new CleanDistsCommand()));
        buttonPane.add(null, new BButton(new ConversionsCommand()));
        buttonPane.add(null, new BButton(new BackupsCommand()));
      BGridPane rightPane = new BGridPane(1);
      // One button serves both install and reinstall; doHandleSelectionModified swaps its command
      // according to the selected row.
      rightPane.add(null, button = new BButton(installCommand));
      rightPane.setColumnAlign(BHalign.fill);
      rightPane.setHalign(BHalign.center);
      bottomPane.setRight(rightPane);
      // Both commands start disabled and the button hidden until a load finds dists and a row is
      // selected.
      installCommand.setEnabled(false);
      reinstallCommand.setEnabled(false);
      button.setVisible(false);

    BTable table = new BTable(tableModel = new DistInstallerTableModel());
      table.setCellRenderer(new DistInstallerCellRenderer());
      // Single selection matches InstallDistCommand, which installs the distribution at
      // getSelection().getRow().
      table.setMultipleSelection(false);
      table.setController(new Controller());
      linkTo(table, BTable.selectionModified, handleSelectionModified);
      linkTo(table, BTable.tableModified, handleTableModified);
    // The table stays hidden until a directory load reports at least one row.
    tablePane = new BBorderPane(table, BBorder.inset, BInsets.DEFAULT);
      tablePane.setVisible(false);

    // directory chooser on top, buttons at the bottom, table in the center
    setContent(new BEdgePane(upperGrid, new BBorderPane(bottomPane, 4.0, 0.0, 4.0, 0.0), null, null, new BBorderPane(tablePane, 4.0, 0.0, 0.0, 4.0)));
  }

  /**
   * Loads the table with the distributions found in the selected directory.
   */
  protected final void doLoadSession(BDaemonSession session, Context cx)
    throws AuthenticationException
  {
    try
    {
      // The registry is initialised first because loadSelectedDirectory may query it for
      // nre-config* installables.
      LocalInstallableRegistry.getInstance().init(this);

      BDirectory dir = loadSelectedDirectory(session);
      // On the first load the dirModified link does not exist yet, so this initial setDirectory
      // does not run the change handler; the table is filled explicitly below instead.
      dirChoice.setDirectory(dir);

      // The named-link check keeps repeated session loads from adding a second link, which would
      // reload the table twice per directory change.
      if (getProperty("lkDirChanged") == null)
      {
        linkTo("lkDirChanged", dirChoice, BDirectoryChoice.dirModified, handleInstallSourceChanged);
      }

      // Set the directory, and trigger the load of the distribution files
      tableModel.init(getDaemonSession(), dir, this, this);

      // Zero rows shows the noDists message with the directory path and hides the table and
      // button; otherwise the message gets the row count and path, e.g. 3 and the chosen
      // directory.
      if (tableModel.getRowCount() == 0)
      {
        messageLabel.
          setText(getLexicon().getText("DistInstaller.label.noDists", new Object[] {dirChoice.getDisplayPath()}));
        tablePane.setVisible(false);
        button.setVisible(false);
      }
      else
      {
        messageLabel.
          setText(getLexicon().getText("DistInstaller.label.foundDists", new Object[] {Integer.valueOf(tableModel.getRowCount()), dirChoice.getDisplayPath()}));
        tablePane.setVisible(true);
        button.setVisible(true);
      }
    }
    catch (ICancelHint.CanceledException icce)
    {
      // A canceled load leaves the view empty with a canceled message, and resetCanceled clears
      // the cancel state so the next load is not treated as canceled.
      tablePane.setVisible(false);
      button.setVisible(false);
      messageLabel.setText(getLexicon().getText("DistInstaller.label.canceled"));
      resetCanceled();
    }
    catch (RuntimeException re) { throw re; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

  /**
   * Gets the selected directory. For hosts that are not Niagara 4 this is
   * the (!)conversion directory; otherwise the first one found of:
   * <ol>
   * <li>The (~)favorites path for this view.</li>
   * <li>The (~)backups directory, if it is not empty.</li>
   * <li>The (!)cleanDist directory.</li>
   * <li>The directory of an nre-config* dist whose dependencies are met.</li>
   * <li>The daemon's (!)sw directory.</li>
   * </ol>
   */
  protected BDirectory loadSelectedDirectory(BDaemonSession session)
    throws Exception
  {
    // Hosts that are not Niagara 4 always start at !conversion, ignoring any saved favorite, and
    // that directory becomes the default that saveSelectedDirectory compares against.
    if (!session.getHostProperties().isNiagara4())
    {
      defaultDir = BFileSystem.INSTANCE.makeDir(new FilePath("!conversion"));
      return defaultDir;
    }

    // The favorite is keyed by this view's type name and "distDir", the same keys
    // saveSelectedDirectory writes.
    BDirectory result = FavoriteDirectory.loadByPath(getType().toString(), "distDir", null);
    if (result == null)
    {
      result = (BDirectory)BFileSystem.INSTANCE.findFile(new FilePath("~backups"));
      // An existing but empty ~backups directory counts as absent so the search falls through to
      // !cleanDist.
      if (result != null && result.listFiles().length == 0)
        result = null;
      if (result == null)
        result = (BDirectory)BFileSystem.INSTANCE.findFile(new FilePath("!cleanDist"));
      if (result == null)
      {
        BDaemonPlatform platform = getDaemonPlatform();

        // Look for an nre-config* dist file.
        for (BInstallable candidate : LocalInstallableRegistry.getInstance().getInstallables(true, this, "nre-config*"))
        {
          // Check all dependencies for this dist installable.
          // First one found and meets all constraints is good.
          boolean meetsDepends = true;
          // A single unmet dependency rejects the candidate; the first candidate whose
          // dependencies are all met supplies the directory and ends the search.
          for (BDependency dependency : candidate.getAllDependencies())
          {
            if (!platform.meets(dependency))
            {
              meetsDepends = false;
              break;
            }
          }

          if (meetsDepends)
          {
            // The directory containing the dist file is used, not the file itself.
            FilePath resultPath = BFileSystem.INSTANCE.localFileToPath(candidate.getLocalInstallableFile()).getParent();
            result = (BDirectory)BFileSystem.INSTANCE.findFile(resultPath);
            break;
          }
        }
      }
      // !sw is created if needed, so the method does not return null from this path.
      if (result == null)
        result = BFileSystem.INSTANCE.makeDir(new FilePath("!sw"));
    }
    // Remembering the chosen directory as default keeps saveSelectedDirectory from storing it
    // again, including a favorite that was just loaded.
    defaultDir = result;
    return result;
  }

  /**
   * Saves the selected directory as the favorite path for this view.
   * It is not saved if it is the same as the default directory.
   */
  protected void saveSelectedDirectory()
  {
    // Only the path bodies are compared; for example, if the default is !sw and the user picks !sw
    // again, nothing is saved.
    if (dirChoice.getDirectory() != null && defaultDir != null && !dirChoice.getDirectory().getFilePath().getBody().equals(defaultDir.getFilePath().getBody()))
    {
      FavoriteDirectory.savePath(getType().toString(), "distDir", dirChoice.getDirectory());
    }
  }

  /**
   * Reloads the distribution list when the source directory changes.
   */
  public void doHandleInstallSourceChanged()
    throws Exception
  {
    // The table and button are hidden before the reload, and only shown again if the new directory
    // yields rows.
    tablePane.setVisible(false);
    button.setVisible(false);
    messageLabel.setText("");  // clear the label text for when this is called directly.
    tableModel.setSourceDirectory(dirChoice.getDirectory());
    if (tableModel.getRowCount() == 0)
    {
      messageLabel.
        setText(getLexicon().getText("DistInstaller.label.noDists", new Object[] {dirChoice.getDisplayPath()}));
    }
    else
    {
      messageLabel.
        setText(getLexicon().getText("DistInstaller.label.foundDists", new Object[] {Integer.valueOf(tableModel.getRowCount()), dirChoice.getDisplayPath()}));
      tablePane.setVisible(true);
      button.setVisible(true);
    }
    // Saved after every directory change so the next session starts in the last directory the user
    // picked.
    saveSelectedDirectory();
  }

  /**
   * Updates the install button when the table contents change.
   */
  public void doHandleTableModified()
  {
    // Contents changes can alter which rows are installable, so the button state is recomputed
    // exactly as for a selection change.
    handleSelectionModified();
  }

  /**
   * Handles selection of a table row by enabling the correct button.
   */
  public void doHandleSelectionModified()
  {
    // When trapSelectionModified is false, selection events leave the button and both commands as
    // they are.
    if (!trapSelectionModified)
    {
      return;
    }
    int[] rows = tableModel.getTable().getSelection().getRows();
    boolean enable = false;
    // With nothing selected the button shows the install command, disabled.
    if (rows.length == 0)
    {
      // nothing selected - disable button
      enable = false;
      button.setCommand(installCommand, true, true);
    }
    else if (rows.length == 1)
    {
      // A row that cannot be installed also shows install, disabled; an installable row enables
      // both commands.
      if (tableModel.canInstall(rows[0]))
      {
        enable = true;
        // A row status of 2 puts the reinstall command on the button; any other installable status
        // uses install.
        if (tableModel.getStatus(rows[0]) == 2)
        {
          button.setCommand(reinstallCommand, true, true);
        }
        else
        {
          button.setCommand(installCommand, true, true);
        }
      }
      else
      {
        enable = false;
        button.setCommand(installCommand, true, true);
      }
    }
    // Both commands always share one enabled state, so whichever is on the button is correct, and
    // InstallDialogCommand can copy installCommand's state.
    installCommand.setEnabled(enable);
    reinstallCommand.setEnabled(enable);
  }

///////////////////////////////////////////////////////////////////////////
// InstallDistCommand
///////////////////////////////////////////////////////////////////////////

  /**
   * Command to invoke the dist installer on the selected row.
   */
  private class InstallDistCommand
    extends AsyncCommand
  {
    protected InstallDistCommand(String lexKey)
    {
      // The lexicon key is the only difference between the install and reinstall instances.
      super(BDistInstaller.this, BDistInstaller.this.getType().getModule(), lexKey);
    }

    /**
     * Launches the installer wizard.
     */
    public void doInvokeAsync()
    {
      // The shell may be null, so every busy call below is guarded.
      BWbShell shell = BDistInstaller.this.getWbShell();
      BDaemonSession session = BDistInstaller.this.getDaemonSession();

      try
      {
        // Refresh timers are stopped for the whole install and restarted in the finally block even
        // if the wizard throws.
        stopAllRefreshTimers(BWbShell.getWbShell(getOwner()), session.getHost());

        // Open the target platform installation wizard.
        if (shell != null) shell.enterBusy();
        // Built while the shell is busy; it wraps the distribution of the single selected row.
        DistInstallWizardModel model =
          new DistInstallWizardModel(getOwner(),
                                     tableModel.getDistribution(tableModel.getTable().getSelection().getRow()),
                                     session);
        if (shell != null) shell.exitBusy();

        // A model with no steps finishes directly without opening a wizard.
        if (model.hasNoSteps())
          model.finish();
        else
          BWizard.open(getOwner(), model);

        if (!model.isCanceled())
        {
          // After a non-canceled run, processing flag bit 0x40000 navigates the shell to the
          // session's ord; otherwise the table is reloaded, and only while the session is still
          // connected.
          if (shell != null && (model.getProcessingFlags() & 0x40000L) > 0L)
            shell.hyperlink(session.getAbsoluteOrd());
          else
          if (session.isConnected())
            tableModel.reload();
        }
      }
      catch (RuntimeException re) { throw re; }
      catch (Exception ex) { throw new BajaRuntimeException(ex); }
      finally
      {
        // Ends the busy state on every path, including when building the model throws.
        if (shell != null) shell.exitBusy();

        startAllRefreshTimers(BWbShell.getWbShell(getOwner()), session.getHost());
      }
    }
  }

///////////////////////////////////////////////////////////////////////////
// Controller
///////////////////////////////////////////////////////////////////////////

  /**
   *  Allows launching an installation based on a double click
   */
  private class Controller
    extends TableController
  {
    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      // A double click opens a fixed-size details dialog for that row, showing its unmeetable
      // dependencies and excluded platform parts.
      BDistributionView dv = new BDistributionView(tableModel.getUnmeetableDependencies(row),
                                                   tableModel.getExcludedPlatformParts(row));
      // the dialog content gets a fixed size
      BConstrainedPane dialogContent = new BConstrainedPane(new BBorderPane(dv, 4.0, 4.0, 4.0, 4.0));
      dialogContent.setFixedSize(550.0, 600.0);
      dv.loadValue(tableModel.getDistribution(row));
      // Result 1 is the id InstallDialogCommand passes to its superclass, so choosing it runs
      // installCommand against the current table selection.
      if (1 == BCommandDialog.open(BDistInstaller.this, tableModel.getDistribution(row).getInstallableFileName(), dialogContent,
                                   new DialogCommand[]{new InstallDialogCommand(), DialogCommand.makeCancel(BDistInstaller.this)}))
      {
        installCommand.invoke();
      }
    }
  }
  /**
   * Install button of the distribution details dialog.
   */
  private class InstallDialogCommand
    extends DialogCommand
  {
    protected InstallDialogCommand()
    {
      super(BDistInstaller.this, 1, BDistInstaller.this.getType().getModule(), "DistInstaller.command.install");
      // The dialog's install button copies installCommand's enabled state when the dialog is
      // built.
      setEnabled(installCommand.isEnabled());
    }
  }

///////////////////////////////////////////////////////////////////////////
// CleanDistsCommand
///////////////////////////////////////////////////////////////////////////

  /**
   * Command to invoke change of the directory to !cleanDist
   */
  private class CleanDistsCommand
    extends Command
  {
    /**
     * Constructor.
     */
    public CleanDistsCommand()
    {
      super(BDistInstaller.this, BDistInstaller.this.getType().getModule(), "DistInstaller.command.cleanDists");
      // Disabled when !cleanDist does not exist when the view is built; this is not rechecked
      // later.
      if (BFileSystem.INSTANCE.findFile(new FilePath("!cleanDist")) == null)
        setEnabled(false);
    }

    /**
     * Changes the directory to !cleanDist.
     */
    public CommandArtifact doInvoke()
    {
      // Once doLoadSession has linked dirModified, this change reloads the table through
      // doHandleInstallSourceChanged.
      dirChoice.setDirectory((BDirectory)BFileSystem.INSTANCE.findFile(new FilePath("!cleanDist")));
      return null;
    }
  }

///////////////////////////////////////////////////////////////////////////
// ConversionsCommand
///////////////////////////////////////////////////////////////////////////

  /**
   * Command to invoke change of the directory to (!)conversion.
   */
  private class ConversionsCommand
    extends Command
  {
    /**
     * Constructor.
     */
    public ConversionsCommand()
    {
      super(BDistInstaller.this, BDistInstaller.this.getType().getModule(), "DistInstaller.command.conversion");
      // Disabled when !conversion does not exist when the view is built.
      if (BFileSystem.INSTANCE.findFile(new FilePath("!conversion")) == null)
        setEnabled(false);
    }

    /**
     * Changes the directory to !conversion.
     */
    public CommandArtifact doInvoke()
    {
      dirChoice.setDirectory((BDirectory)BFileSystem.INSTANCE.findFile(new FilePath("!conversion")));
      return null;
    }
  }

///////////////////////////////////////////////////////////////////////////
// BackupsCommand
///////////////////////////////////////////////////////////////////////////

  /**
   * Command to invoke change of the directory to ~backups
   */
  private class BackupsCommand
    extends Command
  {
    /**
     * Constructor.
     */
    public BackupsCommand()
    {
      super(BDistInstaller.this, BDistInstaller.this.getType().getModule(), "DistInstaller.command.backups");
      if (BFileSystem.INSTANCE.findFile(new FilePath("~backups")) == null)
        setEnabled(false);
    }

    /**
     * Changes the directory to ~backups.
     */
    public CommandArtifact doInvoke()
    {
      dirChoice.setDirectory((BDirectory)BFileSystem.INSTANCE.findFile(new FilePath("~backups")));
      return null;
    }
  }

  @Override public void deactivated()
  {
    super.deactivated();
    // Clears the signed dist verification cache when the view is deactivated.
    SignedDistFilter.resetVerificationCache();
  }

  /**
   * Set by loadSelectedDirectory; saveSelectedDirectory skips saving while it is null or matches
   * the chosen directory.
   */
  private BDirectory defaultDir = null;
  private BDirectoryChoice dirChoice;
  DistInstallerTableModel tableModel;
  BWidget tablePane;
  /**
   * Package-visible gate read by doHandleSelectionModified; true by default.
   */
  boolean trapSelectionModified = true;
  private BLabel messageLabel;
  private BButton button;
  /**
   * Two instances of the same command class that differ only by lexicon key, swapped onto the
   * single button.
   */
  private Command installCommand = new InstallDistCommand("DistInstaller.command.install");
  private Command reinstallCommand = new InstallDistCommand("DistInstaller.command.reinstall");
}
