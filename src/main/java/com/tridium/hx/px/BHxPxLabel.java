/*
 * Renders a Px label as HTML and then keeps it updated. write emits a fixed set of elements with
 * scoped ids: a background div, a background-image div, a border table, an image anchor holding a
 * hidden spacer image, and a text anchor from writeLabelText. It also queues an onload call to
 * px.activeFix. update reads the BLabel and its layout and computes position, image, font,
 * colours, alignment and blink. It writes these as script and style changes aimed at those same
 * scoped ids, so it depends on the markup that write produced.
 */
package com.tridium.hx.px;

import com.tridium.ui.theme.Theme;

import java.io.IOException;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BAlign;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;

/**
 * Display a label 
 */
public class BHxPxLabel
  extends BHxPxWidget
{
  @Override
  public Type getType() { return TYPE; }
  
  public static final BHxPxLabel INSTANCE = new BHxPxLabel();
  public static final Type TYPE = Sys.loadType( BHxPxLabel.class );

  protected BHxPxLabel()
  {
  }

  /**
   * Write to the provided HxOp.
   */
  public void write( HxOp op )
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // Define background div and apply css class
    out.w( "<div " )
      .attr( "id", op.scope( "background" ) )
      .attr( "class", "hxpx-background" )
      .w( ">" );
    out.w( "</div>" );

    // Define image div and apply css class
    out.w( "<div " )
      .attr( "id", op.scope( "backgroundImage" ) )
      .attr( "class", "hxpx-background-image" )
      .w( ">" );
    out.w( "</div>" );

    // Define border table and apply css class
    out.w( "<table " )
      .attr( "id", op.scope( "border" ) )
      .attr( "class", "hxpx-border" )
      .w( ">" );

    out.w( "</table>" );

    // Define and invoke anchor image
    out.w( "<a " )
      .attr( "id", op.scope( "aImage" ) )
      .w( ">" );

    // The spacer starts out hidden. update later replaces it with the label's real image, or keeps
    // it hidden, through changeImageJS on the same scoped id.
    HxUtil.makeImageJS( BImage.make( BOrd.make( "module://hx/com/tridium/hx/images/spacer.gif" ) ),
        "style='border: 0px; display: none;'", op );
    out.w( "</a>" );

    // Write label text
    writeLabelText( op );

    // Determine the quote type used for the Op
    String quote = HxUtil.getOuterQuote( op );

    // Invoke onload activeFix for label
    op.addOnload( "px.activeFix(" + quote + op.getPath() + quote + ");" );
  }

  /**
   * The left and right spans float on either side of the text. update can move the image anchor
   * into one of them so the icon sits beside the text in normal flow. The middle span later
   * receives the label text as innerHTML.
   */
  protected void writeLabelText( HxOp op )
    throws IOException
  {
    HtmlWriter out = op.getHtmlWriter();

    // Define and invoke anchor text
    out.w( "<a " ).attr( "id", op.scope( "aText" ) ).w( ">" );

    out.w( "<span " ).attr( "id", op.scope( "left" ) ).attr( "style", "float: left" ).w( ">" );
    out.w( "</span>" );
    out.w( "<span " ).attr( "id", op.scope( "text" ) ).attr( "class", "ux-select-none" ).w( ">" );
    out.w( "</span>" );
    out.w( "<span " ).attr( "id", op.scope( "right" ) ).attr( "style", "float: right" ).w( ">" );
    out.w( "</span>" );
    out.w( "</a>" );

  }
  
  /**
   * Server-side update.
   */
  @SuppressWarnings("deprecation")
  public void update( int width, int height, boolean forcedUpdate, HxOp op )
    throws Exception
  {
    // Cast widget to instance of BLabel
    BLabel label = (BLabel) op.get();
    // The layout supplies the image and text rectangles, plus the alignment offsets added to them,
    // for absolute positioning.
    BLabel.Layout labelLayout = label.getLabelLayout();
    RectGeom iGeom = labelLayout.getImageGeom();
    RectGeom tGeom = labelLayout.getTextGeom();

    HtmlWriter out = op.getHtmlWriter();
    // Each collection is filled separately and written at the end of update to its own scoped
    // element: the label itself, the text span, the image anchor, the text anchor, the background,
    // and the align-tagged and "center" elements.
    PropertiesCollection style = new PropertiesCollection.Styles();
    PropertiesCollection spanStyle = new PropertiesCollection.Styles();
    PropertiesCollection spanProperties = new PropertiesCollection.Properties();
    PropertiesCollection anchorStyle = new PropertiesCollection.Styles();
    PropertiesCollection imgAnchorStyle = new PropertiesCollection.Styles();
    PropertiesCollection properties = new PropertiesCollection.Properties();
    PropertiesCollection backgroundStyle = new PropertiesCollection.Styles();
    PropertiesCollection textIconAlignStyle = new PropertiesCollection.Styles();
    PropertiesCollection textAlignProperties = new PropertiesCollection.Styles();

    PropertiesCollection floatStyle = new PropertiesCollection.Styles();

    properties.append( "className", "hxpx-label" );

    // Determine if the image and the text should be floating
    boolean floatImage = false;
    // With non-empty text, text-to-icon align right and halign right, the image anchor is moved
    // into the left float span. It is padded by the text/icon gap, so a gap of 4 gives
    // "padding-right: 4px".
    if( !label.getText().isEmpty() && label.getTextToIconAlign().equals( BAlign.right ) && label.getHalign().equals( BHalign.right ) )
    {
      floatImage = true;
      out.w( "px.move('" ).w( op.scope("aImage") ).w( "','" ).w( op.scope("left") ).w( "');" );
      floatStyle.add( "padding-right", label.getTextIconGap() + "px" );
      floatStyle.write( op.scope("left"), op );
    }
    else if( !label.getText().isEmpty()
      && ( ( label.getTextToIconAlign().equals( BAlign.left ) && label.getHalign().equals( BHalign.center ) )
      || ( label.getTextToIconAlign().equals( BAlign.left ) && label.getHalign().equals( BHalign.left ) ) ) )
    {
      // With non-empty text, text-to-icon align left and halign center or left, the image goes
      // into the right float span with left padding equal to the gap. Every other combination,
      // including empty text, keeps the image absolutely positioned.
      floatImage = true;
      out.w( "px.move('" ).w( op.scope("aImage") ).w( "','" ).w( op.scope("right") ).w( "');" );
      floatStyle.add( "padding-left", label.getTextIconGap() + "px" );
      floatStyle.write( op.scope("right"), op );
    }
    else
    {
      // Position the image horizontally by the layout's image offset
      imgAnchorStyle.add( "left", (int) ( iGeom.x() + labelLayout.getAlignmentOffsets().x() ) + "px" );
    }

    // A floated image follows the text flow, so only a non-floated image gets a top offset and
    // absolute positioning.
    if( !floatImage )
    {
      imgAnchorStyle.add( "top", iGeom.y() + labelLayout.getAlignmentOffsets().y() + "px" );
      imgAnchorStyle.add( "position", "absolute" );
    }

    // The text anchor's top is moved up by one line height and back down by the font descent. For
    // example, text y 20, offset y 5, line height 14 and descent 3 give 20 + 5 - 14 + 3 = 14,
    // written as "14.0px" because spanTop is a double.
    double spanTop = tGeom.y() + labelLayout.getAlignmentOffsets().y() - labelLayout.getLineHeight() + labelLayout.getLayoutFont().getDescent();
    anchorStyle.add( "top", spanTop + "px" );

    // Left and center text is placed from the left edge. Right-aligned text is placed by its
    // distance from the right edge: width 100, text x 10, text width 50 and offset x 5 give right
    // = 100 - 65 = 35px.
    if( !label.getHalign().equals( BHalign.right ) )
    {
      anchorStyle.add( "left", tGeom.x() + labelLayout.getAlignmentOffsets().x() + "px" );
    }
    else
    {
      // For right justified text, offset the right side of the font from the right side of the label
      anchorStyle.add( "right", label.getWidth() - ( tGeom.width() + tGeom.x() + labelLayout.getAlignmentOffsets().x() ) + "px" );
    }

    anchorStyle.add( "position", "absolute" );

    // Get the text to icon align
    BAlign textIconAlign = label.getTextToIconAlign();

    // The label text is assigned as innerHTML, so any markup in it is interpreted by the browser.
    spanProperties.add( "innerHTML", label.getText() );

    // Check and update image
    BOrd image = BOrd.NULL;
    // Only the first ord in the image's ord list is used. An empty list leaves BOrd.NULL, and the
    // image is then hidden behind the spacer.
    if( label.getImage().getOrdList().size()!=0 )
      image = label.getImage().getOrdList().get( 0 );
    if( image.isNull())
    {
      // Hide/remove image
      HxUtil.changeImageJS( op.scope( "aImage" ), BImage.make( BOrd.make( "module://hx/com/tridium/hx/images/spacer.gif" ) ), "style='display:none;'", op );
    }
    else
    {
      // Display the label's image
      HxUtil.changeImageJS( op.scope( "aImage" ), BImage.make( image ), "style='display:block;'", op );
    }

    BBrush foreground = label.getForeground();
    // A disabled label is drawn with the theme's disabled text brush instead of its own
    // foreground. It also gets the pxDisabled class appended after hxpx-label.
    if( !label.getEnabled() )
    {
      foreground = Theme.label().getTextDisabled( label );
      properties.append( "className", "pxDisabled" );
    }

    // Update font
    BFont font = label.getFont();
    HxUtil.makeFont( foreground, font, spanStyle, properties, label.getWordWrapEnabled(), op );

    // The label of a border pane gets a white default background
    if( label.getParentWidget() instanceof BBorderPane && label == ( (BBorderPane) label.getParentWidget() ).getLabel() )
    {
      HxUtil.makeBackground( label.getBackground(), BBrush.makeSolid( BColor.white ), backgroundStyle, op );
    }
    else
    {
      HxUtil.makeBackground( label.getBackground(), null, backgroundStyle, op );
    }

    // Text Align
    HxUtil.makeAlignment( label.getHalign(), label.getValign(), style );
    // The same halign/valign pair is applied both to the label's own style and to the collection
    // written to the scoped "center" element.
    HxUtil.makeAlignment( label.getHalign(), label.getValign(), textAlignProperties );

    // Text to icon alignment is not centered
    if( !textIconAlign.equals( BAlign.center ) )
    {
      // Only the vertical alignment is applied here. It is later written to the element whose
      // scoped id is the align's tag, such as the "left" or "right" span.
      HxUtil.makeAlignment( null, label.getValign(), textIconAlignStyle );
    }

    // Default cursor
    style.add( "cursor", "default" );

    // Adjust label blink
    out.w( "px.toggleBlink([document.getElementById('" + op.getPath() + "')], "
      + ( label.getBlink() && HxUtil.isWidgetEffectivelyVisible( label, width, height ) ) + ");" );

    // Each collection is written to the element it was built for. The collections without a scope
    // argument target the label's own element.
    properties.write( op );
    spanStyle.write( op.scope( "text" ), op );
    spanProperties.write( op.scope( "text" ), op );
    style.write( op );
    imgAnchorStyle.write( op.scope( "aImage" ), op );
    anchorStyle.write( op.scope( "aText" ), op );
    backgroundStyle.write( op.scope( "background" ), op );
    // When text-to-icon align is center, this collection stays empty and is written to the
    // "center" scope.
    textIconAlignStyle.write( op.scope( textIconAlign.getTag() ), op );
    textAlignProperties.write( op.scope( "center" ), op );
  }
}
