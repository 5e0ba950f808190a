/*
 * Renders an expandable pane's summary bar and toggles expansion when its button area is clicked.
 * write emits a container holding the painted expander button and an empty span whose onclick
 * calls the ToggleExpansion command registered in the constructor. update repaints the button,
 * sizes the bar and the click span, and marks the span disabled when clicks are not allowed. The
 * command flips the expanded state and forces a refresh, under the same mouse-enabled and
 * expander-visible test.
 */
package com.tridium.hx.px;

import com.tridium.hx.util.HxUtils;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BExpandablePane;

/**
 * BHxPxExpandablePane is the HTML5 PX view for the
 * "bajaui:ExpandablePane" widget.
 *
 */
@NiagaraType(
  agent = @AgentOn(types = "bajaui:ExpandablePane")
)
@NiagaraSingleton
public class BHxPxExpandablePane
  extends BHxPxWidget
{
  
  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxExpandablePane.class);

 /*
 // Constructor
 ************************************************************************/
  
  private BHxPxExpandablePane()
  {
    // Registering here ties the command to this singleton, so getInvokeCode in write can build the
    // onclick script.
    registerEvent( toggleExpansion = new ToggleExpansion(this));
  }

 /*
 // BHxPxWidget
 ************************************************************************/

  /**
   * Called during the write phase. It is expected that the derived view
   * will write out the necessary HTML to create the necessary 
   * Dynamic Html Objects.
   */
  public void write(HxOp op)
    throws Exception
  {

    HtmlWriter out = op.getHtmlWriter();

    // update later writes the summary background and height to this "sb" element.
    out.w("<div ")
        .attr("id",op.scope("sb"))
        .attr(" class","hxpx-expander")
        .w(">");

    // The expander button view writes its own canvas or svg element inside this container, using
    // the same op.
    BHxPxExpanderPaneButton.INSTANCE.write(op);
    
    // The span is an empty click target; update sizes it to cover the button area.
    out.w("<span ").attr("id",op.scope("cursor"));
    out.w(" onclick='").w(toggleExpansion.getInvokeCode(op)).w("'>");
    out.w("</span>");
    
    out.w("</div>");

  }

  /**
   * Called during the update phase. HTML should not be written,
   * but rather thru calls JavaScript to maniuplate the DOM.
   */
  public void update(int width, int height, boolean forcedUpdate, HxOp op)
    throws Exception
  {
    // The button is repainted before the pane's sizes are written.
    BHxPxExpanderPaneButton.INSTANCE.update(width, height,forcedUpdate,op);

    BExpandablePane w = (BExpandablePane)op.get();

    // Each extent runs from the origin to the far edge of the button geometry, so x 4 with width
    // 16 gives 20.
    int expanderWidth = (int)(w.getButtonGeom().width()+w.getButtonGeom().x());
    int expanderHeight = (int)(w.getButtonGeom().height()+w.getButtonGeom().y());
    
    BWidget summary = w.getSummary();
    
    PropertiesCollection styleBG = new PropertiesCollection.Styles();
    HxUtil.makeBackground(w.getSummaryBackground(), null, styleBG, op);
    // The bar height is the larger of the summary height and the expander extent, so a summary of
    // 18 with an expander of 20 gives 20px.
    styleBG.append("height", Math.max(summary.getHeight(), expanderHeight)+"px");
    styleBG.write(op.scope("sb"), op);

    PropertiesCollection expander = new PropertiesCollection.Properties();
    // An empty class name clears a pxDisabled left by an earlier update.
    expander.add("className",
      (isMouseEnabled(op) && w.isExpanderVisible())?"":"pxDisabled");
    expander.write(op.scope("cursor"),op);

    PropertiesCollection expanderStyle = new PropertiesCollection.Styles();
    expanderStyle.add("width",expanderWidth+"px");
    expanderStyle.add("height",expanderHeight+"px");
    expanderStyle.write(op.scope("cursor"),op);

  }
  
  private class ToggleExpansion
    extends Command
  {
    private ToggleExpansion(BHxView hxView) { super(hxView);}
    
    public void handle(HxOp op)
      throws Exception
    {
      BExpandablePane pane = (BExpandablePane)op.get();
      
      // This repeats the disabled test, so the command changes nothing when the mouse is not
      // enabled or the expander is hidden, even if it is invoked.
      if( BHxPxExpandablePane.this.isMouseEnabled(op) &&
          pane.isExpanderVisible() )
      {
        pane.setExpanded(!pane.isExpanded());
        // A forced update is needed so the view redraws the new expanded state.
        HxUtils.forceUpdate(op);
      }
    }
  }
  
 /*
 // Members
 ************************************************************************/
  
  private ToggleExpansion toggleExpansion;
  
 /*
 // Constants
 ************************************************************************/
  
  public static final BHxPxExpandablePane INSTANCE = new BHxPxExpandablePane();

}
