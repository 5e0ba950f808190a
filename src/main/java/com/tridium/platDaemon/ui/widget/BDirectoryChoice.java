package com.tridium.platDaemon.ui.widget;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.Lexicon;

/**
 * BDirectoryChoice shows a local directory and lets the user change it with a directory chooser:
 * its change directory command opens the chooser, and a new directory fires dirModified.
 */
public class BDirectoryChoice
  extends BEdgePane
{
  /** Fired when the directory changes. */
  public static final Topic dirModified = newTopic(0, null);
  public void fireDirModified() { fire(dirModified, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectoryChoice.class);

  public BDirectoryChoice() { this(true, 40); }

  /**
   * @param showButton true to show a button for the change directory command beside the path
   * @param columns the width of the path field in characters
   */
  public BDirectoryChoice(boolean showButton, int columns)
  {
    pathField = new BTextField("", columns, false);
    setCenter(pathField);
    if (showButton) setRight(new BButton(changeDirectoryCommand));
  }

  public Command getChangeDirectoryCommand() { return changeDirectoryCommand; }

  public BDirectory getDirectory() { return directory; }

  /**
   * Shows the directory; fires dirModified when it is another directory than the one shown.
   */
  public void setDirectory(BDirectory dir)
  {
    boolean changed = dir == null ? directory != null
      : directory == null || !dir.getFilePath().getBody().equals(directory.getFilePath().getBody());
    directory = dir;
    pathField.setText(getDisplayPath());
    if (changed) fireDirModified();
  }

  /**
   * The directory as the user knows it: its folder on this machine, else its path.
   */
  public String getDisplayPath()
  {
    if (directory == null) return "";
    try { return BFileSystem.INSTANCE.pathToLocalFile(directory.getFilePath()).getAbsolutePath(); }
    catch (RuntimeException e) { return directory.getFilePath().toString(); }
  }

  /**
   * Opens the directory chooser; the directory picked becomes the one shown.
   */
  class ChangeDirectoryCommand
    extends Command
  {
    ChangeDirectoryCommand()
    {
      super(BDirectoryChoice.this, Lexicon.make("platDaemon"), "DirectoryChoice.changeDirectory");
    }

    public CommandArtifact doInvoke()
    {
      BOrd ord = BDirectoryChooser.make(getOwner()).show();
      if (ord == null) return null;
      BIFile file = (BIFile)ord.get();
      if (file instanceof BDirectory) setDirectory((BDirectory)file);
      return null;
    }
  }

  private final BTextField pathField;
  private final Command changeDirectoryCommand = new ChangeDirectoryCommand();
  private BDirectory directory;
}
