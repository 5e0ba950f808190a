package com.tridium.platcrypto.ui;

import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.text.PasswordRenderer;
import javax.baja.ui.text.PasswordTextController;

/**
 * BPasswordField is a custom text-field that masks the password
 * it contains and does not allow it to be copied.
 */
public class BPasswordField
  extends BTextField
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordField.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public BPasswordField(String s, int nColumns, boolean editable)
  {
    super(s, nColumns, editable);
    // Every constructor ends with this call, so the masking renderer, controller and copy block
    // apply however the field is built.
    initPasswordField();
  }

  public BPasswordField(String s, int nColumns)
  {
    super(s, nColumns);
    initPasswordField();
  }
  
  public BPasswordField(String s)
  {
    super(s);
    initPasswordField();
  }

  public BPasswordField()
  {
    super();
    initPasswordField();
  }
  
  public BPassword getPassword()
  {
    // Wraps the current plain text each time it is called, so an empty field yields a password
    // made from an empty string.
    return BPassword.make(getText());
  }

  ////////////////////////////////////////////////////////////////
  // Private
  //////////////////////////////////////////////////////////////// 
  private void initPasswordField()
  {
    // we need to use the password renderer so that the password string
    // won't be displayed
    setRenderer(new PasswordRenderer());
    // The password controller is set together with the renderer so that editing and display both
    // treat the text as hidden.
    setController(new PasswordTextController());

    
    // Copying is switched off so the clear text cannot leave the field through the clipboard, even
    // though the display is masked.
    setAllowCopying(false);
  }
}
