package com.tridium.smartTableHx;

import com.tridium.hx.ErrorDialog;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.util.LexiconModule;

/**
 * Base for a save button: the client script guards against clicks while disabled, and a server
 * confirm dialog may run before the subclass's onHandle.
 */
public abstract class SaveCommand extends SmartCommand
{
  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////
  
  public SaveCommand(BHxView view)
  {
    // Uses the SmartCommand class's lexicon so save.* keys and the warning text come from this
    // module and not from the subclass's own module.
    super(view,LexiconModule.make(SmartCommand.class));
  }

//////////////////////////////////////////////////////////////////////////
// Defaults
//////////////////////////////////////////////////////////////////////////
  
  @Override
  public String getInvokeCode(HxOp op)
  {
    StringBuffer b = new StringBuffer();
    // The button is disabled by class name, not by the disabled attribute, so the generated
    // handler checks for "-disabled" and fires nothing while that suffix is present.
    b.append("if(this.className.indexOf(\"-disabled\") == -1)");
    b.append("{save.pending();");
    b.append("hx.fireEvent(\"").append(op.getPath());
    b.append("\",\"").append(getId()).append("\")");
    b.append(";}");
    return b.toString();
  }

  @Override
  public void addOnload(HxOp op) throws Exception
  {
    // The inner quote keeps these literals valid inside the onload code the op builds.
    String quote = HxUtil.getInnerQuote(op);
    op.addJavaScript(BOrd.make("module://smartTableHx/rc/save.js"));
    if (registerOnInputs())
    {
      // Hooks input changes under the registration element only when a subclass turns
      // registerOnInputs on; by default nothing is attached.
      op.addOnload("save.attachSave("+getRegistrationElement(op)+", "+quote+op.getPath()+quote+", "+quote+getId()+quote+");");
    }
    op.addOnload("save.warningMessage="+quote+lexModule.getText("save.warningMessage",op)+quote+";");
  }
  
  public String getHtmlElementName(HxOp op)
  {
    return "smartTableSave";
  }

  @Override
  public String getName(HxOp op)
  {
    return "save";
  }
  
  @Override
  public BCommandEnablePolicy getEnablePolicy()
  {
    return BCommandEnablePolicy.always;
  }

  //////////////////////////////////////////////////////////////////////////
  // Save Operations
  //////////////////////////////////////////////////////////////////////////

  public boolean registerOnInputs()
  {
    return false;
  }
  
  public String getRegistrationElement(HxOp op)
  {
    return "document.body";
  }
  
  public boolean startsEnabled(HxOp op)
  {
    return false;
  }
  
  /**
   * Writes a noSave attribute on the current element so input registration can leave it out.
   */
  public static void exemptInputFromSaveRegistration(HtmlWriter out)
  {
    out.attr(" noSave", "true");
  }
  
  /**
   * The call is wrapped in try/catch because the save script may not be loaded on the page, and
   * the write must not throw in the browser.
   */
  public static void setModified(HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    
    // Kind of awkward here, since this command might not be present.
    out.w("try{ save.modified();}catch(err){}");
  }
  
  /**
   * Final so the confirm step can't be skipped. A missing or "false" saveConfirmed value means the
   * user hasn't confirmed yet, so the dialog opens and the save is deferred. Once the dialog has
   * set the value to "true", the save goes ahead directly.
   */
  public final void handle(HxOp op) throws Exception
  {
    String formConfirm = op.getFormValue("saveConfirmed");
    if (formConfirm == null || (formConfirm.equals("false")))
    {
      try
      {
        String confirm = getConfirmMessage(op);
        if (!dlg.isSubmit(op) && confirm != null)
        {
          dlg.open(confirm,op);
          return;
        }
      }
      catch (Exception e)
      {
        // A failure while building the confirm message aborts the save and shows an error.
        // save.saved() is never written in that case.
        new ErrorDialog("Cannot Save",this,e).open(op);
        return;
      }
    }
    
    HtmlWriter out = op.getHtmlWriter();
    // Written before onHandle, so the client is told the save is done even if onHandle then
    // throws.
    out.w("save.saved();");
    onHandle(op);
  }

  public abstract void onHandle(HxOp op) throws Exception;
  
  /**
   * Null means no confirmation is needed.
   */
  public String getConfirmMessage(HxOp op) throws Exception
  {
    return null;
  }

  //////////////////////////////////////////////////////////////////////////
  // Confirm Dialog
  //////////////////////////////////////////////////////////////////////////
  
  public class SaveConfirmDialog extends ConfirmDialog
  {
    public SaveConfirmDialog(String title,Command handler)
    {
      super(title,handler);
    }
    
    @Override
    protected void writeContent(HxOp op) throws Exception
    {
      super.writeContent(op);
      // Sets saveConfirmed to "true" on load, so the next submit passes the check in handle.
      setFormValueOnLoad(op.scope("saveConfirmed"),"true",op);
    }

    public Command[] getCommands()
    {
      return new Command[] { new Dialog.Submit(this), new ConfirmCancel() };
    }
    
    protected class ConfirmCancel extends Dialog.Cancel
    {
      public ConfirmCancel() { super(SaveConfirmDialog.this); }

      @Override
      public String getInvokeCode(HxOp op)
      {
        try
        {
          String quote = HxUtil.getOuterQuote(op);
          // Cancel resets saveConfirmed to "false", so a later save asks again.
          return super.getInvokeCode(op)+
            getInvokeCodeForSetFormValue(op.scope("saveConfirmed"),"false",quote,true,op) ;
        }
        catch(Exception e)
        {
          // If building the reset code fails, plain cancel code is returned, and saveConfirmed may
          // stay "true".
          e.printStackTrace();
          return super.getInvokeCode(op);
        }
      }
    }
  }

  private SaveConfirmDialog dlg = new SaveConfirmDialog("Confirm Save",this);

}
