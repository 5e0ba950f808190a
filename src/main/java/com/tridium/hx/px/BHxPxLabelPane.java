/*
 * Renders one tab of a tabbed pane. write emits a single scoped tab div. update casts the parent
 * widget to BTabbedPane, so it requires that parent. It first styles the pane's content element
 * with a border and a visibility that shows only the selected pane's content. It then sizes and
 * places the tab div around the label in pane coordinates, 3px larger on each side, with no border
 * on the side chosen by the tab placement ordinal. Finally it sets the class to tabSelected or
 * tabUnselected.
 */
package com.tridium.hx.px;

import javax.baja.gx.Point;
import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTabbedPane;

/**
 * Handler for a BLabelPane
 */
public class BHxPxLabelPane
  extends BHxPxWidget
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final BHxPxLabelPane INSTANCE = new BHxPxLabelPane();
  public static final Type TYPE = Sys.loadType( BHxPxLabelPane.class );

  protected BHxPxLabelPane()
  {
  }

  @Override
  public void write( HxOp op )
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w( "<div " ).attr( "id", op.scope( "tab" ) ).w( "></div>" );
  }

  @Override
  public void update( int width, int height, boolean forcedUpdate, HxOp op )
    throws Exception
  {
    // The parent tabbed pane controls behavior of the label pane
    BLabelPane pane = (BLabelPane) op.get();
    BTabbedPane tabbedPane = (BTabbedPane) pane.getParentWidget();
    // Selection is tested by identity, so only the exact pane the tabbed pane reports as selected
    // counts as selected.
    boolean isSelected = tabbedPane.getSelectedLabelPane() == pane;

    // Style the content of an enabled pane
    if( pane.getContent() != null && pane.getEnabled() )
    {
      // A separate op for the content child provides the content's own path, which the border
      // style is written to.
      HxOp paneContentOp = op.make( new OrdTarget( op, pane.getContent() ) );

      // The full 1px black border is drawn only when the tabbed pane paints a full border and the
      // tab strip is visible. For example, a single pane with showSingleTab false gets a 0px
      // border, while two panes get the full border.
      PropertiesCollection borderStyle = new PropertiesCollection.Styles();

      // Border around tabbed pane control
      if( tabbedPane.getPaintFullBorder()
        && ( tabbedPane.getChildren( BLabelPane.class ).length != 1 || tabbedPane.getShowSingleTab() ) )
      {
        borderStyle.add( "borderWidth", "1px" );
        borderStyle.add( "borderStyle", "solid" );
        borderStyle.add( "borderColor", "black" );
      }
      else
      {
        borderStyle.add( "borderWidth", "0px" );
      }

      // Every pane except the selected one hides its content, so at most one pane's content shows
      // at a time. Even the selected pane's content is hidden when its label is invisible.
      if( pane.getLabel().getVisible() && isSelected )
        borderStyle.add( "visibility", "inherit" );
      else
        borderStyle.add( "visibility", "hidden" );

      borderStyle.write( paneContentOp.getPath(), paneContentOp );
    }

    BLabel label = pane.getLabel();

    if( label != null )
    {
      PropertiesCollection tabStyle = new PropertiesCollection.Styles();
      PropertiesCollection tabProperties = new PropertiesCollection.Properties();

      // Compute the tab's extents
      Point tl = pane.translateFromChild( label, new Point( 0, 0 ) );
      // tl and br are the label's top-left and bottom-right corners mapped into the pane's
      // coordinates. The tab box is derived from them.
      Point br = pane.translateFromChild( label, new Point( label.getWidth(), label.getHeight() ) );

      // Extend the tab "past" the content borders
      final int paddingX = 3;
      final int paddingY = 3;
      // With positionSkew at 0, every skew term below adds nothing to the computed sizes and
      // positions.
      final int positionSkew = 0;

      // Set up placement-specific styles
      switch( tabbedPane.getTabPlacement().getOrdinal() )
      {
        // No bottom border
        case 0:
        // Ordinals 0 and 4 share one layout. For a label spanning (10,0) to (60,20), this gives
        // width 50 + 6 = 56px, height 20 + 6 = 26px, top -3px and left 7px.
        case 4:
          tabStyle.add( "width", (int) ( br.x - tl.x + 2 * paddingX ) + "px" );
          tabStyle.add( "height", (int) ( br.y - tl.y + 2 * paddingY + positionSkew ) + "px" );
          tabStyle.add( "top", (int) ( tl.y() - paddingY ) + "px" );
          tabStyle.add( "left", (int) ( tl.x() - paddingX ) + "px" );
          tabStyle.add( "borderTopWidth", "1px" );
          tabStyle.add( "borderRightWidth", "1px" );
          tabStyle.add( "borderBottomWidth", "0px" );
          tabStyle.add( "borderLeftWidth", "1px" );
          break;

        // No right border
        case 1:
          tabStyle.add( "width", (int) ( br.x - tl.x + 2 * paddingX + positionSkew ) + "px" );
          tabStyle.add( "height", (int) ( br.y - tl.y + 2 * paddingY ) + "px" );
          tabStyle.add( "top", (int) ( tl.y() - paddingY ) + "px" );
          tabStyle.add( "left", (int) ( tl.x() - paddingX ) + "px" );
          tabStyle.add( "borderTopWidth", "1px" );
          tabStyle.add( "borderRightWidth", "0px" );
          tabStyle.add( "borderBottomWidth", "1px" );
          tabStyle.add( "borderLeftWidth", "1px" );
          break;

        // No top border
        case 2:
          tabStyle.add( "width", (int) ( br.x - tl.x + 2 * paddingX ) + "px" );
          tabStyle.add( "height", (int) ( br.y - tl.y + 2 * paddingY + positionSkew ) + "px" );
          tabStyle.add( "top", (int) ( tl.y() - paddingY - positionSkew ) + "px" );
          tabStyle.add( "left", (int) ( tl.x() - paddingX ) + "px" );
          tabStyle.add( "borderTopWidth", "0px" );
          tabStyle.add( "borderRightWidth", "1px" );
          tabStyle.add( "borderBottomWidth", "1px" );
          tabStyle.add( "borderLeftWidth", "1px" );
          break;

        // No left border
        case 3:
          tabStyle.add( "width", (int) ( br.x - tl.x + 2 * paddingX + positionSkew ) + "px" );
          tabStyle.add( "height", (int) ( br.y - tl.y + 2 * paddingY ) + "px" );
          tabStyle.add( "top", (int) ( tl.y() - paddingY ) + "px" );
          tabStyle.add( "left", (int) ( tl.x() - paddingX - positionSkew ) + "px" );
          tabStyle.add( "borderTopWidth", "1px" );
          tabStyle.add( "borderRightWidth", "1px" );
          tabStyle.add( "borderBottomWidth", "1px" );
          tabStyle.add( "borderLeftWidth", "0px" );
          break;

        // Any other ordinal adds no size, position or border style, so the tab keeps only the
        // visibility, overflow and position styles below.
        default:
          break;
      }

      // Controls visibility of the label pane tabs
      if( pane.getLabel().getVisible() && pane.getEnabled() )
        tabStyle.add( "visibility", "inherit" );
      else
        tabStyle.add( "visibility", "hidden" );

      // overflow hidden clips the label to the padded tab box, and absolute positioning places
      // that box at the computed top and left.
      tabStyle.add( "overflow", "hidden" );
      tabStyle.add( "position", "absolute" );

      // Apply the outer tab style
      if( isSelected )
        tabProperties.add( "className", "tabSelected" );
      else
        tabProperties.add( "className", "tabUnselected" );

      // The style and class are written to the div that write created under the "tab" scope.
      tabStyle.write( op.scope( "tab" ), op );
      tabProperties.write( op.scope( "tab" ), op );
    }
  }
}
