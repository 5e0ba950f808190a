package com.tridium.hx.px;

import com.tridium.web.WebUtil;

import java.util.Arrays;
import java.util.Optional;

import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.MouseEventCommand;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BHyperlinkLabel;
import javax.baja.ui.BValueBinding;

/**
 *
 * Handler for a Hyperlink Label
 *
 **/
public class BHxPxHyperlinkLabel
  extends BHxPxLabel
{

  @Override
  public Type getType() { return TYPE; }

  public static final BHxPxHyperlinkLabel INSTANCE = new BHxPxHyperlinkLabel();
  public static final Type TYPE = Sys.loadType(BHxPxHyperlinkLabel.class);

  protected BHxPxHyperlinkLabel()
  {
  }

  @Override
  public MouseEventCommand getMouseEventHandler() { return null; }

  @Override
  public void write( HxOp op )
    throws Exception
  {
    // The base label markup is written first, so the anchor follows the label's own elements
    // inside the same widget scope.
    super.write( op );

    HtmlWriter out = op.getHtmlWriter();

    out.w( "<a " )
       .attr( "id", op.scope("anchor") )
       .attr( "class", "hxpx-anchor" )
       .w(">");
    // The anchor is left empty here; its href and cursor are set on each update, not at write
    // time.
    out.w( "</a>" );

  }

  @Override
  public void update( int width, int height, boolean forceUpdate, HxOp op )
      throws Exception
  {
    super.update( width, height, forceUpdate, op );

    // Create property and style collections
    PropertiesCollection style = new PropertiesCollection.Styles();
    PropertiesCollection properties = new PropertiesCollection.Properties();

    // Cast the widget back to its original Type
    BHyperlinkLabel label = (BHyperlinkLabel) op.get();

    // Determine if a hyperlink is available
    BOrd hyperlinkOrd = label.getOrd();

    // If no hyperlink is available from the label ord, look for an available hyperlink from a valuebinding
    if( hyperlinkOrd.isNull() )
    {
      // Only consulted when the label's own ord is null, so a non-null label ord always wins over
      // any binding hyperlink.
      Optional<BValueBinding> valueBinding = getValueBinding( op );
      // With no qualifying binding the ord stays null, which disables the link below.
      hyperlinkOrd = valueBinding.isPresent() ? valueBinding.get().getHyperlink() : hyperlinkOrd;
    }

    // If no hyperlink exists or if the label is not currently marked as enable, change the cursor to be
    // the default cursor type.
    boolean hyperlinkAvailable = label.getEnabled() && !hyperlinkOrd.isNull();
    // A disabled label never gets a real href, even when a hyperlink ord exists.
    if( hyperlinkAvailable )
    {
      // Resolve the hyperlink against the op's ord and convert it to a URI
      properties.add( "href", WebUtil.toUri( op, op.getRequest(), BOrd.make( op.getOrd(), hyperlinkOrd ).normalize() ) );

      // Give visual indication by setting the style cursor
      style.add( "cursor", "pointer" );
    }
    else
    {
      // Remove the href to remove any hyperlink function
      properties.add( "href", "javascript:;" );

      // Change the cursor to the default cursor
      style.add( "cursor", "default" );
    }

    // Write properties and style
    properties.write( op.scope("anchor"), op );
    // Properties and style both target the anchor scope created in write, so that id must stay in
    // step with write.
    style.write( op.scope("anchor"), op );

  }

  /**
   * Returns the BValueBinding associated with the HyperlinkLabel
   * @param op HxOp wrapping the HyperlinkLabel
   * @return a BValueBinding if one is associated with the HyperlinkLabel
   */
  private Optional<BValueBinding> getValueBinding( HxOp op )
  {
    // Returns the first BValueBinding with a non-null hyperlink; bindings with a null hyperlink
    // are skipped, so an empty result means none carries a link.
    BHyperlinkLabel label = (BHyperlinkLabel) op.get();

    // Find the BValueBinding on the HyperlinkLabel
    return Arrays.stream( label.getBindings() )
            .filter( binding -> binding instanceof BValueBinding && !( (BValueBinding) binding).getHyperlink().isNull() )
            .findFirst()
            .map( binding -> (BValueBinding) binding );

  }

}
