/*
 * Workbench field editor for the OPC UA security mode. It shows a drop-down of seven modes ending
 * with none, and asks for confirmation before none is saved. Loading rebuilds the list in a fixed
 * order and selects the current value. Saving returns the selection, except that choosing none
 * with a dialog result other than 4 saves the first list entry instead.
 */
package com.tridium.opcUaClient.ui;

import com.tridium.opcUaCore.enums.BSecurityMode;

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

@NiagaraType(agent= @AgentOn(types={ "opcUaCore:SecurityMode" }))
public class BSecurityModeFE extends BWbFieldEditor{

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSecurityModeFE.class);

  /**
   * Constructor
   */
  public BSecurityModeFE()
  {
    // Linking the drop-down's events to the editor means that changes in the drop-down mark this
    // editor as modified and are passed on as its actions.
    setContent(securityModeDropDown);
    linkTo(securityModeDropDown, BListDropDown.valueModified, setModified);
    linkTo(securityModeDropDown, BListDropDown.actionPerformed, actionPerformed);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx) throws Exception {
    clientSecurityMode = (BSecurityMode)value;

    // The list is cleared on each load so entries are not duplicated; the first entry added,
    // signEcriptBasic256Sha256, is the value that doSaveValue falls back to.
    securityModeDropDown.getList().removeAllItems();

    securityModeDropDown.getList().addItem(BSecurityMode.signEcriptBasic256Sha256);
    securityModeDropDown.getList().addItem(BSecurityMode.signEcriptBasic256);
    securityModeDropDown.getList().addItem(BSecurityMode.signBasic256Sha256);
    securityModeDropDown.getList().addItem(BSecurityMode.signBasic256);
    securityModeDropDown.getList().addItem(BSecurityMode.signEcriptBasic128Rsa15);
    securityModeDropDown.getList().addItem(BSecurityMode.signBasic128Rsa15);
    securityModeDropDown.getList().addItem(BSecurityMode.none);

    securityModeDropDown.setSelectedItem(clientSecurityMode);
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx) throws Exception {
    clientSecurityMode = (BSecurityMode) securityModeDropDown.getSelectedItem();

    BSecurityMode securityMode = clientSecurityMode;
    // None is detected by comparing the display string case-insensitively. A declined confirmation
    // returns the first list entry rather than the loaded value: loading signBasic256, choosing
    // None and declining saves signEcriptBasic256Sha256.
    if (clientSecurityMode instanceof BSecurityMode && clientSecurityMode.toString().equalsIgnoreCase("None")) {
      int confirm = BDialog.confirm(this, dialog, message);
      if (4 == confirm){
        securityMode = clientSecurityMode;
      }
      else{
        securityMode = ((BSecurityMode) securityModeDropDown.getList().getItem(0));
      }
    }
    return (securityMode);
  }

  private BListDropDown securityModeDropDown = new BListDropDown();
  private BSecurityMode clientSecurityMode = null;
  public static final Lexicon lex = Lexicon.make(BSecurityModeFE.class);
  private String dialog = lex.getText("opcUaClient.securityDialog");
  private String message = lex.getText("opcUaClient.securityMessage");

}
