/*
 * Static helpers that build the editor's menus. newMenu loads a defaults component tree and turns
 * it into a nested menu of NewWidget commands, falling back to four built-in widgets when that
 * tree can't be resolved. The align, distribute and reorg menus hold fixed command sets. The
 * border and responsive menus enable their add and remove commands from the editor's read-only
 * flag and the current selection.
 */
package com.tridium.px.editor.util;

import com.tridium.px.editor.BPxEditorPane;
import com.tridium.px.editor.commands.AddBorder;
import com.tridium.px.editor.commands.AddResponsive;
import com.tridium.px.editor.commands.NewWidget;
import com.tridium.px.editor.commands.RemoveBorder;
import com.tridium.px.editor.commands.RemoveResponsive;
import com.tridium.px.editor.studio.commands.Align;
import com.tridium.px.editor.studio.commands.Distribute;
import com.tridium.px.editor.studio.commands.Reorg;
import com.tridium.util.ClassUtil;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComponent;
import javax.baja.ui.BLabel;
import javax.baja.ui.BLayout;
import javax.baja.ui.BMenu;
import javax.baja.ui.BPicture;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BScaleMode;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BResponsivePane;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.util.BFolder;

public abstract class MenuBuilder 
{
  /**
   * Each child of the resolved root becomes an entry labelled with its display name, and folders
   * become submenus through addToNewMenu. An UnresolvedException yields a menu of a label, a
   * picture, a separator and a border pane with preset layouts. Any other exception is printed and
   * null is returned, so callers must handle a null menu.
   */
  public static BMenu newMenu(BPxEditorPane editorPane, BTransferWidget trans)
  {
    try
    {
      BMenu menu = new BMenu();
      // The cast assumes the ord resolves to a BComponent; a ClassCastException would land in the
      // generic catch and return null.
      BComponent root = (BComponent) BOrd.make("file:!defaults/workbench/newWidgets.bog|bog:|slot:/").get();
      BComponent[] kids = root.getChildComponents();
      for (int i = 0; i < kids.length; i++)
        addToNewMenu(editorPane, menu, kids[i], kids[i].getDisplayName(null), trans);
      return menu;
    } 
    catch (UnresolvedException e)
    {
      // the defaults file could not be resolved, so build a minimal menu
      BMenu menu = new BMenu();
      BLabel label = new BLabel();
      label.setLayout(BLayout.make("0,0,100,20"));
      BPicture picture = new BPicture();
      picture.setScale(BScaleMode.fitRatio);
      picture.setLayout(BLayout.make("0,0,100,100"));
      BSeparator sep = new BSeparator();
      BBorderPane pane = new BBorderPane();
      pane.setLayout(BLayout.make("0,0,100,100"));
      
      addToNewMenu(editorPane, menu, label, "Label", trans);
      addToNewMenu(editorPane, menu, picture, "Picture", trans);
      // The separator is handled by the BSeparator branch of addToNewMenu, which ignores the name,
      // so "sep" is never shown.
      addToNewMenu(editorPane, menu, sep, "sep", trans);
      addToNewMenu(editorPane, menu, pane, "BorderPane", trans);
      return menu;
    } 
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
   * Dispatches on the component's class: BFolder recurses into a submenu, BSeparator adds a fresh
   * separator, another BWidget becomes a NewWidget command around that prototype, and anything
   * else is logged to standard output and skipped. A submenu is attached to its parent only after
   * all its children are added, so nested folders are built bottom-up.
   */
  private static void addToNewMenu(BPxEditorPane editorPane, BMenu menu, BComponent comp, String name, BTransferWidget trans)
  {
    if (comp instanceof BFolder)
    {
      BMenu subMenu = new BMenu(name);
      BComponent[] kids = comp.getChildComponents();
      for (int i = 0; i < kids.length; i++)
        addToNewMenu(editorPane, subMenu, kids[i], kids[i].getDisplayName(null), trans);
      menu.add(null, new BSubMenuItem(subMenu));
    }
    else if (comp instanceof BSeparator)
    {
      menu.add(null, new BSeparator());
    }
    else if (comp instanceof BWidget)
    {
      menu.add(null, new NewWidget(editorPane, trans, (BWidget)comp, name));
    }
    else
    {
      System.out.println("PxEditor: Cannot add " + comp.getClass().getName() + " to NewWidget menu.");
    }
  }
  
  /**
   * Six Align commands: values 0, 2 and 1 with the flag true, then the same three with false; the
   * enabled state comes from the caller.
   */
  public static BMenu alignMenu(BPxEditorPane editorPane, boolean enabled)
  {
    BMenu menu = new BMenu();
    menu.add(null, new Align(editorPane, true, 0));
    menu.add(null, new Align(editorPane, true, 2));
    menu.add(null, new Align(editorPane, true, 1));
    menu.add(null, new Align(editorPane, false, 0));
    menu.add(null, new Align(editorPane, false, 2));
    menu.add(null, new Align(editorPane, false, 1));
    menu.setEnabled(enabled);
    return menu;
  }
  
  /**
   * Two Distribute commands, value 1 listed before 0.
   */
  public static BMenu distributeMenu(BPxEditorPane editorPane, boolean enabled)
  {
    BMenu menu = new BMenu();
    menu.add(null, new Distribute(editorPane, 1));
    menu.add(null, new Distribute(editorPane, 0));
    menu.setEnabled(enabled);
    return menu;
  }

  /**
   * Four Reorg commands, one per combination of the two flags, in the order (true,false),
   * (true,true), (false,true), (false,false).
   */
  public static BMenu reorgMenu(BPxEditorPane editorPane, boolean enabled)
  {
    BMenu menu = new BMenu();
    menu.add(null, new Reorg(editorPane, true, false));
    menu.add(null, new Reorg(editorPane, true, true));
    menu.add(null, new Reorg(editorPane, false, true));
    menu.add(null, new Reorg(editorPane, false, false));
    menu.setEnabled(enabled);
    return menu;
  }

  /**
   * Both commands start enabled only when the editor is writable and something is selected. Remove
   * is then narrowed by ClassUtil.all against BBorderPane over the selected widgets, and the menu
   * itself is enabled if either command is.
   */
  public static BMenu borderMenu(BPxEditorPane editorPane, SelectedWidgets selected)
  {
    BMenu menu = new BMenu();
    AddBorder addBorder = new AddBorder(editorPane);
    RemoveBorder removeBorder = new RemoveBorder(editorPane);
    addBorder.setEnabled(!editorPane.getPxEditor().isReadonly() && selected.size() > 0);
    removeBorder.setEnabled(!editorPane.getPxEditor().isReadonly() && selected.size() > 0);
    BWidget[] arr = selected.getWidgets();
    
    // The type check runs only while remove is still enabled, so a read-only editor or an empty
    // selection skips it.
    if (removeBorder.isEnabled())
      removeBorder.setEnabled(ClassUtil.all(arr, BBorderPane.class));

    menu.add(null, addBorder);
    menu.add(null, removeBorder);
    menu.setEnabled(addBorder.isEnabled() || removeBorder.isEnabled());
    return menu;
  }
  
  /**
   * Same enabling rules as borderMenu, with the remove check made against BResponsivePane instead.
   */
  public static BMenu responsiveMenu(BPxEditorPane editorPane, SelectedWidgets selected)
  {
    BMenu menu = new BMenu();
    AddResponsive addResponsive = new AddResponsive(editorPane);
    RemoveResponsive removeResponsive = new RemoveResponsive(editorPane);
    addResponsive.setEnabled(!editorPane.getPxEditor().isReadonly() && selected.size() > 0);
    removeResponsive.setEnabled(!editorPane.getPxEditor().isReadonly() && selected.size() > 0);
    BWidget[] arr = selected.getWidgets();

    if (removeResponsive.isEnabled())
      removeResponsive.setEnabled(ClassUtil.all(arr, BResponsivePane.class));
    
    menu.add(null, addResponsive);
    menu.add(null, removeResponsive);
    menu.setEnabled(addResponsive.isEnabled() || removeResponsive.isEnabled());
    return menu;
  }
}
