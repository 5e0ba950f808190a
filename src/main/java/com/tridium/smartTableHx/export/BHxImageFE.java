/*
 * Edits an image value through a small HTML form: an image preview plus a hidden "image" form
 * value that save turns back into an image. When the value is writable, a browse icon invokes the
 * Browse command. On its first call the command opens BrowseDialog, which lists the files under
 * imageLocation with a preview. On submit it sends back JavaScript that updates the page's preview
 * and the hidden "image" value. The blank icon serves as the "no image" choice both in the dialog
 * and in the returned script.
 */
package com.tridium.smartTableHx.export;

import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.tab.HxTabUtil;

import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

public class BHxImageFE
        extends BHxFieldEditor
{
  protected BHxImageFE()
  {
    // Registers the command with the editor and stores it in the static browse field, which write
    // reads to get the icon's invoke code.
    registerEvent(browse = new Browse(this));
  }

  /**
   * Gives a 16-pixel-high thumbnail for compact display; a null value yields an img tag with no
   * src.
   */
  public String preview(HxOp op) throws Exception
  {
    BImage value = (BImage)op.get();
    StringBuffer out = new StringBuffer();
    out.append("<img height='16' ");
    if (value != null)
    {
      out.append("src='").append(HxTabUtil.safe(value.toString())).append("' ");
    }
    out.append(" />");
    return out.toString();
  }

  public void write(HxOp op) throws Exception
  {
    op.addJavaScript(BOrd.make("module://smartTableHx/rc/smartTable.js"));
    op.addJavaScript(BOrd.make("module://smartTableHx/rc/save.js"));

    BImage value = (BImage)op.get();
    HtmlWriter out = op.getHtmlWriter();
    // A null value is written as the text "null", which writeContent later maps to the blank
    // image.
    BHxSmartTableView.writeFormValue("image", String.valueOf(value), op);
    BHxSmartTableView.writeFormValue("imageLocation", "" + op.getFacets().get("imageLocation"), op);
    out.w("<img");
    scope("pdfImage", out, op);
    if (value != null)
    {
      out.w("src='").safe(value.toString()).w("' ");
    }
    out.w("/>&nbsp;&nbsp;");

    // Read-only editors show the image but no browse icon, so the dialog cannot be reached.
    if (op.canWrite())
    {
      out.w("<span style=' cursor: pointer; vertical-align: bottom;'>");
      out.w("<img src='").w(browseIcon.toString()).w("' ");
      out.w("onclick='").w(browse.getInvokeCode(op));
      out.w("' />");
      out.w("</span>");
    }
  }

  /**
   * Rebuilds the image from the hidden "image" value that write set and the Browse script may have
   * changed.
   */
  public BObject save(HxOp op) throws Exception
  {
    String image = op.getUnsafeFormValue("image");

    return BImage.make(image);
  }

  public class Browse
          extends Command
  {
    public Browse(BHxView view)
    {
      super(view);
      dialog = new BrowseDialog(lex, "browse", this);
    }

    /**
     * The same command serves two requests: the first opens the dialog, and the submit request
     * answers with script to run in the page.
     */
    public void handle(HxOp op) throws Exception
    {
      if (!dialog.isSubmit(op))
      {
        dialog.open(op);
      }
      else
      {
        HtmlWriter out = op.getHtmlWriter();
        // The chosen ord is escaped by jsString because it is placed inside single-quoted
        // JavaScript string literals below.
        String picture = jsString(op.getUnsafeFormValue("picture"));
        out.w("save.modified();");
        // Choosing the blank entry hides the preview image instead of loading the blank icon;
        // every other choice is shown by pointing src at "ord?" plus the ord.
        out.w("if('").w(picture).w("'");
        out.w(" == '").w(blank.toString()).w("')");
        out.w("document.getElementById('").w(op.scope("pdfImage"));
        out.w("').style.visibility='hidden' ; ");
        out.w("else ");
        out.w("document.getElementById('").w(op.scope("pdfImage"));
        out.w("').style.visibility='visible' ; ");
        out.w("document.getElementById('").w(op.scope("pdfImage")).w("').setAttribute(");
        out.w("'src','ord?").w(picture).w("');");
        out.w("hx.setFormValue('").w(op.scope("image")).w("','");
        out.w(picture).w("');");
      }
    }

    private String jsString(String s)
    {
      if (s == null) return String.valueOf(s);
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        switch (c)
        {
          case '\\': sb.append("\\\\"); break;
          case '\'': sb.append("\\'"); break;
          case '"': sb.append("\\\""); break;
          case '\n': sb.append("\\n"); break;
          case '\r': sb.append("\\r"); break;
          default:
            if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
              sb.append(String.format("\\u%04x", (int)c));
            else
              sb.append(c);
        }
      }
      return sb.toString();
    }

    private BrowseDialog dialog;
  }

  class BrowseDialog
          extends Dialog
  {
    public BrowseDialog(LexiconModule lex, String key, Command handler)
    {
      super(lex, key, handler);
    }

    /**
     * Each file in imageLocation becomes an image ord of the form imageLocation + "/" + file name;
     * the op argument is not used.
     */
    public BImage[] getImages(HxOp op)
    {
      List<BImage> images = new ArrayList<BImage>();
      BOrd imageOrd = imageLocation;
      try
      {
        BDirectory dir = (BDirectory)imageOrd.resolve().get();
        BIFile[] oldFiles = dir.listFiles();
        for (int i = 0; i < oldFiles.length; i++)
        {
          images.add(BImage.make(imageLocation + "/" + oldFiles[i].getFileName()));
        }
        return images.toArray(new BImage[images.size()]);
      }
      catch (UnresolvedException e)
      {
        // An imageLocation that cannot be resolved gives an empty list, so the dialog offers only
        // the "no image" entry.
        return new BImage[0];
      }
    }

    protected void writeContent(HxOp op) throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();

      // Reads the editor's hidden "image" value, which holds "null" when no image has been set
      // yet.
      String oldImage = op.getUnsafeFormValue("image");
      if (oldImage.equals("null"))
      {
        oldImage = blank.toString();
      }
      // The preview box is 354 by 132 pixels, 4 pixels wider and taller than the largest image
      // size allowed.
      double maxWidth = 350;
      double maxHeight = 128;
      BImage[] images = getImages(op);
      out.w("<div style='width: ").w(maxWidth + 4).w("px; ");
      // Internet Explorer gets a scrolling box in place of max-height and max-width limits on the
      // image.
      if (op.getUserAgent().isIE())
      {
        out.w("overflow: scroll; ");
      }
      out.w(" width: ").w(maxWidth + 4).w("px;");
      out.w(" height: ").w(maxHeight + 4).w("px;'>");
      out.w("<img style='");
      if (oldImage.equals(blank.toString()))
      {
        out.w(" visibility: hidden; ");
      }
      if (op.getUserAgent().isIE())
      {
        out.w("'");

      }
      else
      {
        out.w("max-height: ").w(maxHeight).w("px; ");
        out.w("max-width: ").w(maxWidth).w("px; '");
      }
      scope("preview", out, op);
      out.w("src='");
      out.safe(oldImage).w("' ");
      out.w("/></div><br/>");

      out.w("<select style='width: 300px' ");
      // A five-row list box whose onchange handler shows or hides the dialog preview the same way
      // the Browse script does.
      scope("picture", out, op).w("' size='5' ");
      out.w("onchange='");
      out.w("if(this.value == &quot;").w(blank.toString()).w("&quot;)");
      out.w("document.getElementById(&quot;").w(op.scope("preview"));
      out.w("&quot;).style.visibility=&quot;hidden&quot; ; ");
      out.w("else ");
      out.w("document.getElementById(&quot;").w(op.scope("preview"));
      out.w("&quot;).style.visibility=&quot;visible&quot; ; ");
      out.w("document.getElementById(&quot;").w(op.scope("preview"));
      out.w("&quot;).setAttribute(");
      out.w("&quot;src&quot;,&quot;ord?&quot; + this.value);");
      out.w("'>");
      for (int i = 0; i < images.length; i++)
      {
        BImage image = images[i];
        out.w("<option value='").w(image.toString()).w("' ");
        if (oldImage.equals(image.toString()))
        {
          out.w("selected");
        }
        out.w(">");
        // Each entry is labelled by the last path segment of its ord, for example "logo.png".
        String split[] = TextUtil.split(image.toString(), '/');
        out.safe(split[split.length - 1]).w("</option>");
      }
      // The "no image" entry is always last and carries the blank icon's ord as its value.
      out.w("<option value='").w(blank.toString()).w("' ");
      if (oldImage.equals(blank.toString()))
        out.w("selected");
      out.w(">").w(lex.getText("noImage", op)).w("</option>");
      out.w("</select>");
    }
  }

  public HtmlWriter scope(String name, HtmlWriter out, HxOp op)
  {
    out.w(" name='").w(op.scope(name)).w("'");
    out.w(" id='").w(op.scope(name)).w("' ");
    return out;
  }


  private static final LexiconModule lex = LexiconModule.make(BHxImageFE.class);
  public static final BHxImageFE INSTANCE = new BHxImageFE();
  /**
   * Directory that the dialog lists; the imageLocation facet is only echoed into a form value by
   * write and does not change this.
   */
  public BOrd imageLocation = BOrd.make("file:^images");
  /**
   * Marks the "no image" choice in the dialog and in the returned script.
   */
  static BImage blank = BImage.make("module://icons/x16/blank.png");
  static BImage browseIcon = BImage.make("module://icons/x16/open.png");
  private static Browse browse;

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BHxImageFE.class);
}
