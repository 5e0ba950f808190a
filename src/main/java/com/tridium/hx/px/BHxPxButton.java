/*
 * Renders a button widget as HTML5 by writing JavaScript and property, style and event updates to
 * the op's HtmlWriter. update reads the button's label layout and places the image next to the
 * text or at an absolute spot. It then positions the text absolutely, swaps the image source, sets
 * font, alignment and blink, and writes each collection to an element id built by op.scope.
 * updateButtonStyle picks a CSS class and background from the button-style ordinal. It appends
 * that class to the className update has already added, so it must run before update writes those
 * properties.
 */
package com.tridium.hx.px;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BAlign;
import javax.baja.ui.enums.BHalign;

/**
 * BHxPxButton is the HTML5 PX platform
 * view for the baja button widget.
 *
 */
public class BHxPxButton
  extends BHxPxLabel
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxButton.class);

 /*
 // Constructor
 ************************************************************************/
  
  protected BHxPxButton()
  {
  }
  
 /*
 // Static Helper Methods
 ************************************************************************/
  
  static protected BOrd getImageOrd(BImage image, HxOp op)
  {
    // The first ord of the image's list is used as its source; an empty list yields BOrd.NULL,
    // which update treats as no image.
    BOrdList ords = image.getOrdList();
    if (ords.size() != 0) 
    {
      return ords.get(0);
    }
    else
    {
      return BOrd.NULL;
    }

  }
  
 /*
 // BHxPxWidget
 ************************************************************************/
  
  public void update(int width, int height, boolean forceUpdate, HxOp op)
    throws Exception
  {
    // The op's object must be a BAbstractButton, or this cast throws ClassCastException.
    BAbstractButton w = (BAbstractButton)op.get();
    BLabel.Layout layout = w.getLabelLayout();
    RectGeom ig = layout.getImageGeom();
    RectGeom tg = layout.getTextGeom();
    
    HtmlWriter out = op.getHtmlWriter();

    PropertiesCollection style = new PropertiesCollection.Styles();
    PropertiesCollection spanStyle = new PropertiesCollection.Styles();
    PropertiesCollection anchorTagProps = new PropertiesCollection.Properties();
    PropertiesCollection anchorTagEvents = new PropertiesCollection.Events();
    PropertiesCollection anchorTagStyles = new PropertiesCollection.Styles();
    PropertiesCollection anchorStyle = new PropertiesCollection.Styles();
    PropertiesCollection spanProps = new PropertiesCollection.Properties();
    PropertiesCollection alignProperties = new PropertiesCollection.Styles();
    
    
    String s = "hxpx-button";
    // This base class comes first; updateButtonStyle appends the style class to it later.
    anchorTagProps.add("className", s);
    
    if( (!w.getText().isEmpty()) && (w.getTextToIconAlign().equals(BAlign.right)) && (w.getHalign().equals(BHalign.right) ) )
    {
      // The text is non-empty, the icon sits right of the text, and the button is right-aligned.
      // The image element moves into the scoped "left" element, which gets right padding equal to
      // the text-icon gap; a gap of 4 gives "4px".
      out.w("px.move('").w(op.scope("aImage")).w("','").w(op.scope("left")).w("');");
      
      alignProperties.add("padding-right", w.getTextIconGap()+"px");
      alignProperties.write(op.scope("left"), op);
      
    }
    else if( (!w.getText().isEmpty()) && (((w.getTextToIconAlign().equals(BAlign.left)) && (w.getHalign().equals(BHalign.center))) || ((w.getTextToIconAlign().equals(BAlign.left)) && (w.getHalign().equals(BHalign.left))) ) )
    {
      // The same move is made into the scoped "right" element when the icon is left of non-empty
      // text with left or center alignment; the gap becomes left padding.
      out.w("px.move('").w(op.scope("aImage")).w("','").w(op.scope("right")).w("');");
      
      alignProperties.add("padding-left", w.getTextIconGap()+"px");
      alignProperties.write(op.scope("right"), op);
      
    }

    else
    {
      // In any other case the image is placed absolutely. Only left is cast to int: x 3.0 plus
      // offset 2.5 gives "5px", while y 1.5 plus 2 gives "3.5px".
      anchorTagStyles.add("left", (int)(ig.x()+layout.getAlignmentOffsets().x())+"px");
      anchorTagStyles.add("top", (ig.y()+layout.getAlignmentOffsets().y())+"px");
      anchorTagStyles.add("position","absolute");
    }
    
    
    // The text top is raised by one line height and lowered by the font descent. With y 20, offset
    // 0, line height 14 and descent 3 it is 9.0px.
    double top = (tg.y()+layout.getAlignmentOffsets().y()-layout.getLineHeight()+layout.getLayoutFont().getDescent());
    anchorStyle.add("top", top+"px");
    
    if (!w.getHalign().equals(BHalign.right))
    {
      anchorStyle.add("left", (tg.x()+layout.getAlignmentOffsets().x())+"px");
    }
    else
    {
      // Right-aligned text is anchored from the right edge. Width 100, text width 40, x 50 and
      // offset 0 give 10.0px.
      anchorStyle.add("right", (w.getWidth()-(tg.width()+tg.x()+layout.getAlignmentOffsets().x()))+"px");
    }
    anchorStyle.add("position","absolute");
    
    spanProps.add("innerHTML",w.getText());
    
    BOrd imageOrd = getImageOrd(w.getImage(), op);
    updateButtonStyle(anchorTagProps, imageOrd, op);
    
    BAlign textIconAlignment = w.getTextToIconAlign();
    
    PropertiesCollection alignPropertiesCollection = new PropertiesCollection.Properties();
    if( !imageOrd.isNull() )
    {
    
      alignPropertiesCollection.add("align",w.getHalign().toString());
      
      // With an image, it is shown as a block aligned by halign; without one, a spacer gif with
      // display:none hides the element.
      HxUtil.changeImageJS( op.scope("aImage"), BImage.make(imageOrd), "align='"+w.getHalign().toString()+"' style='display:block;'", op);
    }
    else
    {
      HxUtil.changeImageJS( op.scope("aImage"), BImage.make(BOrd.make("module://hx/com/tridium/hx/images/spacer.gif")), "style='display:none;'", op);
    }
    

    
    BBrush textBrush = w.getForeground();

    if( !getEnabled(op) )
    {
      // When disabled, text uses the theme's disabled brush with a highlight shadow. Otherwise the
      // shadow is set to "none", which clears one written by an earlier disabled update.
      textBrush = Theme.button().getTextDisabled(w);
      spanStyle.add("text-shadow", "1px 1px "+Theme.button().getControlHighlight(w));
    }
    else
    {
      spanStyle.add("text-shadow", "none");
    }

    BFont font = w.getFont();

    HxUtil.makeFont(textBrush, font, anchorStyle, anchorTagProps, w.getWordWrapEnabled(), op);
    HxUtil.makeAlignment(w.getHalign(), w.getValign(),style);
    
    // Blink is switched on only when the widget blinks and is effectively visible at the given
    // width and height; any other case turns it off.
    out.w("px.toggleBlink([document.getElementById('" + op.scope("text") + "')], "+(w.getBlink() && HxUtil.isWidgetEffectivelyVisible(w, width, height))+");\n");

    spanProps.write(op.scope("text"), op);
    spanStyle.write(op.scope("text"), op);

     // anchor tag
    anchorTagEvents.write(op);
    anchorStyle.write(op.scope("aText"),op);
    anchorTagStyles.write(op.scope("aImage"),op);
    style.write(op);
    anchorTagProps.write(op);
    
    // The target id is the lowercased text-to-icon alignment, such as "left" or "right". The align
    // entry is added only when an image exists.
    alignPropertiesCollection.write(op.scope(textIconAlignment.toString().toLowerCase()),op);
  }
  
 /*
 // Other Methods
 ************************************************************************/
  
  protected void updateButtonStyle(PropertiesCollection anchorTagProps, BOrd imageOrd, HxOp op)
    throws Exception
  {
    BAbstractButton w = (BAbstractButton)op.get();
    op.getHtmlWriter();
    
    PropertiesCollection style = new PropertiesCollection.Styles();
    PropertiesCollection backgroundStyles = new PropertiesCollection.Styles();
    PropertiesCollection backgroundImages = new PropertiesCollection.Styles();

    // Empty strings clear earlier background values before a brush may set new ones.
    backgroundStyles.add("backgroundImage","");
    backgroundStyles.add("backgroundColor","");
    backgroundImages.add("backgroundImage","");
    backgroundImages.add("backgroundColor","");
    
    String styleName = "";
    BBrush brush = w.getBackground();

    // Ordinal 0 gives a borderless pxButton. Ordinals 1 and 2 (normal, toolbar) apply a non-null
    // background brush, with light grey as the fallback. Ordinal 3 gives a hyperlink. Any other
    // ordinal leaves the class name empty.
    switch( w.getButtonStyle().getOrdinal() )
    {
      case 0:
        styleName = "pxButton";
        style.add("borderWidth","0px;");
        style.add("border","0px;");
      break;

      case 1:
        if( !brush.isNull() )
          HxUtil.makeBackground(brush, BBrush.makeSolid(BColor.lightGrey), backgroundStyles,op);

        styleName="pxButtonNormal";
        
      break;

      case 2:
        if( !brush.isNull() )
          HxUtil.makeBackground(brush, BBrush.makeSolid(BColor.lightGrey), backgroundStyles,op);

        styleName="pxButtonToolbar";

      break;

      case 3:
        styleName="pxButtonHyperlink";
      break;

      default:
      break;
    }
    
    if( !isMouseEnabled(op) )
    {
      // For an unmatched ordinal the class name becomes " pxDisabled" here.
      styleName += " pxDisabled";
    }
 
    anchorTagProps.append("className",styleName);
    backgroundImages.write(op.scope("backgroundImage"), op);
    backgroundStyles.write(op.scope("background"), op);
    style.write(op);
    
  }
  
  protected boolean getEnabled(HxOp op)
  {
    BAbstractButton button = (BAbstractButton) op.get();
    // The enabled flag drives only the disabled text look in update; the pxDisabled class comes
    // from isMouseEnabled instead.
    return button.isEnabled();
  }
  
 /*
 // Constants
 ************************************************************************/
  
  public static final BHxPxButton INSTANCE = new BHxPxButton();
  
}
