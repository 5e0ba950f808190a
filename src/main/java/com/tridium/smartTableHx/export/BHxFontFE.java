/*
 * Renders an HTML font picker for a value stored either as a font or as its encoded string, and
 * turns the submitted form back into the same kind of value. The write method reads the current
 * font through getFont, lists font families found by getFontNames and sizes from fontSizes, and
 * adds a preview cell that inline scripts restyle as the user changes a control. The save method
 * rebuilds the font from the scoped name, size and bold/italic/underline fields that write
 * emitted.
 */
package com.tridium.smartTableHx.export;

import java.util.HashSet;
import java.util.Set;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BFont;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

public class BHxFontFE extends BHxFieldEditor
{
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
  private static final LexiconModule lex = LexiconModule.make(BHxFontFE.class);
  public static final BHxFontFE INSTANCE = new BHxFontFE();

  protected BHxFontFE()
  {
  }

  /**
   * Accepts either form of the edited value: a string is decoded against the default font, and
   * anything else is cast straight to a font.
   */
  public BFont getFont(HxOp op) throws Exception
  {
    BValue value = (BValue)op.get();
    if (value instanceof BString)
    {
      return (BFont)BFont.DEFAULT.decodeFromString(((BString)value).getString());
    }
    return ((BFont)value);
  }

  /**
   * Each control gets a scoped name and id from scope, so save can read it back and the inline
   * handlers can find the preview cell.
   */
  public void write(HxOp op) throws Exception
  {
    BFont value = getFont(op);
    HtmlWriter out = op.getHtmlWriter();
    out.w("<table style='border: 1px solid black'><tr><td>");
    out.w("<select ");
    scope("name", out, op);
    if (!op.canWrite()) out.attr(" disabled", "disabled");
    // Hovering over, typing in or changing the family list copies the chosen family onto the
    // preview cell's style at once, before anything is saved.
    out.w(" onmouseover='document.getElementById(&quot;").w(op.scope("preview"));
    out.w("&quot;).style.fontFamily=this.value;'");
    out.w("onkeypress='document.getElementById(&quot;").w(op.scope("preview"));
    out.w("&quot;).style.fontFamily=this.value;'");
    out.w("onchange='document.getElementById(&quot;").w(op.scope("preview"));
    out.w("&quot;).style.fontFamily=this.value;'");
    out.w(">");

    // A family is marked selected only when its name equals the current font's name exactly.
    String fontNames[] = getFontNames();
    for (int i = 0; i < fontNames.length; i++)
    {
      out.w("<option style='font-family: ").safe(fontNames[i]).w("'");
      if (fontNames[i].equals(value.getName()))
      {
        out.w(" selected='selected'");
      }
      out.w("value='").safe(fontNames[i]).w("'");
      out.w(">").safe(fontNames[i]).w("</option>");
    }
    out.w("</select>");
    out.w("<select ");
    scope("size", out, op);
    if (!op.canWrite()) out.attr(" disabled", "disabled");
    out.w("onmouseover='document.getElementById(&quot;").w(op.scope("preview"));
    out.w("&quot;).style.fontSize=this.value+&quot;px&quot;;'");
    out.w("onkeypress='document.getElementById(&quot;").w(op.scope("preview"));
    out.w("&quot;).style.fontSize=this.value+&quot;px&quot;;'");
    out.w("onchange='document.getElementById(&quot;").w(op.scope("preview"));
    out.w("&quot;).style.fontSize=this.value+&quot;px&quot;;'");
    out.w(">");
    // Only sizes in fontSizes are offered, so a current size outside that list leaves no option
    // marked.
    for (int i = 0; i < fontSizes.length; i++)
    {
      out.w("<option ");
      if (fontSizes[i] == value.getSize())
      {
        out.w(" selected='selected'");
      }
      out.w("value='").w(fontSizes[i]).w("'");
      out.w(">").w(fontSizes[i]).w("</option>");
    }
    out.w("</select>");
    out.w("</td><td ");
    scope("preview", out, op);
    // The preview cell spans both rows and starts styled from the current font, for example "font:
    // bold 12px Name".
    out.w("rowspan='2'style='");
    if (value.isUnderline())
      out.w("text-decoration: underline ;");
    out.w("font: ");
    if (value.isBold())
      out.w("bold ");
    if (value.isItalic())
      out.w("italic ");
    out.w(value.getSize()).w("px ").safe(value.getName()).w(" '>");
    out.w(lex.getHtmlSafeText("aaBbYyZz", op));
    out.w("</td></tr>");
    out.w("<tr><td valign='top'>");
    out.w("&nbsp;<b>B</b>");
    // Unchecking clears the preview weight by assigning an empty string; the italic and underline
    // boxes below do the same for their styles.
    out.w("<input type='checkbox' ");
    scope("bold", out, op);
    if (!op.canWrite()) out.attr(" disabled", "disabled");
    if (value.isBold()) out.w("checked");
    out.w(" onclick='var x=&quot;&quot;;if (this.checked) x=&quot;bold&quot;;");
    out.w("document.getElementById(&quot;").w(op.scope("preview"));
    out.w("&quot;).style.fontWeight=x;'");
    out.w("/>");
    out.w("&nbsp;<i>I</i>");
    out.w("<input type='checkbox' ");
    scope("italic", out, op);
    if (!op.canWrite()) out.attr(" disabled", "disabled");
    if (value.isItalic()) out.w("checked");
    out.w(" onclick='var x=&quot;&quot;; if (this.checked) x=&quot;italic&quot;;");
    out.w("document.getElementById(&quot;").w(op.scope("preview"));
    out.w("&quot;).style.fontStyle=x;'");
    out.w("/>");
    out.w("&nbsp;<u>U</u>");
    out.w("<input type='checkbox' ");
    scope("underline", out, op);
    if (!op.canWrite()) out.attr(" disabled", "disabled");
    if (value.isUnderline()) out.w("checked");
    out.w(" onclick='var x=&quot;&quot;;if (this.checked) x=&quot;underline&quot;;");
    out.w("document.getElementById(&quot;").w(op.scope("preview"));
    out.w("&quot;).style.textDecoration=x;'");
    out.w("/>");
    out.w("</td></tr></table>");
  }

  /**
   * Builds a new font from the submitted fields; the family name is used as submitted, with no
   * check against the listed families.
   */
  public BObject save(HxOp op) throws Exception
  {
    String name = op.getFormValue("name");
    String sizeForm = op.getFormValue("size");
    // With no size field, for example when write rendered the controls disabled, the current value
    // is returned unchanged.
    if (sizeForm == null)
    {
      return op.get();
    }
    // Throws NumberFormatException if the size is not an integer.
    int size = Integer.parseInt(sizeForm);
    // style bits: 1 = bold, 2 = italic, 4 = underline
    int style = 0;
    String bold = op.getFormValue("bold");
    if (bold != null)
      style = style | 1;
    String italic = op.getFormValue("italic");
    if (italic != null)
      style = style | 2;
    String underline = op.getFormValue("underline");
    if (underline != null)
      style = style | 4;

    // Bold and underline checked gives style 1 | 4 = 5.
    BFont font = BFont.make(name, size, style);
    // The result matches the kind of value being edited, so a string-backed property gets the
    // font's encoded string back.
    if (op.get() instanceof BFont)
    {
      return font;
    }
    else
    {
      return BString.make(font.encodeToString());
    }
  }

  /**
   * Writes the same scoped string as both the name and the id attribute, and returns the writer so
   * that calls can be chained.
   */
  public HtmlWriter scope(String name, HtmlWriter out, HxOp op)
  {
    out.w(" name='").w(op.scope(name)).w("'");
    out.w(" id='").w(op.scope(name)).w("' ");
    return out;
  }


  /**
   * Lists the files in fontsLocation and keeps the text between the first "pt " and the next ".";
   * the set drops duplicates, and its order is not fixed.
   */
  private String[] getFontNames()
  {
    Set<String> fonts = new HashSet<String>();

    BOrd fontsOrd = BOrd.make(fontsLocation);
    BIDirectory dir = (BIDirectory)fontsOrd.resolve().get();

    BIFile[] files = dir.listFiles();

    for (int i = 0; i < files.length; i++)
    {
      String name = files[i].getFileName();

      // A file named "A 10pt Foo.bar" yields "Foo".
      int index = name.indexOf("pt ");
      name = name.substring(index + 3);
      index = name.indexOf(".");
      name = name.substring(0, index);
      fonts.add(name);
    }

    return fonts.toArray(new String[fonts.size()]);
  }

  private static int[] fontSizes = {8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36,
                                    48, 72};
  /**
   * Directory whose file names supply the font families.
   */
  public String fontsLocation = "module://fonts/microFont";

  public static final Type TYPE = Sys.loadType(BHxFontFE.class);
}
