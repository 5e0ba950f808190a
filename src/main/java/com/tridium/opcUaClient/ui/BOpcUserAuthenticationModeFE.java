/*
 * Workbench field editor for the user authentication mode. It shows a drop-down with user name and
 * password or anonymous, and asks for confirmation before anonymous is saved. doLoadValue rebuilds
 * the list and selects the current value. doSaveValue returns the selection, except that it saves
 * the first list entry instead when anonymous is chosen and the dialog result is not 4.
 */
package com.tridium.opcUaClient.ui;

import com.tridium.opcUaClient.BOpcUserAuthenticationMode;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BListDropDown;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Field editor for BOpcUserAuthenticationMode; asks for confirmation
 * before anonymous authentication is saved.
 */
@NiagaraType(agent=@AgentOn(types={ "opcUaClient:OpcUserAuthenticationMode" }))
public class BOpcUserAuthenticationModeFE
  extends BWbFieldEditor
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BOpcUserAuthenticationModeFE()
  {
    // Linking the drop-down's events to the editor means that changes in the drop-down mark this
    // editor as modified and are passed on as its actions.
    setContent(combo);
    linkTo(combo, BListDropDown.valueModified, setModified);
    linkTo(combo, BListDropDown.actionPerformed, actionPerformed);

  }
  
  @Override
  protected void doLoadValue(BObject value, Context cx) throws Exception {
    auth = (BOpcUserAuthenticationMode)value;

    // The list is cleared first so repeated loads do not pile up duplicate entries; user name and
    // password is added first, which makes it the fallback used by doSaveValue.
    combo.getList().removeAllItems();

    combo.getList().addItem(BOpcUserAuthenticationMode.userNameAndPassword);
    combo.getList().addItem(BOpcUserAuthenticationMode.anonymous);

    combo.setSelectedItem(auth);
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx) throws Exception {
    auth = (BOpcUserAuthenticationMode) combo.getSelectedItem();

    BOpcUserAuthenticationMode authMode = auth;
    // Anonymous is detected by comparing the display string with Anonymous, ignoring case.
    if (auth instanceof BOpcUserAuthenticationMode && auth.toString().equalsIgnoreCase("Anonymous")) {
      int confirm = BDialog.confirm(this, dialog, message);
      if (4 == confirm){
        authMode = auth;
      }
      else{
        // Declining saves the first list entry, not the previously loaded value: loading
        // anonymous, keeping it and declining saves user name and password.
        authMode = ((BOpcUserAuthenticationMode) combo.getList().getItem(0));
      }
    }
    return (authMode);
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUserAuthenticationModeFE.class);

  private BListDropDown combo = new BListDropDown();
  private BOpcUserAuthenticationMode auth = null;
  public static final Lexicon lex = Lexicon.make(BOpcUserAuthenticationModeFE.class);
  private String dialog = lex.getText("opcUaClient.authenticationDialog ");
  private String message = lex.getText("opcUaClient.authenticationMessage");
}
