/*
 * Edits a BColoredFont, which pairs a BFont with foreground and background colors. preview renders
 * an inline sample span. write builds a table with font-name and size selects, bold, italic and
 * underline checkboxes, a sample cell scoped as preview that client handlers restyle live, and
 * nested field editors for the two colors under the child names foregroundColor and
 * backgroundColor. save rebuilds the font from those form values, asks the nested editors to save
 * each color, and returns the same BColoredFont updated in place. process forwards a request to
 * one child editor per property of the edited value.
 */
package com.tridium.smartTableHx.export;

import com.tridium.hx.fieldeditors.BHxDefaultFE;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.tab.HxTabUtil;

import java.util.HashSet;
import java.util.Set;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

public class BHxColoredFontFE
extends BHxFieldEditor 
{
  private static final LexiconModule lex = LexiconModule.make(BHxColoredFontFE.class);

  public static final BHxColoredFontFE INSTANCE = new BHxColoredFontFE();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxColoredFontFE.class);

  protected BHxColoredFontFE()
  {
  }
  
  /**
   * Preview is the inert format of writing a font.  It is a static
   * block.  No input form or scripting is done.
   */
  public String preview(HxOp op)
  throws Exception
  {
    // The edited value must be a BColoredFont; any other value throws ClassCastException.
    BColoredFont coloredFont = (BColoredFont) op.get();
    BFont value = coloredFont.getFont();
    BColor foreground = coloredFont.getForegroundColor();
    BColor background = coloredFont.getBackgroundColor();

    StringBuffer out = new StringBuffer();
    out.append("<span ");
    out.append("style='");
    out.append("cursor: default;");    
    // Colors equal to BColor.NULL are left out so the page's own colors apply.
    if (foreground != BColor.NULL)
        out.append("color: ").append(foreground.toHtmlString()).append(";");
    if (background != BColor.NULL)
        out.append("background-color: ").append(background.toHtmlString()).append(";");
    if (value.isUnderline())
      out.append("text-decoration: underline ;");

    // Builds the CSS font shorthand: optional bold and italic, then size in px and the name, for
    // example bold 12px Arial for a bold Arial of size 12.
    out.append("font: ");

    if (value.isBold())  out.append("bold ");
    if (value.isItalic()) out.append("italic ");
    out.append(value.getSize()).append("px ").append(HxTabUtil.safe(value.getName())).append(" '>");
    out.append(lex.getHtmlSafe("aaBbYyZz", op));
    out.append("</span>");

    return out.toString();
  }

  /**
   * Write this editor. R/W editors may opt to enclose
   * their display within a form scope.
   */
  public void write(HxOp op)
  throws Exception
  {
    BColoredFont coloredFont = (BColoredFont) op.get();
    BFont value = coloredFont.getFont();
    BColor foreground = coloredFont.getForegroundColor();
    BColor background = coloredFont.getBackgroundColor();

    HtmlWriter out = op.getHtmlWriter();
    out.w("<table style='border: 1px solid black'>");
    out.w("<tr>");
    out.w("<td colspan='2' >");

    out.w("<select ");
    scope("name", out, op);

      // When writable, the select restyles the preview cell on mouseover, keypress and change;
      // otherwise it is disabled, and every control below follows the same pattern.
      if (op.canWrite())
        {
          out.w("onmouseover='document.getElementById(&quot;");
          out.w(op.scope("preview")).w("&quot;).style.fontFamily=this.value;'");
          out.w("onkeypress='document.getElementById(&quot;");
          out.w(op.scope("preview")).w("&quot;).style.fontFamily=this.value;'");
          out.w("onchange='document.getElementById(&quot;");
          out.w(op.scope("preview")).w("&quot;).style.fontFamily=this.value;'");
      }
      else
          out.attr("disabled", "disabled");
    out.w(">");

    // Names come from the files in fontsLocation; the option equal to the current font's name is
    // preselected.
    String[] fontNames = getFontNames();

    for (int i = 0; i < fontNames.length; i++)
    {
      out.w("<option style='font-family: ");
      out.safe(fontNames[i]);
      out.w("'");

      if (fontNames[i].equals(value.getName()))
        out.w(" selected='selected'");

      out.w("value='");
      out.safe(fontNames[i]);
      out.w("'");

      out.w(">").safe(fontNames[i]).w("</option>");
    }

    out.w("</select>");


    out.w("<select ");
    scope("size", out, op);

    if (op.canWrite())
    {
      out.w("onmouseover='document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontSize=this.value+&quot;px&quot;;'");
      out.w("onkeypress='document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontSize=this.value+&quot;px&quot;;'");
      out.w("onchange='document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontSize=this.value+&quot;px&quot;;'");
    }
    else
      out.attr("disabled", "disabled");

    out.w(">");

      // Only sizes in fontSizes are offered; a font whose size is not among them gets no
      // preselected option.
      for (int i = 0; i < fontSizes.length; i++)
      {
        out.w("<option ");

        if (fontSizes[i] == value.getSize())
          out.w(" selected='selected'");

        out.w("value='");
        out.safe(String.valueOf(fontSizes[i])).w("'");

        out.w(">").safe(String.valueOf(fontSizes[i])).w("</option>");
      }
    out.w("</select>");
    out.w("</td>");

    
    out.w("<td ");
    // This cell spans the rows below; its scoped preview id is what every control's handler
    // restyles.
    scope("preview", out, op);     
    out.w("rowspan='5'"); 
    out.w("style='");
    if (foreground != BColor.NULL)
      out.w("color: ").w(foreground.toHtmlString()).w(";");
    if (background != BColor.NULL)
      out.w("background-color: ").w(background.toHtmlString()).w(";");    
    if (value.isUnderline())
      out.w("text-decoration: underline ;");

    out.w("font: ");

    if (value.isBold())  out.w("bold ");
    if (value.isItalic()) out.w("italic ");
    out.w(value.getSize()).w("px ").safe(value.getName()).w(" '>");
    out.w(lex.getHtmlSafe("aaBbYyZz", op));
    out.w("</td>");
    out.w("</tr>");

    out.w("<tr><td valign='top' colspan='2'>");
    out.w("&nbsp;<b>B</b>");

    out.w("<input type='checkbox' ");
    scope("bold", out, op);

    if (value.isBold())
      out.w("checked ");

    if (!op.canWrite())
      out.attr("disabled", "disabled");
    else
    {
      // The handler sets the style to the keyword when checked and to an empty string when not,
      // which clears the inline value.
      out.w(" onclick='var x=&quot;&quot;;");
      out.w("if (this.checked) x=&quot;bold&quot;;");
      out.w("document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontWeight=x;'");
    }
    out.w("/>");
    
    out.w("&nbsp;<i>I</i>");     

    out.w("<input type='checkbox' ");
    scope("italic", out, op);

    if (value.isItalic())
      out.w("checked ");

    if (!op.canWrite())
      out.attr("disabled", "disabled");
    else
    {
      out.w(" onclick='var x=&quot;&quot;; if (this.checked) x=&quot;italic&quot;;");
      out.w("document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontStyle=x;'");
    }
    out.w("/>"); 
    out.w("&nbsp;<u>U</u>"); 
    out.w("<input type='checkbox' ");
    scope("underline", out, op);

    if (value.isUnderline())
      out.w("checked ");

    if (!op.canWrite())
      out.attr("disabled", "disabled");
    else
    {
      out.w(" onclick='var x=&quot;&quot;;");
      out.w("if (this.checked) x=&quot;underline&quot;;");
      out.w("document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.textDecoration=x;'");
    }
    out.w("/>");    
    out.w("</td></tr>");
    out.w("<tr><td colspan='2'>&nbsp;</td></tr>");
    out.w("<tr><td>").w(lex.getHtmlSafe("foreground", op)).w("</td><td align='left'>");
      // The child names foregroundColor and backgroundColor used here are the names save reads
      // back, and BHxColorFE's browse handler checks the path for backgroundColor to choose which
      // preview style to change.
      BHxFieldEditor editor = BHxFieldEditor.makeFor(coloredFont.getForegroundColor(), op);
      OrdTarget target = new OrdTarget(op.getBaseOrdTarget(), coloredFont.getForegroundColor());
      HxOp fieldOp = op.make("foregroundColor", target);
      SmartCommand.matchReadonly(fieldOp, op);
      editor.write(fieldOp);
      
    out.w("</td></tr>");


    out.w("<tr><td>").w(lex.getHtmlSafe("background", op)).w("</td><td align='left'>");
      editor = BHxFieldEditor.makeFor(coloredFont.getForegroundColor(), op);
      
      // The target wraps the background color, so this editor shows the background value.
      target = new OrdTarget(op.getBaseOrdTarget(), coloredFont.getBackgroundColor());
      fieldOp = op.make("backgroundColor", target);
      SmartCommand.matchReadonly(fieldOp, op);
      editor.write(fieldOp);    
    out.w("</td></tr>");

    out.w("</table>");
  }

  /**
   * Read this editor, update the edited colored font
   * from the form values and return it.
   */
  public BObject save(HxOp op)
  throws Exception
  {
    BColoredFont coloredFont = (BColoredFont) op.get();
    String name = op.getFormValue("name");

    // Integer.parseInt throws NumberFormatException if the size value is missing or not a whole
    // number.
    int size = Integer.parseInt(op.getFormValue("size"));

    // style bits: 1 = bold, 2 = italic, 4 = underline
    int style = 0;

    // Unchecked checkboxes are not submitted, so a null value means the style is off. Example:
    // bold and underline checked give 1|4 = 5.
    String bold = op.getFormValue("bold");

    if (bold != null)
      style = style | 1;

    String italic = op.getFormValue("italic");

    if (italic != null)
      style = style | 2;

    String underline = op.getFormValue("underline");

      if (underline != null)
        style = style | 4;

    // setFont changes the edited object itself, and that same object is returned below.
    coloredFont.setFont(BFont.make(name, size, style));

    BHxFieldEditor editor = BHxFieldEditor.makeFor(coloredFont.getBackgroundColor(), op);
    OrdTarget target = new OrdTarget(op.getBaseOrdTarget(), coloredFont.getBackgroundColor());

    // Each color is saved by its own field editor under the child name write used, so the scoped
    // form values line up.
    coloredFont.setBackgroundColor((BColor) editor.save(op.make("backgroundColor", target)));

    editor = BHxFieldEditor.makeFor(coloredFont.getForegroundColor(), op);

    target = new OrdTarget(op.getBaseOrdTarget(), coloredFont.getForegroundColor());
    
    coloredFont.setForegroundColor((BColor) editor.save(op.make("foregroundColor", target)));

    return coloredFont;
  }


  public boolean process(HxOp op)
  throws Exception
  {
    // Each property gets a child op named after it; the first child editor that returns true ends
    // the loop with true, otherwise the result is false.
    BComplex style = (BComplex) op.get();
    Property[] values = style.getPropertiesArray();

    for (int i = 0; i < values.length; i++)
    {
      String displayName = values[i].getName();

      BHxFieldEditor editor = null;

      try
      {
        // If makeFor throws a RuntimeException, BHxDefaultFE is used instead so the remaining
        // properties are still tried.
        editor = BHxFieldEditor.makeFor(style.get(displayName), op);
      }
      catch (RuntimeException e)
      {
        editor = BHxDefaultFE.INSTANCE;
      }

      OrdTarget target = new OrdTarget(op.getBaseOrdTarget(), style.get(displayName));

      if (editor.process(op.make(displayName, target)))
        return true;
    }

    return false;
  }

  /**
   * Write the scoped name and id attributes for the given name.
   */
  public HtmlWriter scope(String name, HtmlWriter out, HxOp op)
  {
    // Same scoped name and id pairing as BHxColorFE.scope.
    out.w(" name='").w(op.scope(name)).w("'");
    out.w(" id='").w(op.scope(name)).w("' ");
    return out;
  }

  private String[] getFontNames()
  {
    Set<String> fonts = new HashSet<String>();

    BOrd fontsOrd = BOrd.make(fontsLocation);
    // fontsLocation must resolve to a directory; otherwise the cast throws ClassCastException.
    BIDirectory dir = (BIDirectory)fontsOrd.resolve().get();

    BIFile[] files = dir.listFiles();

    for (int i = 0; i < files.length; i++)
    {
      // the font name is the part of the file name after "pt " and before the extension
      String name = files[i].getFileName();
      // Example: a file named 12pt Foo.fnt gives Foo, the text after "pt " and before the next
      // dot. Without "pt " the index is -1 and the first two characters are dropped; without a dot
      // the second substring throws.
      int index = name.indexOf("pt ");
      name = name.substring(index + 3);
      index = name.indexOf(".");
      name = name.substring(0, index);

      fonts.add(name);
    }

    // The HashSet drops repeats, such as one face stored in several sizes, and its order is
    // unspecified, so the list comes out unsorted.
    return fonts.toArray(new String[fonts.size()]);
  }

  /**
   * Read on every getFontNames call, so changing it points later writes at another font directory.
   */
  public String fontsLocation = "module://fonts/microFont";
  /**
   * Sizes offered in the size select; save accepts any integer that is posted.
   */
  private static int[] fontSizes = {8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72};
}
