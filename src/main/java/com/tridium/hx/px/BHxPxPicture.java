/*
 * Renders a Px picture as an img element. write emits a spacer image under the scoped "img" id.
 * update takes the first ord of the picture's image. If there is one, it writes a
 * px.updatePictureImage call with the image URI, element id, scale, size and alignment tags.
 * Otherwise it hides the img. Any exception in update is caught and printed instead of
 * propagating, so the element keeps its previous state.
 */
package com.tridium.hx.px;

import com.tridium.web.WebUtil;

import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BPicture;

/**
 * Handler for an Px Picture
 */
public class BHxPxPicture
    extends BHxPxWidget
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final BHxPxPicture INSTANCE = new BHxPxPicture();
  public static final Type TYPE = Sys.loadType( BHxPxPicture.class );

  protected BHxPxPicture()
  {
  }

  /**
   * Write to the provided HxOp.
   */
  public void write( HxOp op )
      throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // Default to a spacer.gif
    out.w( "<img " )
        .attr( "src", "module://hx/com/tridium/hx/images/spacer.gif" )
        .attr( "style", "border: 0px;" )
        .attr( "id", op.scope( "img" ) )
        .w( "/>" );
  }


  /**
   * Server-side update.
   */
  @SuppressWarnings("deprecation")
  public void update( int width, int height, boolean forcedUpdate, HxOp op )
      throws Exception
  {
    try
    {
      BPicture picture = (BPicture)op.get();
      HtmlWriter out = op.getHtmlWriter();

      // Check and update image
      BOrd image = BOrd.NULL;
      // Only the first ord in the image's ord list is used. An empty list leaves BOrd.NULL, which
      // takes the hide branch.
      if( picture.getImage().getOrdList().size()!=0 )
        image = picture.getImage().getOrdList().get( 0 );

      if( !image.isNull() )
      {
        // Display the picture's image
        String imgSrc = HxUtil.escapeJsStringLiteral( WebUtil.toUri( op, op.getRequest(), image ) );
        String imgId = op.scope( "img" );
        String scale = picture.getScale().getTag();
        String halign = picture.getHalign().getTag();
        String valign = picture.getValign().getTag();

        // This produces a call of the form
        // px.updatePictureImage('uri','id','scale',width,height,'halign','valign'), where width
        // and height are written as unquoted numbers.
        out.w( "px.updatePictureImage('" )
            .w( imgSrc )
            .w( "','" )
            .w( imgId )
            .w( "','" )
            .w( scale )
            .w( "'," )
            .w( width )
            .w( "," )
            .w( height )
            .w( ",'" )
            .w( halign )
            .w( "','" )
            .w( valign )
            .w( "');" );
      }
      else
      {
        // Hide/remove image
        PropertiesCollection imageStyle = new PropertiesCollection.Styles();
        imageStyle.add( "display", "none" );
        imageStyle.write( op.scope( "img" ), op );
      }
    }
    catch( Exception e )
    {
      // The exception is only printed, so a failed update leaves the page as it was.
      e.printStackTrace();
    }
  }

}
