/*
 * Command that renames local files, keeping each in its own directory. It prompts for every new
 * name first, then moves the files, and returns an artifact whose undo moves them back.
 */
package javax.baja.workbench.commands;

import java.io.File;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BIFile;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * FileRenameCommand renames files: the new name of each is prompted
 * for.  The artifact renames them back on undo.
 */
public class FileRenameCommand
  extends Command
{
  public FileRenameCommand(BWidget owner, BIFile file)
  {
    this(owner, new BIFile[] { file });
  }

  public FileRenameCommand(BWidget owner, BIFile[] files)
  {
    super(owner, UiLexicon.bajaui(), "commands.rename");
    this.files = files;
  }

  @Override
  public CommandArtifact doInvoke()
    throws Exception
  {
    File[] from = new File[files.length];
    File[] to = new File[files.length];
    for (int i = 0; i < files.length; ++i)
    {
      // Each file must be a BAbstractFile backed by a local file, because the move works on
      // java.io.File.
      from[i] = ((BAbstractFile)files[i]).getLocalFile();
      String name = BDialog.prompt(getOwner(), getLabel(), files[i].getFileName(), 30);
      // Cancelling any prompt returns null before any file is moved.
      if (name == null) return null;
      to[i] = new File(from[i].getParentFile(), name);
    }
    Artifact a = new Artifact(from, to);
    a.redo();
    return a;
  }

  static class Artifact implements CommandArtifact
  {
    Artifact(File[] from, File[] to) { this.from = from; this.to = to; }
    public void redo() throws Exception { move(from, to); }
    public void undo() throws Exception { move(to, from); }

    static void move(File[] a, File[] b) throws Exception
    {
      for (int i = 0; i < a.length; ++i)
        if (!a[i].equals(b[i]) && !a[i].renameTo(b[i])) throw new java.io.IOException("Cannot rename " + a[i]);
    }

    final File[] from, to;
  }

  final BIFile[] files;
}
