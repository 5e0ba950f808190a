/*
 * Field editor that offers a pick list of incoming email accounts, reusing the inherited
 * name-picker behaviour.
 */
package com.tridium.email.ui;

import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import javax.baja.email.BEmailService;
import javax.baja.email.BIncomingAccount;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIncomingAccountFE
 */
public class BIncomingAccountFE
  extends BComponentNamePickerFE
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BIncomingAccountFE.class);
  
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BComponent[] list() throws Exception
  {
    // Collects the BIncomingAccount components found under the email service, using the inherited
    // loader.
    return loadFromService(BEmailService.TYPE, BIncomingAccount.class);
  }
}
