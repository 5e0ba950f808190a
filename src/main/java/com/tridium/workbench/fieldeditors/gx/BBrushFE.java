/*
 * Edits a BBrush through a swatch, a text label and a toolbar button with a menu. The swatch holds
 * the current brush. Every change, whether from loading, a menu command or a click on the swatch,
 * goes through update, which sets the swatch, rewrites the label, marks the editor modified and
 * relays out. Saving just returns the swatch's brush. A swatch click reopens the editor for the
 * current paint kind, while the menu picks a kind explicitly: the colour chooser, the gradient
 * editor, an ord editor for an image file, or the null brush.
 */
package com.tridium.workbench.fieldeditors.gx;

import com.tridium.workbench.colorchooser.BBrushSwatch;
import com.tridium.workbench.colorchooser.BColorChooser;
import com.tridium.workbench.colorchooser.BGradientEditor;
import com.tridium.workbench.fieldeditors.BOrdFE;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BrushFE is a field editor for a BBrush value.
 * The brush is displayed using a BrushSwatch.
 * Clicking the swatch edits the brush according to
 *   its current paint (solid, gradient or image).
 * The button menu chooses a solid, gradient, image
 *   or null brush.
 */
public class BBrushFE
  extends BWbFieldEditor
{

///////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BBrushFE.class);

///////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////

  public BBrushFE()
  {
    // The swatch is given a preferred size of 24 by 16 pixels.
    swatch.setPreferredSize(24, 16);
    swatch.setController(new SwatchController());
    label = new BLabel();
    button = new BButton(BImage.make("module://icons/x16/edit.png"));
    button.setButtonStyle(BButtonStyle.toolBar);
    button.setMenuController(new MenuController());

    BGridPane grid = new BGridPane(3);
    grid.setColumnGap(5);
    grid.add(null, new BBorderPane(swatch, BBorder.inset, BInsets.DEFAULT));
    grid.add(null, label);
    grid.add(null, button);
    setContent(grid);
  }

  protected void doSetReadonly(boolean readonly)
  {
    label.setEnabled(!readonly);
    button.setEnabled(!readonly);
  }

///////////////////////////////////////////////////////////
// Load/Save
///////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    BBrush brush = (BBrush)value;
    // Because loading goes through update, the editor is also marked modified on load.
    update(brush);
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    return swatch.getBrush();
  }

///////////////////////////////////////////////////////////
// Controller
///////////////////////////////////////////////////////////

  class SolidCommand extends Command
  {
    public SolidCommand(BWidget owner)
    {
      // The command text is looked up in this module under the given key.
      super(owner, module, "brushFE.commands.solid");
    }

    public CommandArtifact doInvoke()
    {
      doSolid();
      return null;
    }
  }

  class GradientCommand extends Command
  {
    public GradientCommand(BWidget owner)
    {
      super(owner, module, "brushFE.commands.gradient");
    }

    public CommandArtifact doInvoke()
    {
      doGradient();
      return null;
    }
  }

  class ImageCommand extends Command
  {
    public ImageCommand(BWidget owner)
    {
      super(owner, module, "brushFE.commands.image");
    }

    public CommandArtifact doInvoke()
    {
      doImage();
      return null;
    }
  }

  class NullCommand extends Command
  {
    public NullCommand(BWidget owner)
    {
      super(owner, module, "brushFE.commands.null");
    }

    public CommandArtifact doInvoke()
    {
      doNull();
      return null;
    }
  }

  class SwatchController extends BBrushSwatch.Controller
  {
    public void mousePressed(BMouseEvent evt)
    {
      // doSetReadonly disables only the label and button, so the swatch must check readonly
      // itself.
      if (isReadonly()) return;

      BBrush brush = swatch.getBrush();
      BBrush.Paint paint = brush.getPaint();
      // A paint of any other kind makes a click do nothing; the menu is then the only way to
      // change it.
      if (paint instanceof BBrush.Solid) doSolid();
      else if (paint instanceof BBrush.Gradient) doGradient();
      else if (paint instanceof BBrush.Image) doImage();
    }

    public void mouseEntered(BMouseEvent evt)
    {
      if (!isReadonly()) swatch.setMouseCursor(MouseCursor.dropper);
    }

    public void mouseExited(BMouseEvent evt)
    {
      if (!isReadonly()) swatch.setMouseCursor(MouseCursor.normal);
    }
  }

  class MenuController implements BAbstractButton.MenuController
  {
    public boolean isMenuDistinct()
    {
      return false;
    }

    public BMenu getMenu(BAbstractButton b)
    {
      // A fresh menu with new commands owned by the button is built each time it opens.
      BMenu menu = new BMenu();
      menu.add(null, new SolidCommand(b));
      menu.add(null, new GradientCommand(b));
      menu.add(null, new ImageCommand(b));
      menu.add(null, new NullCommand(b));
      return menu;
    }
  }

  void doSolid()
  {
    BBrush brush = swatch.getBrush();
    BBrush.Paint paint = brush.getPaint();
    BColor c;
    // The chooser is seeded with the existing colour only for a non-null solid brush; otherwise it
    // opens without an initial colour.
    if (!brush.isNull() && paint instanceof BBrush.Solid)
      c = BColorChooser.openInDialog(this, ((BBrush.Solid)paint).getColor());
    else
      c = BColorChooser.openInDialog(this);
    // A null result from the chooser leaves the brush unchanged.
    if (c != null) update(c.toBrush());
  }

  void doGradient()
  {
    BBrush brush = swatch.getBrush();
    BBrush.Paint paint = brush.getPaint();
    // A non-gradient brush is not passed on; the gradient editor starts from BBrush.NULL instead.
    if (paint instanceof BBrush.Gradient)
      brush = BGradientEditor.openInDialog(this, brush);
    else
      brush = BGradientEditor.openInDialog(this, BBrush.NULL);
    if (brush != null) update(brush);
  }

  void doImage()
  {
    try
    {
      BBrush brush = swatch.getBrush();
      BBrush.Paint paint = brush.getPaint();
      // Any non-image paint is replaced by NULL, so the ord editor starts from BOrd.NULL.
      if (!(paint instanceof BBrush.Image)) brush = BBrush.NULL;
      // For an image brush, the first ord of the image's ord list is edited.
      BOrd ord = (brush.isNull()) ? BOrd.NULL : ((BBrush.Image)paint).getImage().getOrdList().get(0);
      // The targetType facet tells the ord editor that the target should be a baja:IFile.
      BFacets facets = BFacets.make("targetType", BString.make("baja:IFile"));
      BOrdFE fe = new BOrdFE();
      fe.loadValue(ord, facets);
      // 1 = ok, 3 = ok/cancel buttons
      if (1 == BDialog.open(this, "Texture", fe, 3))
      {
        // The chosen ord becomes a new image brush; any exception on the way is printed and leaves
        // the brush unchanged.
        brush = BBrush.makeImage(BImage.make((BOrd)fe.saveValue()));
        update(brush);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  void doNull()
  {
    update(BBrush.NULL);
  }

  void update(BBrush brush)
  {
    swatch.setBrush(brush);
    // Each label text matches one paint kind; a paint of any other kind keeps the previous label
    // text.
    if (brush.isNull())
    {
      label.setText("(null)");
    }
    else
    {
      BBrush.Paint paint = brush.getPaint();
      if (paint instanceof BBrush.Solid)
      {
        BColor c = ((BBrush.Solid)paint).getColor();
        label.setText(c.toString());
      }
      else if (paint instanceof BBrush.Gradient)
      {
        label.setText("(gradient)");
      }
      else if (paint instanceof BBrush.Image)
      {
        label.setText("(image)");
      }
    }
    setModified();
    // Relayout is needed because the label text, and so its width, can change.
    relayout();
  }

///////////////////////////////////////////////////////////
// fields
///////////////////////////////////////////////////////////

  static BModule module = Sys.getModuleForClass(BBrushFE.class);
  private BBrushSwatch swatch = new BBrushSwatch();
  private BLabel label;
  private BButton button;
}
