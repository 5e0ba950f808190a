/*
 * Renders and saves a color that may be stored either as a BColor or as a BString holding a
 * color's text form. getColor normalizes the edited value, and preview and write draw a bordered
 * swatch. write also records the color under the form name colorToSave, which save reads back and
 * converts to the edited value's type. Clicking a writable swatch invokes the Browse command: its
 * first request opens BrowseDialog, whose palette, gradient area and named-color list all update a
 * previewToSave value. Its submit request emits JavaScript that copies that value into colorToSave
 * and recolors the swatch. The command is kept in a static field assigned in the constructor.
 */
package com.tridium.smartTableHx.export;

import com.tridium.gx.util.ColorUtil;
import com.tridium.smartTableHx.BHxSmartTableView;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

/**
 * HxColorFE is the HX FieldEdtor for a Color
 * or a String representation of a color.
 *
 */
public class BHxColorFE
  extends BHxFieldEditor
{
  private static final LexiconModule lex = LexiconModule.make(BHxColorFE.class);
  
  /**
   * Shared editor instance; building it also creates and registers the Browse command.
   */
  public static final BHxColorFE INSTANCE = new BHxColorFE();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxColorFE.class);

  protected BHxColorFE()
  {
    // Registers Browse as an event of this editor so its invoke code reaches handle; the same
    // command is stored in the static browse field that write uses to build the onclick code.
    registerEvent(browse = new Browse(this));
  }

////////////////////////////////////////////////////////////////
//  Methods
////////////////////////////////////////////////////////////////

  public BColor getColor(HxOp op)
  {
    
    // Handles both stored forms: a BString is parsed with BColor.make and anything else is cast to
    // BColor, so a value of another type throws ClassCastException. A null value passes through
    // the cast as null, which preview and write treat as no color.
    BValue value = (BValue) op.get();
    
    if (value instanceof BString)
    {
     
      return BColor.make(((BString) value).getString());
    }
      
    return (BColor) value;
  }
  
////////////////////////////////////////////////////////////////
//  Writing
////////////////////////////////////////////////////////////////

  /** 
   * Preview is the inert format
   * of writing a color.  It is a static
   * block.  No input form or scripting
   * is done.
   */
  public String preview(HxOp op)
    throws Exception
  {
    BColor value = getColor(op);

    StringBuffer out = new StringBuffer();
    out.append("<span ");
    
    // With no color the span gets no style attribute and shows only an unbordered run of spaces.
    if (value != null)
    {
      out.append("style=' border: 1px solid black; ");
      out.append("cursor: default;");
      out.append("background-color: ").append(value.toHtmlString()).append("' ");
    }
    out.append(">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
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
    BColor value = getColor(op);
    HtmlWriter out = op.getHtmlWriter();
    // Loads the client scripts the swatch depends on; the invoke code and handle's reply call into
    // the color and save objects.
    op.addJavaScript(BOrd.make("module://smartTableHx/rc/color.js"));
    op.addJavaScript(BOrd.make("module://smartTableHx/rc/smartTable.js"));
    op.addJavaScript(BOrd.make("module://smartTableHx/rc/save.js"));
     
    // Stores the current color text, or an empty string when there is none, under colorToSave;
    // save reads it back and handle's reply overwrites it after a pick.
    BHxSmartTableView.writeFormValue("colorToSave",value == null ? "" : value.toString(),op);
    out.w("<span");
    scope("colorToShow", out, op);
    if (value != null)
    {
               
      out.w("style=' border: 1px solid black; ");
      // Pointer cursor only when editable, matching the click handler attached below.
      if (op.canWrite())
        out.w("cursor: pointer; ");
      else
        out.w("cursor: default; ");
            out.w("background-color: ").w(value.toHtmlString()).w("' ");      
    }
    // Read-only editors get no click handler, so the dialog can only be opened when op.canWrite()
    // is true.
    if (op.canWrite())
        out.w("onclick='").w(browse.getInvokeCode(op)).w("'");
        out.w(">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        out.w("</span>");
    

    
  }
  
  /** 
   * Read this editor and return the resulting
   * value: a BColor if the edited value is a color,
   * otherwise a BString.
   */
  public BObject save(HxOp op)
    throws Exception
  {
    // colorToSave holds whatever write stored or the last pick set; the result keeps the edited
    // value's type, so a BColor property stays a BColor and a string property gets the text.
    String image = op.getFormValue("colorToSave");    
    if (op.get() instanceof BColor)
      return BColor.make(image);
    else
      return BString.make(image);
  }
  
  /**
   * Command behind the swatch's onclick; it answers two requests, one that opens the dialog and
   * one when the dialog is submitted.
   */
  public class Browse
    extends Command
  {

	  private BrowseDialog dialog;
      public Browse(BHxView view)
      {
        super(view);
        // The dialog is created once per command and reused for every request.
        dialog = new BrowseDialog(lex, "colorPicker",this);
        
      }



      public String getInvokeCode(HxOp op)
      {
        // Extends the base invoke code: sets color.path to this editor's scope prefix so client
        // code can find its scoped elements, then schedules color.createInitGradient() to run 250
        // ms later instead of calling it inline.
        StringBuffer b = new StringBuffer(super.getInvokeCode(op));
        b.append("color.path=\"").append(op.scope("")).append("\";");
        b.append("setTimeout(\"");
        b.append("color.createInitGradient()");
        b.append("\",250);");
        return b.toString(); 
      }
      
      
      public void handle(HxOp op)
        throws Exception
      {
        // A request that is not the dialog's submit opens the dialog and stops; only the submit
        // reaches the update code below.
        if (!dialog.isSubmit(op))
        {
            dialog.open(op);
            return;
          
        }
        
        HtmlWriter out = op.getHtmlWriter();              
        // writeContent seeded previewToSave from colorToSave, and palette and list clicks update
        // it; jsString escapes it because it is placed inside single-quoted JavaScript strings
        // below.
        String previewToSave = jsString(op.getFormValue("previewToSave"));
      
        // Marks the page modified, then copies the pick into the scoped colorToSave value so the
        // next save returns it.
        out.w("save.modified();");  
        out.w("hx.setFormValue('").w(op.scope("colorToSave")).w("',");
        out.w("'").w(previewToSave).w("');"); 
           
        // Recolors the swatch that write emitted under the id colorToShow.
        out.w("document.getElementById('").w(op.scope("colorToShow")).w("').");
        out.w("style.backgroundColor=");
        out.w("'").w(previewToSave).w("';");
        
        // Dropping the last dot-separated segment gives the parent editor's path; a path with no
        // dot skips this block. Example: a.font.backgroundColor gives parentPath a.font and,
        // because it contains backgroundColor, sets the background of a.font.preview;
        // a.font.foregroundColor sets that element's text color instead.
        int index = op.getPath().lastIndexOf(".");
        
        if (index > -1)
        {
          String parentPath = op.getPath().substring(0, index);
          boolean background = op.getPath().indexOf("backgroundColor") > -1;
          
          // also update the parent editor's preview, if there is one
          out.w("try{");
          out.w("hx.$('");
            if (background)
              out.w(parentPath).w(".preview').style.backgroundColor=");
            else
              out.w(parentPath).w(".preview').style.color=");
    
          out.w("'").w(previewToSave).w("';");
          // Errors from the parent update, such as no element with that id, are swallowed so the
          // swatch update above still stands.
          out.w("}catch(err){}");

        }
        
        
                
      }
      

    }
    
  
  /**
   * Dialog body for picking a color; every control writes its choice into the preview div and the
   * previewToSave value, which Browse.handle reads on submit.
   */
  class BrowseDialog
    extends Dialog
  {

	    public BrowseDialog(LexiconModule lex, String key, Command handler)
	    {
	      super(lex, key, handler);
	      
	    }

        
      
      protected void writeContent(HxOp op)
        throws Exception
      {
        
        
        HtmlWriter out = op.getHtmlWriter();
        // The starting color is the text currently in colorToSave, as written by write or by an
        // earlier pick.
        BColor startingColor = BColor.make(op.getFormValue("colorToSave"));
        BColor[] colors = defaultColorList;
                
        // Seeds previewToSave with the current color so a submit without any pick keeps it;
        // mouseDown starts as false.
        BHxSmartTableView.writeFormValue("previewToSave",op.getFormValue("colorToSave"),op);
        BHxSmartTableView.writeFormValue("mouseDown","false",op);        
        out.w("<table style='width: 400px;'>");
                                           
        out.w("<tr><td rowspan='3' valign='top' align='left'>");
        
        
        // 8x8 palette of default colors
        for (int j = 0; j < 8; j++)
        {
          // Index k+8*j walks defaultColorList row by row; for j=2, k=3 it takes entry 19. Each
          // swatch draws only top and left borders, plus right in the last column and bottom in
          // the last row, so neighbouring swatches share a single line.
          for (int k = 0; k < 8; k++)
          {
                                                                                
                out.w("<span style='padding: 0px; margin: 0px border: 0px ;");
                out.w("cursor: pointer; ");
                out.w("background-color: ").w(colors[k+(8*j)].toHtmlString()).w("; ");
                out.w("padding: 0px; margin: 0px;");
                out.w("border-top: 1px solid black; ");
                out.w("border-left: 1px solid black; ");
                if (k==7) out.w("border-right: 1px solid black; ");
                if (j==7)  out.w("border-bottom: 1px solid black; ");
                // These rules and the unselectable attribute keep clicks from selecting the spaces
                // inside the swatches.
                out.w("-moz-user-select: none;");
                out.w("-khtml-user-select: none; ");
                out.w("user-select: none; ");
                out.w("-ms-user-select: none;");
                
                out.w("'");
                out.w(" unselectable='on' ");
                out.w(" onclick='");
                
                
                                                                                                                                    
                // A swatch click paints the preview div and sets the previewToSave input's value;
                // quotes are written as &quot; because the handler sits inside a single-quoted
                // attribute.
                out.w("document.getElementById(&quot;").w(op.scope("preview"));
                out.w("&quot;).style.backgroundColor=&quot;").w(colors[k+(8*j)].toHtmlString()).w("&quot;;");
                out.w("document.getElementById(&quot;").w(op.scope("previewToSave"));
                out.w("&quot;).value=&quot;").w(colors[k+(8*j)].toHtmlString()).w("&quot;;");
                                                                  
                out.w("'>&nbsp;&nbsp;&nbsp;");
                out.w("</span>");
          }
          out.w("<br/>");
        }        
        out.w("</td>");
        
        out.w("<td style='white-space: nowrap;' rowspan='3' >");
        
        
        // The gradient area is width*s by height*s, here 24*4 = 96 px square; it is written empty.
        int width = 24;
        int height = 24;
        int s = 4;
        
        out.w("<div align='left'");
        scope("gradientDiv",out,op);
        out.w("style='width: ").w(width*s).w("px; height: ").w(height*s).w("px;'");
       
        out.w(">");
        
              
   

        out.w("</div>");
        
        
        out.w("</td>");
        
        out.w("<td align='right' valign='top'>");
        
        out.w("<div style='width: 40px; height: 40px;");
        out.w("background-color: ").w(startingColor.toHtmlString()).w("; ");
        out.w("; border: 1px solid black; cursor: pointer' ");
        scope("preview",out,op);
        
        // Clicking the preview passes its current background and the scope prefix to
        // color.createGradient.
        out.w("onclick='color.createGradient(this.style.backgroundColor,&quot;").w(op.scope("")).w("&quot;);' ");
        out.w("></div>");
        out.w("</td>");
        out.w("</tr>");
        
        
  
        out.w("<tr><td style='white-space: nowrap;'>&nbsp;");
                                      
        
        
        out.w("</td></tr>");
        out.w("<tr><td align='right'>");
        
        
        out.w("<table style='width: 100px;'>");
        out.w("<tr><td style='white-space: nowrap;' align='right' valign='bottom'>");
        out.w("<select style='width: 100px;' onclick='");
        
        out.w("document.getElementById(&quot;").w(op.scope("preview"));
        out.w("&quot;).style.backgroundColor=this.value;");
                                          
        out.w("document.getElementById(&quot;").w(op.scope("previewToSave"));
        out.w("&quot;).value=this.value;");
                                          
        out.w("'");
        out.w("name='").w(op.scope("color")).w("'>");
        // Named color constants are sorted with HueCompare so the list runs by hue; the entry
        // equal to startingColor is preselected.
        BColor[] sortedColors = BColor.getConstants();  
        Arrays.sort(sortedColors, new HueCompare());
      
       
        for (int i = 0; i < sortedColors.length; i++)
        {

          BColor color = sortedColors[i];
                                          
          out.w("<option value='").w(color.toHtmlString()).w("' ");
          out.w("style=' background-color:").w(color.toHtmlString()).w("; color:").w(color.toHtmlString()).w("' ");
          if (startingColor.equals(color))                                
            out.w("selected");
                                          
          out.w(">");
          // The option label goes through out.safe, while the value and style use toHtmlString.
          out.safe(color.encodeToString());
          out.w("</option>");
        }
                                    
        out.w("</select>");
        out.w("</td></tr></table>");
        
        
        out.w("</td></tr>");
        
        

        out.w("</table>");
        
        

        
      }
      
      
      
  }
    
  
  /**
   * Write the scoped name and id attributes for the given name.
   */
  public HtmlWriter scope(String name, HtmlWriter out, HxOp op)
  { 
    
    // The same scoped string serves as name and id, so client code finds the element by id and the
    // server reads it back by that form name.
    out.w(" name='").w(op.scope(name)).w("'");
    out.w(" id='").w(op.scope(name)).w("' ");
    return out;     
  }

  /**
   * Encode text for use inside a quoted JavaScript string literal.
   */
  private static String jsString(String s)
  {
    if (s == null) return "";
    StringBuffer b = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c < 0x20 || c > 0x7e || c == '\\' || c == '\'' || c == '"' ||
          c == '<' || c == '>' || c == '&' || c == '/')
      {
        String hex = Integer.toHexString(c);
        b.append("\\u");
        for (int p = hex.length(); p < 4; p++) b.append('0');
        b.append(hex);
      }
      else
      {
        b.append(c);
      }
    }
    return b.toString();
  }

  static BImage blank = BImage.make("module://icons/x16/blank.png");
  static BImage browseIcon = BImage.make("module://icons/x16/open.png");
  
  
  /**
   * Orders colors by hue, then saturation, then brightness (descending).
   */
  class HueCompare implements Comparator<BColor> {
  
    public HueCompare()
    {
    }

    /**
     * Hues within 0.05 of each other tie and fall through to saturation, with the same tolerance;
     * only then is brightness compared, higher first. Example: hues 0.30 and 0.33 tie, saturations
     * 0.9 and 0.5 differ by 0.4, so the first color sorts after the second.
     */
    public int compare(BColor e1,BColor e2)
    {
      double[] hsb = ColorUtil.toHsb(e1);
      double[] hsb2 = ColorUtil.toHsb(e2);
      
      if (hsb[0]-hsb2[0] > .05) return 1;
      if (hsb[0]-hsb2[0] < -.05) return -1;
  
      if (hsb[1]-hsb2[1] > .05) return 1;
      if (hsb[1]-hsb2[1] < -.05) return -1;
      
      if ((hsb[2]-hsb2[2] < 0)) return 1;
      if ((hsb[2]-hsb2[2] > 0)) return -1;
      return 0;
  
    }      
  }
  

  /**
   * Assigned by the constructor each time an editor is built; write reads it to produce the
   * onclick invoke code.
   */
  private static Browse browse;
  
  /**
   * 64 colors, one per cell of the 8x8 palette in writeContent, passed as int values to
   * BColor.make.
   */
  private BColor[] defaultColorList = {
      BColor.make(-65536),BColor.make(-12582912),BColor.make(-8388608),BColor.make(-4194304),
      BColor.make(-49088),BColor.make(-32640),BColor.make(-16192),BColor.make(-16777216),
      BColor.make(-32768),BColor.make(-12574720),BColor.make(-8372224),BColor.make(-4235264),
      BColor.make(-24512),BColor.make(-16256),BColor.make(-8257),BColor.make(-14671840),
      BColor.make(-256),BColor.make(-12566528),BColor.make(-8355840),BColor.make(-4145152),
      BColor.make(-192),BColor.make(-128),BColor.make(-64),BColor.make(-12566464),
      BColor.make(-16711936),BColor.make(-16760832),BColor.make(-16744448),BColor.make(-16728064),
      BColor.make(-12517568),BColor.make(-8323200),BColor.make(-4128832),BColor.make(-10461088),
      BColor.make(-16711681),BColor.make(-16760768),BColor.make(-16744320),BColor.make(-16727872),
      BColor.make(-12517377),BColor.make(-8323073),BColor.make(-4128769),BColor.make(-8355712),
      BColor.make(-16776961),BColor.make(-16777152),BColor.make(-16777088),BColor.make(-16777024),
      BColor.make(-12566273),BColor.make(-8355585),BColor.make(-4144897),BColor.make(-4144960),
      BColor.make(-8388353),BColor.make(-14811072),BColor.make(-12844928),BColor.make(-10878784),
      BColor.make(-6667777),BColor.make(-4488961),BColor.make(-2244609),BColor.make(-2039584),
      BColor.make(-65281),BColor.make(-12582848),BColor.make(-8388480),BColor.make(-4194112),
      BColor.make(-48897),BColor.make(-32513),BColor.make(-16129),BColor.make(-1)
  };

}
