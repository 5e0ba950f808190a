/*
 * Hx dialog that asks the user to confirm downloading an export file and then sends the browser to
 * it. The wrapper supplies both the file name in the message and the ord the browser navigates to.
 * refresh decides whether the page reloads after either button.
 */
package com.tridium.smartTableHx.export;

import javax.baja.gx.BImage;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BIcon;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * Dialog that asks if you want to download a file.
 * 
 * 
 */
public class DownloadDialog extends Dialog
{
  public DownloadDialog(String name, Command parent)
  {
    super(name, parent);
  }


  public DownloadDialog(String name, Command parent, BExportFileWrapper wrapper, boolean refreshTable)
  {
    this(name, parent);
    this.wrapper = wrapper;
    refresh = refreshTable;
  }

  /**
   * The wrapper is set only while open(op) runs and cleared afterwards, so writeContent and the
   * command code see it while the dialog is written.
   */
  public void open(BExportFileWrapper wrapper, HxOp op) throws Exception
  {
    this.wrapper = wrapper;
    open(op);
    this.wrapper = null;
  }
  
  @Override
  protected void writeContent(HxOp op) throws Exception 
  {

    HtmlWriter out = op.getHtmlWriter();

    out.w("<table><tr><td>");

    HxUtil.makeImageJS(image, null, null, null, op);

    out.w("<td> ");

    out.w("</td>");
    out.w("<td>");
    // The lexicon text areYouSureDownload gets the file name as its argument and is written
    // through out.safe rather than raw.
    String text = Lexicon.make(DownloadDialog.class).getText("areYouSureDownload",
                      new Object[] {wrapper.getFileName()} );
    out.safe(text);
    out.w("</tr></table>");
  }
  
  @Override
  public Command[] getCommands() 
  {
    return new Command[] {new Download(), new DownloadCancel() };
  }
  

  protected class Download extends Dialog.Submit
  {
    public Download() 
    { 
      super(DownloadDialog.this, "submit", LexiconText.make("hx", "ok"));
    }
  
    public String getInvokeCode(HxOp op)
    {
      // Points the top window at the file's URI. With refresh the current window then reloads
      // after 100 ms; otherwise the dialog just closes. The inner quotes are written as &quot;
      // entities.
      if (refresh)
      return "window.top.location=&quot;" + op.toUri(wrapper.getNavOrd()) + "&quot;;setTimeout(&quot;window.location.reload(true);&quot;, 100);";
      else
      return "window.top.location=&quot;" + op.toUri(wrapper.getNavOrd()) + "&quot;;hx.closeDialog(null,null,null);";
    }
    
  }

  
  protected class DownloadCancel extends Dialog.Cancel
  {
    public DownloadCancel()
    {
      super(DownloadDialog.this);
    }
    
    public String getInvokeCode(HxOp op)
    {
      // Cancel always closes the dialog, and with refresh it also reloads the window after 100 ms.
      if (refresh) 
        return "hx.closeDialog(null,null,null);setTimeout(&quot;window.location.reload(true);&quot;, 100);";
      else
        return "hx.closeDialog(null,null,null);";
    }
  }
 
  
  /**
   * Download icon drawn beside the confirmation message.
   */
  protected BImage image =  BImage.make(BIcon.std("download.png"));
  protected BExportFileWrapper wrapper;
  /**
   * Stays false unless the four-argument constructor sets it.
   */
  protected boolean refresh = false;


}
