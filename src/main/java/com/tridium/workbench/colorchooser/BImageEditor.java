/*
 * Edits an image brush: an ord field editor picks the image file, and three drop-downs pick the
 * tile mode and the horizontal and vertical alignment. The constructor loads an existing brush
 * into these widgets through the load methods. doTileChanged then enables or empties the alignment
 * lists to suit the tile mode. getBrush reads the widgets back through the unload methods into a
 * new brush. The constructor links the tile drop-down's valueModified event to the tileChanged
 * action, so the alignment lists follow the tile choice while the user edits.
 */
package com.tridium.workbench.colorchooser;

import com.tridium.workbench.fieldeditors.BOrdFE;

import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

public class BImageEditor
  extends BEdgePane
{
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public static final Action tileChanged = newAction(0, null);
  public void tileChanged() { invoke(tileChanged, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImageEditor.class);

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public static BBrush openInDialog(BWidget owner, BBrush brush)
  {
    BImageEditor editor = new BImageEditor(brush);
    // Only a dialog result of 1 builds and returns the edited brush; any other result returns
    // null.
    if (1 == BDialog.open(owner, text("imageEditor"), new BBorderPane(editor), 3))
      return editor.getBrush();
    else
      return null;
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BImageEditor()
  {
    this(BBrush.NULL);
  }

  public BImageEditor(BBrush b)
  {
    // A null brush is replaced by defaultBrush, so the paint read below comes from defaultBrush.
    this.brush = b.isNull() ? defaultBrush : b;

    // The cast assumes the brush paints an image; any other paint throws ClassCastException here.
    BBrush.Image paint = (BBrush.Image)this.brush.getPaint();
    // For a null input the ord is left empty instead of being read from defaultBrush; otherwise
    // only the first ord in the image's ord list is shown and edited.
    BOrd ord = b.isNull() ? BOrd.NULL : paint.getImage().getOrdList().get(0);
    // Limits the ord editor to targets of type baja:IFile.
    BFacets facets = BFacets.make("targetType", BString.make("baja:IFile"));
    source.loadValue(ord, facets);

    // The lists are filled before the load calls because each load selects an item by index.
    buildTile();
    buildHalign();
    buildValign();
    loadTile(paint);
    loadHalign(paint);
    loadValign(paint);

    BGridPane g1 = new BGridPane(2);
    g1.add(null, label("tile"));
    g1.add(null, tile);

    BGridPane g2 = new BGridPane(2);
    g2.add(null, label("halign"));
    g2.add(null, constrain(halign));

    BGridPane g3 = new BGridPane(2);
    g3.add(null, label("valign"));
    g3.add(null, constrain(valign));

    BGridPane other = new BGridPane(3);
    other.setColumnGap(10);
    other.add(null, g1);
    other.add(null, g2);
    other.add(null, g3);

    BGridPane grid = new BGridPane(1);
    grid.add(null, source);
    grid.add(null, other);
    setCenter(grid);

    // align
    doTileChanged();

    // hooks
    linkTo(null, tile, BListDropDown.valueModified, tileChanged);
  }

  /**
   * Keeps a drop-down from shrinking below its preferred width; the size is computed here, after
   * the lists were filled, so the width fits the widest item.
   */
  BConstrainedPane constrain(BWidget w)
  {
    w.computePreferredSize();
    BConstrainedPane cons = new BConstrainedPane(w);
    cons.setMinWidth(w.getPreferredWidth());
    return cons;
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public void doTileChanged()
  {
    // The selected index is the tile code that getBrush passes to BBrush.makeImage, so these cases
    // follow the item order set in buildTile.
    int n = tile.getList().getSelectedIndex();
    switch(n)
    {
      case 0: // no tiling
        // Rebuilding clears the list first, so switching back to a mode repeatedly does not
        // duplicate items; the earlier selection is kept only if the list was not emptied.
        halign.setEnabled(true); buildHalign();
        valign.setEnabled(true); buildValign();
        break;
      case 1: // tile both
        halign.setEnabled(false); halign.getList().removeAllItems();
        valign.setEnabled(false); valign.getList().removeAllItems();
        break;
      case 2: // horiz
        halign.getList().removeAllItems();
        halign.setEnabled(false);
        valign.setEnabled(true); buildValign();
        break;
      case 3: // vert
        halign.setEnabled(true); buildHalign();
        valign.getList().removeAllItems();
        valign.setEnabled(false);
        break;
      default:
        throw new IllegalStateException();
    }
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  void buildTile()
  {
    // Item order matters: each item's index is the tile code that loadTile selects and getBrush
    // writes.
    tile.getList().addItem(text("tileFalse"));
    tile.getList().addItem(text("tileTrue"));
    tile.getList().addItem(text("tileX"));
    tile.getList().addItem(text("tileY"));
  }

  void buildHalign()
  {
    int sel = halign.getSelectedIndex();
    halign.getList().removeAllItems();
    halign.getList().addItem(text("halignLeft"));
    halign.getList().addItem(text("halignCenter"));
    halign.getList().addItem(text("halignRight"));
    if (sel >= 0) halign.setSelectedIndex(sel);

  }

  void buildValign()
  {
    int sel = valign.getSelectedIndex();
    valign.getList().removeAllItems();
    valign.getList().addItem(text("valignTop"));
    valign.getList().addItem(text("valignCenter"));
    valign.getList().addItem(text("valignBottom"));
    if (sel >= 0) valign.setSelectedIndex(sel);
  }

  void loadTile(BBrush.Image paint)
  {
    // Tile codes map one to one onto list indexes; any code outside 0 to 3 throws
    // IllegalStateException.
    switch(paint.getTile())
    {
      case 0:  tile.setSelectedIndex(0); break;
      case 1:  tile.setSelectedIndex(1); break;
      case 2:  tile.setSelectedIndex(2); break;
      case 3:  tile.setSelectedIndex(3); break;
      default: throw new IllegalStateException();
    }
  }

  void loadHalign(BBrush.Image paint)
  {
    // Alignment codes do not follow list order: code 3 selects item 0 (halignLeft), 0 selects item
    // 1 (halignCenter) and 4 selects item 2 (halignRight); any other code throws.
    switch(paint.getHalign())
    {
      case 0:  halign.setSelectedIndex(1); break;
      case 3:  halign.setSelectedIndex(0); break;
      case 4:  halign.setSelectedIndex(2); break;
      default: throw new IllegalStateException();
    }
  }

  void loadValign(BBrush.Image paint)
  {
    // Code 1 selects valignTop, 0 selects valignCenter and 2 selects valignBottom; other codes
    // throw.
    switch(paint.getValign())
    {
      case 0:  valign.setSelectedIndex(1); break;
      case 1:  valign.setSelectedIndex(0); break;
      case 2:  valign.setSelectedIndex(2); break;
      default: throw new IllegalStateException();
    }
  }

  /**
   * Reverses loadHalign, e.g. index 2 gives back code 4; any index outside 0 to 2 throws.
   */
  int unloadHalign()
  {
    switch(halign.getSelectedIndex())
    {
      case 0:  return 3;
      case 1:  return 0;
      case 2:  return 4;
      default: throw new IllegalStateException();
    }
  }

  /**
   * Reverses loadValign, e.g. index 0 gives back code 1.
   */
  int unloadValign()
  {
    switch(valign.getSelectedIndex())
    {
      case 0:  return 1;
      case 1:  return 0;
      case 2:  return 2;
      default: throw new IllegalStateException();
    }
  }

  public BBrush getBrush()
  {
    try
    {
      // Each case reads only the alignments that its tile mode keeps enabled and passes 0 for the
      // others, so an emptied list is never read; e.g. tile index 2 builds makeImage(image, 2, 0,
      // valign code).
      switch(tile.getSelectedIndex())
      {
        case 0:  return BBrush.makeImage(BImage.make((BOrd)source.saveValue()), 0, unloadHalign(), unloadValign());
        case 1:  return BBrush.makeImage(BImage.make((BOrd)source.saveValue()), 1, 0, 0);
        case 2:  return BBrush.makeImage(BImage.make((BOrd)source.saveValue()), 2, 0, unloadValign());
        case 3:  return BBrush.makeImage(BImage.make((BOrd)source.saveValue()), 3, unloadHalign(), 0);
        default: throw new IllegalStateException();
      }
    }
    catch(Exception e)
    {
      // Any failure, including an ord that cannot be saved or an unexpected selection, is rethrown
      // unchecked.
      throw new BajaRuntimeException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  static Lexicon lexicon = Lexicon.make("wbutil");
  /**
   * Both helpers read keys under the imageEditor. prefix in the wbutil lexicon, e.g. label("tile")
   * reads imageEditor.tile.
   */
  static String text(String attr) {  return lexicon.getText("imageEditor." + attr); }
  static BLabel label(String attr) { return new BLabel(lexicon.getText("imageEditor." + attr)); }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static BBrush defaultBrush = BBrush.make("image(source(null))");
  /**
   * The constructor's brush, or defaultBrush for a null one; getBrush builds a new brush from the
   * widgets rather than returning this field.
   */
  BBrush brush;
  BOrdFE source = new BOrdFE();
  BListDropDown tile = new BListDropDown();
  BListDropDown halign = new BListDropDown();
  BListDropDown valign = new BListDropDown();

}
