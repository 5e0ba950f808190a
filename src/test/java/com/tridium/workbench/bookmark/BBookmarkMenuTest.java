/*
 * Starts a workbench frame on a station folder under a temporary user home. It takes the bookmarks
 * menu from a fresh menu bar and empties its root folder so that counts start at zero. It then
 * bookmarks the active ord, finds the bookmark in the menu tree, and opens it by its menu text
 * after browsing elsewhere. The finally block closes the shell, removes the folder and restores
 * user.home even when an assertion fails.
 */
package com.tridium.workbench.bookmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.bookmark.BBookmark;
import javax.baja.ui.bookmark.BBookmarkFolder;
import javax.baja.util.BFolder;

import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

import org.junit.jupiter.api.Test;

/** The shell's bookmarks menu bookmarks the active ord, lists it and opens it; a folder cannot move into itself. */
class BBookmarkMenuTest
{
  @Test
  void addsListsAndOpensBookmarks() throws Exception
  {
    File home = Files.createTempDirectory("bmhome").toFile();
    String oldHome = System.setProperty("user.home", home.getPath());
    BNiagaraWbFrame shell = null;
    try
    {
      Sys.getStation().add("bmTest", new BFolder());
      shell = WbMain.start(new String[] { "station:|slot:/bmTest" });
      BBookmarkMenu menu = (BBookmarkMenu)shell.getProfile().makeMenuBar().getMenu("bookmarks");
      BBookmarkFolder root = menu.getRootFolder();
      // Clears the root so that the bookmark added next is its only BBookmark child.
      for (BComponent c : root.getChildComponents()) root.remove(c);

      menu.invokeItem("bookmark.add");
      BBookmark[] marks = root.getChildren(BBookmark.class);
      assertEquals(1, marks.length);
      assertEquals("station:|slot:/bmTest", marks[0].getBookmarkOrd().toString());
      assertTrue(menu.toTreeString().contains(marks[0].getText()), menu.toTreeString());

      // Browsing to the station root first means the active ord returns to bmTest only if invoking
      // the bookmark hyperlinked there.
      shell.hyperlink(javax.baja.naming.BOrd.make("station:|slot:/"));
      menu.invokeItem(marks[0].getText());
      assertEquals("station:|slot:/bmTest", shell.getActiveOrd().toString());

      // a folder cannot be moved into itself: the move is refused and nothing moves
      BBookmarkFolder folder = new BBookmarkFolder("f");
      root.add("f", folder);
      // The root is both the target of the move and the only item moved. The move returns null and
      // leaves its refusal text in BDialog.lastMessage.
      assertNull(BookmarkUtil.move(shell, root, new BComponent[] { root }));
      assertEquals("bookmark.manage.cannotMove", BDialog.lastMessage);
      assertEquals(root, folder.getParent());
    }
    finally
    {
      if (shell != null) shell.close();
      // Guarded so that cleanup does not fail when the folder is absent.
      if (Sys.getStation().get("bmTest") != null) Sys.getStation().remove("bmTest");
      System.setProperty("user.home", oldHome);
    }
  }
}
