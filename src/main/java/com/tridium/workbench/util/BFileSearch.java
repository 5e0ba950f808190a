package com.tridium.workbench.util;

import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.PatternFilter;
import javax.baja.workbench.BWbShell;

/**
 * BFileSearch is the Find Files dialog of the nav tree's file menu: it asks for a
 * name pattern (with * and ? wildcards), finds the files under a folder whose names
 * match, and shows the one picked from the list.
 */
public class BFileSearch
  extends BList
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileSearch.class);

  public BFileSearch() {}

  /**
   * Ask for a pattern, search the folder at the file path, and hyperlink the shell to
   * the file picked (or the only one found). Returns the ords found.
   */
  public static BOrd[] findFiles(BWbShell shell, String path)
  {
    UiLexicon lex = UiLexicon.bajaui();
    String pattern = BDialog.prompt(shell, lex.get("findFiles.prompt", "Find files named"), "*", 30);
    if (pattern == null || pattern.trim().isEmpty()) return new BOrd[0];

    BObject dir = BOrd.make("file:" + path).get();
    List<BOrd> found = new ArrayList<>();
    if (dir instanceof BDirectory) search((BDirectory)dir, new PatternFilter(pattern.trim()), found);
    BOrd[] ords = found.toArray(new BOrd[0]);

    if (ords.length == 0)
    {
      BDialog.message(shell, lex.get("findFiles.title", "Find Files"), lex.get("findFiles.none", "No files found"));
      return ords;
    }
    BOrd pick = ords.length == 1 ? ords[0] : select(shell, ords);
    if (pick != null) shell.hyperlink(pick);
    return ords;
  }

  /** Add the ords of the files under the folder whose names match. */
  static void search(BDirectory dir, PatternFilter filter, List<BOrd> found)
  {
    BIFile[] kids = dir.listFiles();
    if (kids == null) return;
    for (BIFile f : kids)
    {
      if (filter.accept(f.getFileName())) found.add(BOrd.make("file:" + f.getFilePath()));
      if (f instanceof BDirectory) search((BDirectory)f, filter, found);
    }
  }

  /** Let the user pick one of the files found. */
  private static BOrd select(BWidget owner, BOrd[] ords)
  {
    BFileSearch list = new BFileSearch();
    for (BOrd ord : ords) list.addItem(ord);
    list.setSelectedIndex(0);
    if (BDialog.open(owner, UiLexicon.bajaui().get("findFiles.title", "Find Files"), list, BDialog.OK_CANCEL) != BDialog.OK) return null;
    int i = list.getSelectedIndex();
    return i < 0 ? null : ords[i];
  }
}
