/*
 * Field editor for the OPC UA user authentication methods bit set, shown as two check boxes: bit 1
 * for anonymous and bit 2 for username/password. Loading sets each box from its bit. Saving
 * rebuilds the bits, asks for confirmation when anonymous is chosen, and falls back to the default
 * set when nothing is chosen. Each box's action is linked to setModified, so any click marks the
 * editor as changed.
 */
package com.tridium.opcUaServer.ui;

import com.tridium.opcUaCore.BOpcUserAuthenticationMethods;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

@NiagaraType (
                agent = @AgentOn(types="opcUaCore:OpcUserAuthenticationMethods")                
             )
/**
 * UI field editor that makes the user select the OPC UA user authentication methods
 */
public class BOpcUserAuthenticationMethodsFE extends BWbFieldEditor
{

  //region 1. Types, constants, variables, and properties
  public Type getType() { return TYPE;  }
  public static final Type TYPE = Sys.loadType(BOpcUserAuthenticationMethodsFE.class);


  public BOpcUserAuthenticationMethodsFE()
  {
    anonymous = new BCheckBox(anonymousText);
    usernamePsw = new BCheckBox(usernamePswText);
    BGridPane pane = new BGridPane(4);
    pane.add("c0",anonymous,null);
    pane.add("c1",usernamePsw, null);
    setContent(pane);
    linkTo("lk?",anonymous,BCheckBox.actionPerformed,setModified);
    linkTo("lk?",usernamePsw,BCheckBox.actionPerformed,setModified);
  }

  @Override
  protected void  doSetReadonly(boolean readonly) { anonymous.setEnabled(!readonly);usernamePsw.setEnabled(!readonly); }

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    BOpcUserAuthenticationMethods b = (BOpcUserAuthenticationMethods)value;
    // Example: bits 3 check both boxes, bits 2 only the username/password box.
    anonymous.setSelected((b.getBits()&1)!=0);
    usernamePsw.setSelected((b.getBits()&2)!=0);
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
  {
    int bits =0;
    if (anonymous.isSelected())
    {
      // Anonymous is kept only on the YES answer (4); any other answer records username/password
      // instead. For example, with only anonymous checked, declining saves bits 2.
      int confirm = BDialog.confirm(this, dialog, message);
      if (confirm == 4) // YES
      {
        bits |= 1;
      } else
      {
        bits |= 2;
      }
    }
    if (usernamePsw.isSelected())
    {
      bits |= 2;
    }

    // Zero bits occur only when neither box is checked; the user is shown an error and the default
    // bits are saved instead.
    if(bits==0)
    {
      BDialog.error(this,noAuthSelected);
      bits=BOpcUserAuthenticationMethods.DEFAULT.getBits();
    }

    return BOpcUserAuthenticationMethods.make(bits);
  }

  // Box labels come from the tags of the two authentication flags.
  static final String anonymousText=BOpcUserAuthenticationMethods.annonymous.getTag(1);
  static final String usernamePswText=BOpcUserAuthenticationMethods.usernamePsw.getTag(2);

  private BCheckBox anonymous;
  private BCheckBox usernamePsw;
  public static final Lexicon lex = Lexicon.make(BOpcUserAuthenticationMethodsFE.class);
  private String dialog  = lex.getText("opcUaServer.authenticationDialog");
  private String message = lex.getText("opcUaServer.authenticationMessage");
  private String noAuthSelected = lex.getText("noAuthentication");
}
