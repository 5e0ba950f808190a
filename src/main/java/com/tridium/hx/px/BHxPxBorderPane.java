/*
 * Renders a BBorderPane for hx. write emits an empty absolutely positioned div anchored right,
 * bottom and left, ignoring pointer events. update restyles that div with the pane's fill, border,
 * padding and margin plus a computed height. getChildWidgets hands the content and label to the
 * view's recursion.
 */
package com.tridium.hx.px;

import javax.baja.gx.BInsets;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;

/**
 * BHxPxBorderPane is used to support a BBorderPane in HTML.
 * 
 */
public class BHxPxBorderPane
       extends BHxPxWidget
{
  public static final BHxPxBorderPane INSTANCE = new BHxPxBorderPane();

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxBorderPane.class);
  
  protected BHxPxBorderPane() {}

  @Override
  public void write(HxOp op)
      throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div style='position: absolute; right: 0; bottom: 0; left: 0; box-sizing: border-box; pointer-events: none;' ")
       .attr("id", op.scope("border")).w("></div>");
  }
  
  @Override
  public void update(int width, int height, boolean forceUpdate, HxOp op)
      throws Exception
  {
    BBorderPane pane = (BBorderPane)op.get();
    BInsets margin = pane.getMargin();
    
    PropertiesCollection borderStyle = new PropertiesCollection.Styles();
    HxUtil.makeBackground(pane.getFill(), null, borderStyle, op);
    HxUtil.makeBorder(pane.getBorder(), borderStyle);
    HxUtil.makePadding(pane.getPadding(), borderStyle);
    HxUtil.makeMargin(margin, borderStyle);
    BWidget label = pane.getLabel();
    // The label is laid out first so its height is current for the calculation below.
    label.layout();
    // For example, pane height 200, margin top 4 and bottom 6, and label height 20 give 200-4-6-10
    // = 180px, leaving the upper half of the label above the drawn border.
    double backgroundHeight = pane.getHeight() - margin.top() - margin.bottom() - (label.getHeight()/2.0D);
    borderStyle.add("height", ((int)backgroundHeight) + "px");
    borderStyle.write(op.scope("border"),  op);
  }
  
  @Override
  public BWidget[] getChildWidgets(BWidget widget, Context cx)
  {
    if(widget instanceof BBorderPane)
    {
      BBorderPane borderPane = (BBorderPane)widget;
      // Content comes before the label, so the view writes and updates the label's div after the
      // content's.
      return new BWidget[] { borderPane.getContent(), borderPane.getLabel() };
    }
    else
    {
      return super.getChildWidgets(widget, cx);
    }
  }
}
