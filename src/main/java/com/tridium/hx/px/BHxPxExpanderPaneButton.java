/*
 * Paints an expandable pane's expand/collapse button through the theme, using the pane's button
 * geometry as its bounds; nothing is painted while the expander is hidden. It overrides
 * updateStyle with an empty body, so the overflow and pointer-event styles of the graphics base
 * class are not written. The expandable pane view drives it through INSTANCE.
 */
package com.tridium.hx.px;

import com.tridium.hx.gx.IHxGraphics;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.IRectGeom;
import javax.baja.hx.HxOp;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BExpandablePane;

/**
 * Paints the expand/collapse button of an expandable pane.
 */
@NiagaraType
@NiagaraSingleton
public class BHxPxExpanderPaneButton extends BHxPxGraphics
{


  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxExpanderPaneButton.class);

 /*
 // Constructors
 ************************************************************************/

  private BHxPxExpanderPaneButton()
  {
  }

 /*
 // Helper Methods
 ************************************************************************/

  public void paint(IHxGraphics g, HxOp op)
  {
    BExpandablePane pane = (BExpandablePane)op.get();
    if( pane.isExpanderVisible() )
    {
      // The pane's expanded flag selects which state of the button the theme draws.
      Theme.expandablePane().paintButton(
        g, pane,pane.getButtonGeom(), pane.isExpanded(), false);
    }
  }

  public IRectGeom getGeom(BWidget widget, HxOp op)
  {
    // The geometry comes from the pane behind op, not from the widget argument.
    BExpandablePane w = (BExpandablePane)op.get();
    return w.getButtonGeom();
  }

  /**
   * The empty body stops the base class from writing its overflow and pointerEvents styles for
   * this button.
   */
  @Override
  protected void updateStyle(HxOp op)
  {
    /* Overriding */
  }

 /*
 // Constants
 ************************************************************************/

  public static final BHxPxExpanderPaneButton INSTANCE = new BHxPxExpanderPaneButton();}
