package com.tridium.workbench.bookmark;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.bookmark.BBookmark;
import javax.baja.ui.bookmark.BBookmarkFolder;
import javax.baja.ui.options.BOptions;
import javax.baja.workbench.BWbShell;

import com.tridium.workbench.shell.BViewTab;

/**
 * BBookmarkMenu is the shell's bookmarks menu: add a bookmark for the active ord, add one for
 * every open tab into a new folder, then the user's bookmarks (folders as sub menus), each opening
 * its ord in the shell. The bookmark tree is kept in the user's "bookmarks" options.
 */
public class BBookmarkMenu
  extends BMenu
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBookmarkMenu.class);

  public BBookmarkMenu() {}

  public BBookmarkMenu(BWbShell shell)
  {
    super(BookmarkUtil.lex().getText("menu.bookmarks.label"));
    this.shell = shell;
    rebuild();
  }

  /** The user's bookmark tree: the root folder of the bookmarks options, made when missing. */
  public BBookmarkFolder getRootFolder()
  {
    BOptions options = options();
    if (options.get("bookmarks") == null) options.add("bookmarks", new BBookmarkFolder("Bookmarks"));
    return (BBookmarkFolder)options.get("bookmarks");
  }

  private static BOptions options() { return BOptions.load("bookmarks", BOptions.TYPE); }

  /** Fills the menu from the bookmark tree. */
  public void rebuild()
  {
    for (javax.baja.sys.Property p : getDynamicPropertiesArray()) remove(p);
    add("addBookmark", new AddBookmark());
    add("addAllTabs", new AddAllTabs());
    addSeparator();
    fill(this, getRootFolder());
  }

  private void fill(BMenu menu, BBookmarkFolder folder)
  {
    for (BComponent kid : folder.getChildren(BComponent.class))
    {
      if (kid instanceof BBookmarkFolder)
      {
        BMenu sub = new BMenu(((BBookmarkFolder)kid).getText());
        fill(sub, (BBookmarkFolder)kid);
        menu.add(null, new BSubMenuItem(sub));
      }
      else if (kid instanceof BBookmark)
        menu.add(null, new Open((BBookmark)kid));
    }
  }

  /** The bookmarks changed: they are saved and the menu shows them. */
  private void changed()
  {
    options().save();
    rebuild();
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  class AddBookmark extends Command
  {
    AddBookmark() { super(BBookmarkMenu.this, BookmarkUtil.lex(), "bookmark.add"); }

    public CommandArtifact doInvoke()
    {
      BookmarkUtil.add(shell, getRootFolder(), BookmarkUtil.makeForCurrentContext(shell));
      changed();
      return null;
    }
  }

  class AddAllTabs extends Command
  {
    AddAllTabs() { super(BBookmarkMenu.this, BookmarkUtil.lex(), "bookmark.addAll"); }

    public CommandArtifact doInvoke()
    {
      BViewTab[] tabs = BookmarkUtil.tabs(shell);
      BBookmark[] keepers = new BBookmark[tabs.length];
      for (int i = 0; i < tabs.length; i++) keepers[i] = BookmarkUtil.makeForTab(tabs[i]);
      BookmarkUtil.add(shell, getRootFolder(), keepers);
      changed();
      return null;
    }
  }

  class Open extends Command
  {
    Open(BBookmark bookmark)
    {
      super(BBookmarkMenu.this, bookmark.getText());
      this.bookmark = bookmark;
    }

    public CommandArtifact doInvoke()
    {
      BookmarkUtil.open(shell, bookmark);
      return null;
    }

    private final BBookmark bookmark;
  }

  private BWbShell shell;
}
