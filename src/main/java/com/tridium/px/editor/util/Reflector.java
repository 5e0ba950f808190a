/*
 * Static helpers for the PX editor that classify widgets by how they hold children, find
 * converters and enclosing canvases, list dynamic properties, copy complexes, build a table
 * options menu and compose display labels. isDroppable builds on isLeaf and isFreeFormPane, and
 * displayName formats its text through paren and brace. No method keeps state between calls.
 */
package com.tridium.px.editor.util;

import com.tridium.px.editor.BPxEditorPane;

import java.util.ArrayList;
import java.util.List;

import javax.baja.chart.BChartPane;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.ui.BBinding;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BCanvasPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.px.BPxInclude;
import javax.baja.ui.table.BTable;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BConverter;

public abstract class Reflector
{
  ////////////////////////////////////////////////////////////////
  // Tests
  ////////////////////////////////////////////////////////////////

  /**
   * Test whether the specified widget is leaf.
   */
  public static boolean isLeaf(BWidget widget)
  {
    // Every widget that is not a BPane counts as a leaf, so only panes can hold child widgets.
    return !(widget instanceof BPane);
  }

  /**
   * Test whether the specified pane is a container which
   * allows its children to be freely positioned.
   */
  public static boolean isFreeFormPane(BWidget w)
  {
    // Non-panes, including null, are never free-form.
    if (!(w instanceof BPane)) return false;

    // tabbed pane handled specially
    if (w instanceof BTabbedPane) return true;

    // chart pane
    if (w instanceof BChartPane) return true;

    // report pane
    if (w.getType().toString().equals("report:ReportPane")) return true;

    // mobile pane
    try
    {
      // If the mobile type can't be resolved, the Throwable is swallowed and the test falls
      // through to the instance check.
      if (w.getType().is(Sys.getType("mobile:IMobilePane")))
        return true;
    }
    catch(Throwable t) {}

    // A pane whose fresh instance has no child widgets is taken to be free-form, since a pane with
    // fixed layout slots would already own children. The class needs an accessible no-argument
    // constructor; any failure is rethrown as a BajaRuntimeException.
    try
    {
      // create empty instance and see if it has child widgets
      BPane pane = (BPane)w.getClass().newInstance();
      BWidget[] widgets = pane.getChildWidgets();
      return widgets.length == 0;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Test if the target of the specified drop
   * can accept children.
   */
  public static boolean isDroppable(BWidget w)
  {
    // Leaves never accept drops, and free-form panes always do.
    if (isLeaf(w)) return false;

    if (isFreeFormPane(w)) return true;

    // A border pane accepts a drop only while its content slot holds a BNullWidget, meaning it is
    // empty.
    if (w instanceof BBorderPane)
    {
      BBorderPane b = (BBorderPane)w;
      return b.getContent() instanceof BNullWidget;
    }

    if (w instanceof BEdgePane)
    {
      // An edge pane is judged by its center slot alone; the other edges are not checked.
      BEdgePane b = (BEdgePane)w;
      return b.getCenter() instanceof BNullWidget;
    }

    // Other fixed-layout panes don't accept drops.
    return false;
  }

  /**
   * Given an array of bindings, return the converter
   * declared for the specified slot.
   */
  public static BConverter converter(String prop, BBinding[] bindings)
  {
    // Scans the bindings in array order and returns the first BConverter stored under prop. It
    // returns null when the array is empty, when no binding has the slot, or when the value is not
    // a converter.
    for(int i=0; i<bindings.length; ++i)
    {
      BValue val = bindings[i].get(prop);
      if (val == null) continue;
      if (val instanceof BConverter) return (BConverter)val;
    }

    return null;
  }

  /**
   * Use reflection to clone the specified complex.
   */
  public static BComplex cloneFrozen(BComplex comp)
  {
    try
    {
      // The copy is made with the class's no-argument constructor and then filled with copyFrom.
      // Any reflection failure is wrapped in a BajaRuntimeException.
      BComplex clone = (BComplex)comp.getClass().newInstance();
      clone.copyFrom(comp);
      return clone;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Get the dynamic properties of a component.
   */
  public static Property[] dynamicProperties(BComponent comp)
  {
    List<Property> arr = new ArrayList<>();
    SlotCursor<Property> c = comp.getProperties();
    // Properties come back in cursor order, with frozen ones skipped.
    while(c.next())
    {
      Property p = c.property();
      if (p.isDynamic()) arr.add(p);
    }
    return arr.toArray(new Property[0]);
  }

  /**
   * Get the enclosing canvas for the specified
   * widget or return null if none.
   */
  public static BCanvasPane canvas(BWidget widget)
  {
    // The walk starts at the widget itself, so a canvas passed in is returned as is. It climbs
    // parent widgets until a BCanvasPane is found or the top is reached.
    if (widget == null) return null;
    while(true)
    {
      if (widget instanceof BCanvasPane) return (BCanvasPane)widget;
      widget = widget.getParentWidget();
      if (widget == null) return null;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Options menu
  ////////////////////////////////////////////////////////////////

  /**
   * Create a default options menu for the table.
   */
  public static BMenu optionsMenu(BTable table)
  {
    // The menu holds one resize-columns command, added under the name "resizeColumns".
    BMenu menu = new BMenu();
    menu.add("resizeColumns", new OptionsMenu(table));
    return menu;
  }

  /**
   * Command that resizes the table's columns to fit when invoked, labelled from the bajaui lexicon
   * key "commands.table.resizeColumns".
   */
  static class OptionsMenu
    extends Command
  {
    OptionsMenu(BTable table)
    {
      super(table, UiLexicon.bajaui(), "commands.table.resizeColumns");
      this.table = table;
    }

    public CommandArtifact doInvoke()
    {
      table.sizeColumnsToFit();
      return null;
    }

    BTable table;
  }

  /**
   * Return a descriptive label for the specified complex.
   */
  public static String displayName(BComplex cmplx, boolean describe)
  {
    // The default name drops the first character of the class name that TextUtil returns. For
    // example, if it returns "BLabel", the name becomes "Label".
    return displayName(cmplx, TextUtil.getClassName(cmplx.getClass()).substring(1), describe);
  }

  public static String displayName(BComplex cmplx, String name, boolean describe)
  {
    StringBuffer text = new StringBuffer(name);
    // With describe set, the slot's display name is added in parentheses for frozen slots. A
    // component with bindings then gets the first binding's ord in brackets. Without bindings, a
    // BLabel gets its text, or its image ord list if the text is empty, and a BPxInclude gets its
    // ord. For example, an unbound label with text "Hi" in a dynamic slot gives "Label (Hi)".
    if (describe)
    {
      Property prop = cmplx.getPropertyInParent();
      if (prop != null && prop.isFrozen())
        paren(text, cmplx.getDisplayName(null));

      if (cmplx instanceof BComponent)
      {
        BComponent comp = (BComponent)cmplx;
        BBinding[] bindings = (BBinding[])comp.getChildren(BBinding.class);
        if (bindings.length == 0)
        {
          if (comp instanceof BLabel)
          {
            BLabel label = (BLabel)comp;
            if (!label.getText().equals(""))
              paren(text, label.getText());
            else
            if (!label.getImage().isNull())
              paren(text, label.getImage().getOrdList().toString());
          }
          else
          if (comp instanceof BPxInclude)
          {
            BPxInclude inc = (BPxInclude)comp;
            if (!inc.getOrd().isNull())
              brace(text, inc.getOrd().toString());
          }
        }
        else
         brace(text, bindings[0].getOrd().toString());
      }
    }

    return text.toString();
  }

  /**
   * Appends " (val)" and returns the same buffer.
   */
  private static StringBuffer paren(StringBuffer text, String val)
  {
    text.append(" (").append(val).append(")");
    return text;
  }

  /**
   * Appends " [val]" and returns the same buffer.
   */
  private static StringBuffer brace(StringBuffer text, String val)
  {
    text.append(" [").append(val).append("]");
    return text;
  }

  /** Convenience for text("media.<s>") */
  private static String text(String s)
  {
    return BPxEditorPane.text("media." + s);
  }

  /** Convenience for text("media.<s>") */
  private static String text(String s, Object[] o)
  {
    return BPxEditorPane.lexicon().getText("media." + s, o);
  }
}
