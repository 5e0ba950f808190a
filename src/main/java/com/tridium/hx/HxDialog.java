/*
 * Writes the frame of a centered client-side dialog. start opens a table and nested divs and
 * writes the escaped title, and stop writes OK and Cancel buttons and closes every element that
 * start opened. Calls must go start, then the dialog body, then stop, all on the same op's writer.
 */
package com.tridium.hx;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;

/**
 * HxDialog provides support for a client side dialog.
 */
public class HxDialog
{
  public HxDialog(String title) { this.title = title; }

  public void start(HxOp op)
    throws Exception 
  { 
    HtmlWriter out = op.getHtmlWriter();
    out.w("<table border='0' align='center' height='100%'>");                 
    out.w("<tr><td valign='middle'>"); // start 100% align        
    out.w("<div class='control-bg dialog-outerBorder'>");
    out.w("<div class='dialog-innerBorder'>");      
    out.w("<div class='dialog-header'>"); 
    out.safe(title);
    out.w("</div>");         
    out.w("<div style='padding:10px'>");    
  }

  public void stop(HxOp op) 
    throws Exception 
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div style='padding-top:10px; text-align:center;'>"); 
    // The OK button's name is scoped by the op. OK calls hx.closeDialog(true) and Cancel calls
    // hx.closeDialog(false).
    out.w(" <input type='button' class='button' name='" + op.scope("submit") + "' value='Ok' onclick='hx.closeDialog(true);'/>");
    out.w(" <input type='button' class='button' value='Cancel' onclick='hx.closeDialog(false);'/>");              
    out.w("</div>");        
    out.w("</div>");
    out.w("</div>");
    out.w("</div>"); // end 100% align 
    out.w("</td></tr>");
    out.w("</table>");
  }

  private String title = "";
}
