/*
 * Builds the Workbench nav popup menu for files and directories. doMakeMenu first resolves the
 * target (a scoped file space, a plain file space, or a file) to a BIFile. It then adds a views
 * submenu, a New submenu for directories, the edit commands, and Find Files for local directories.
 * addEditCommands packs the file's read-only and root state into a bit mask, which the add*
 * helpers test together with the owner's transfer state and the static disable flag to decide
 * which commands start disabled. Both New commands share promptName, which keeps asking until the
 * name is unique in the directory.
 */
package com.tridium.workbench.nav;

import com.tridium.sys.transfer.FileToFile;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.util.BFileSearch;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BIScopedFileSpace;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.CopyCommand;
import javax.baja.ui.commands.CutCommand;
import javax.baja.ui.commands.DeleteCommand;
import javax.baja.ui.commands.DuplicateCommand;
import javax.baja.ui.commands.PasteCommand;
import javax.baja.ui.commands.RenameCommand;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.commands.FileRenameCommand;
import javax.baja.workbench.nav.menu.BNavMenuAgent;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * Nav menu for files
 */
public class BFileMenuAgent
  extends BNavMenuAgent
{ 

  /**
   * Shared instance: the agent holds no per-menu state, so one object can serve every menu
   * request.
   */
  public static final BFileMenuAgent INSTANCE = new BFileMenuAgent();

public Type getType()
{
  return TYPE;
}

public static final Type TYPE = Sys.loadType(BFileMenuAgent.class);

////////////////////////////////////////////////////////////////
//  BMenuAgent
////////////////////////////////////////////////////////////////

///////////////////////////////////////////////////////////////////////////
// doMakeMenu
///////////////////////////////////////////////////////////////////////////

  protected BMenu doMakeMenu(BWidget owner, BObject target, Context cx)
  {
    // resolve to file
    BIFile file;
    // A scoped file space is resolved through the last query of its session ord, whose scheme and
    // body become the FilePath, so the menu acts on the file the space is scoped to. The target
    // must also be a BFileSpace for the cast that follows.
    if (target instanceof BIScopedFileSpace)
    {
      BIScopedFileSpace fs = (BIScopedFileSpace)target;
      OrdQuery[] queries = fs.getOrdInSession().parse();
      OrdQuery query = queries[queries.length-1];
      FilePath path = new FilePath(query.getScheme(), query.getBody());
      file = ((BFileSpace)target).resolveFile(path);
    }
    else if (target instanceof BFileSpace)
      file = ((BFileSpace)target).resolveFile(new FilePath("^"));
    else
      file = ((BIFile)target);

    // menu
    BMenu menu = new BMenu();

    // views
    BMenu views = NavMenuUtil.makeViewsMenu(owner, (BObject)file);
    menu.add("views", new BSubMenuItem(views));

    // new
    if (file.isDirectory())
    {
      // While disable is true (the default), a read-only directory gets no New submenu; with
      // disable false it gets one either way.
      if (!file.isReadonly() || !disable)
      {
        BMenu newMenu = makeNewMenu(owner, (BDirectory)file);
        // makeNewMenu returns null when building the menu throws, so the New submenu is then left
        // out instead of failing the whole menu.
        if (newMenu != null) menu.add(null, new BSubMenuItem(newMenu));
      }
    }

    // edit
    menu.add(null, new BSeparator());
    addEditCommands(menu, owner, file);

    // find files only on local file store
    if (file.isDirectory() && file.getStore() instanceof BLocalFileStore)
    {
      menu.add(null, new BSeparator());
      menu.add(null, new FindFilesCommand(owner, file));
    }

    return menu;
  }

  /**
   * Builds the mask from the file's state. READONLY is set for a read-only file. ROOT is set for a
   * path of depth 0, or for a single two-character name ending in ':'; for example "C:" has depth
   * 1 and gets ROOT, while a depth-2 path never does. Cut, copy, paste, duplicate and delete are
   * added only when the owner is a BTransferWidget, because those commands are constructed on it;
   * rename is added for any owner.
   */
  public static void addEditCommands(BMenu menu, BWidget owner, BIFile file)
  {
    // compute mask
    FilePath path = file.getFilePath();
    int mask = 0;
    if (file.isReadonly()) mask |= READONLY;
    if (path.depth() == 0) mask |= ROOT;
    if (path.depth() == 1)
    {
      String name = path.nameAt(0);
      if (name.length() == 2 && name.charAt(1) == ':') mask |= ROOT;
    }

    // if the widget is a BTransferWidget then add transfer related menus
    if (owner instanceof BTransferWidget)
    {
      BTransferWidget transfer = (BTransferWidget)owner;
      addCut(menu, transfer, file, mask);
      addCopy(menu, transfer, file, mask);
      addPaste(menu, transfer, file, mask);
      addDuplicate(menu, transfer, file, mask);
      addDelete(menu, transfer, file, mask);
    }

    // rename has a different command if its not a BTransferWidget
    addRename(menu, owner, file, mask);
  }

  public static void addCut(BMenu menu, BTransferWidget owner, BIFile file, int mask)
  {
    CutCommand cmd = new CutCommand(owner);
    // Cut starts disabled for a read-only or root file, or when the widget reports cut
    // unavailable, but only while disable is true.
    if ((isReadonlyOrRoot(mask) || !owner.isCutEnabled()) && disable) cmd.setEnabled(false);
    menu.add("cut", cmd);
  }

  public static void addCopy(BMenu menu, BTransferWidget owner, BIFile file, int mask)
  {
    CopyCommand cmd = new CopyCommand(owner);
    // Copy ignores the mask, so a read-only or root file can still be copied.
    if (!owner.isCopyEnabled() && disable) cmd.setEnabled(false);
    menu.add("copy", cmd);
  }

  public static void addPaste(BMenu menu, BTransferWidget owner, BIFile file, int mask)
  {
    PasteCommand cmd = new PasteCommand(owner);
    // Paste tests only READONLY, so pasting into a writable root stays enabled.
    if ((isReadonly(mask) || !owner.isPasteEnabled()) && disable) cmd.setEnabled(false);
    menu.add("paste", cmd);
  }

  public static void addDuplicate(BMenu menu, BTransferWidget owner, BIFile file, int mask)
  {
    DuplicateCommand cmd = new DuplicateCommand(owner);
    if ((isReadonlyOrRoot(mask) || !owner.isDuplicateEnabled()) && disable) cmd.setEnabled(false);
    menu.add("duplicate", cmd);
  }

  public static void addDelete(BMenu menu, BTransferWidget owner, BIFile file, int mask)
  {
    DeleteCommand cmd = new DeleteCommand(owner);
    if ((isReadonlyOrRoot(mask) || !owner.isDeleteEnabled()) && disable) cmd.setEnabled(false);
    menu.add("delete", cmd);
  }

  /**
   * A transfer widget gets RenameCommand on its selection, and any other owner gets
   * FileRenameCommand bound to this file. Either way, it starts disabled for read-only or root
   * files when disable is true.
   */
  public static void addRename(BMenu menu, BWidget owner, BIFile file, int mask)
  {
    Command cmd;
    if (owner instanceof BTransferWidget)
    {
      cmd = new RenameCommand((BTransferWidget)owner);
    }
    else
    {
      cmd =  new FileRenameCommand(owner, file);
    }
    if (isReadonlyOrRoot(mask) && disable) cmd.setEnabled(false);
    menu.add("rename", cmd);
  }

///////////////////////////////////////////////////////////////////////////
// NewMenu
///////////////////////////////////////////////////////////////////////////

  public static BMenu makeNewMenu(BWidget owner, BDirectory dir)
  {
    // Any exception, including the template ord not resolving to a BDirectory, is printed to
    // stdout and yields null, which callers treat as no menu.
    try
    {
      // begin menu
      BMenu menu = new BMenu(UiLexicon.bajaui().getText("menu.new.label"));

      // folder
      menu.add("xdir", new NewDirCommand(owner, dir));

      // resolve "file:!defaults/workbench/newfiles"
      BDirectory newFileDir = (BDirectory)BOrd.make("file:!defaults/workbench/newfiles").get();
      // Every file in the newfiles defaults directory becomes a template entry; a null listing
      // adds no entries.
      BIFile[] list = newFileDir.listFiles();
      for (int i=0; list != null && i<list.length; ++i)
      {
        // The separator goes only before the first template, so with no templates the menu holds
        // just the folder item.
        if (i == 0) menu.add(null, new BSeparator());
        // Keys run "x0", "x1", … in listing order, keeping each entry's key distinct.
        menu.add("x"+i, new NewFileCommand(owner, dir, list[i]));
      }

      return menu;
    }
    catch(Exception e)
    {
      System.out.println("WARNING:  Cannot make new menu: " + e);
      return null;
    }
  }

  /**
   * Prompts for a folder name, starting from a unique variant of "Folder", then creates it under
   * target; a cancelled prompt creates nothing. No artifact is returned.
   */
  public static class NewDirCommand extends Command
  {
    BDirectory target;

    public NewDirCommand(BWidget owner, BDirectory target)
    {
      super(owner, UiLexicon.bajaui().module, "commands.newDir");
      this.target = target;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      String label = UiLexicon.bajaui().getText("newDir.prompt");
      String name = promptName(getOwner(), label, target, "Folder");
      if (name == null) return null;
      FilePath.verifyValidName(name);
      target.getFileSpace().makeDir(target.getFilePath().merge(name));
      return null;
    }
  }

  public static class NewFileCommand extends Command
  {
    BDirectory target;
    BIFile source;

    public NewFileCommand(BWidget owner, BDirectory target, BIFile source)
    {
      super(owner, source.getFileName());

      this.target = target;
      this.source = source;
      // Label and icon both come from the template file, so each entry appears as the file it will
      // copy.
      this.icon = BImage.make(source.getNavIcon());
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      String label = UiLexicon.bajaui().getText("newFile.prompt");
      String name = promptName(getOwner(), label, target, source.getFileName());
      if (name == null) return null;
      FilePath.verifyValidName(name);
      // The new file is created first and then filled by piping the template's contents into it.
      BIFile newFile = target.getFileSpace().makeFile(target.getFilePath().merge(name));
      BajaFileUtil.pipe(source, newFile);
      return null;
    }
  }

  /**
   * Starts from FileToFile.getUniqueFilename's suggestion for suggestedName. After each duplicate
   * it shows an error and re-prompts with the name just typed, until the name is unique in dir. A
   * cancelled dialog (null) returns null, which both New commands treat as abort.
   */
  public static String promptName(BWidget owner, String label, BDirectory dir, String suggestedName)
  {
    // initial filename
    String name = FileToFile.getUniqueFilename(dir, suggestedName);

    // loop until unique
    while (true)
    {
      name = BOptionDialog.promptFileName(owner, label, name);
      if (name == null) return null;

      // done if the filename is unique in this dir
      if (FileToFile.isUniqueFilename(dir, name)) return name;

      // inform user and loop
      BDialog.error(owner, UiLexicon.bajaui().getText("newFile.duplicateName", new Object[] {name}));
    }
  }

///////////////////////////////////////////////////////////////////////////
// Commands
///////////////////////////////////////////////////////////////////////////

  public static class FindFilesCommand extends Command
  {
    BIFile dir;

    public FindFilesCommand(BWidget owner, BIFile dir)
    {
      super(owner, UiLexicon.bajaui().module, "commands.findFiles");
      this.dir = dir;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // The search runs only in a BNiagaraWbShell; in any other shell the command does nothing.
      BWidgetShell shell = getOwner().getShell();
      if (shell instanceof BNiagaraWbShell)
        BFileSearch.findFiles((BNiagaraWbShell)shell, dir.getFilePath().toString());
      return null;
    }
  }

///////////////////////////////////////////////////////////////////////////
// Utils
///////////////////////////////////////////////////////////////////////////

  static boolean isReadonly(int mask) { return (mask & READONLY) != 0; }

  static boolean isRoot(int mask) { return (mask & ROOT) != 0; }

  static boolean isReadonlyOrRoot(int mask)
  {
    return isReadonly(mask) || isRoot(mask);
  }

///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////

  static final int READONLY = 1;
  /**
   * READONLY and ROOT are separate bits, so one mask can carry both; for example, a read-only
   * drive root gives 3.
   */
  static final int ROOT     = 2;
  /**
   * Read once, when the class loads, from the system property workbench.disableIfNoPermission,
   * defaulting to "true". Any value other than exactly "true" leaves the commands enabled even for
   * read-only or root files. The read runs inside doPrivileged.
   */
  public static boolean disable = AccessController.doPrivileged(
      (PrivilegedAction<String>) () -> System.getProperty("workbench.disableIfNoPermission", "true")
  ).equals("true");
}
