/*
 * Each load rebuilds the drop-down's list from the key store and then shows the value's string in
 * the editable text part. Save returns whatever text is there, whether it was picked from the list
 * or typed.
 */
package com.tridium.workbench.fieldeditors;

import java.util.Enumeration;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;

/**
 * BWbCertificateAliasFE edits a certificate alias of the workbench's own key store: the key
 * entries' aliases are offered in a drop down, and any alias may be typed.
 */
public class BWbCertificateAliasFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbCertificateAliasFE.class);

  public BWbCertificateAliasFE()
  {
    setContent(field);
    linkTo("lk0", field, BTextDropDown.valueModified, setModified);
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // Clearing first keeps repeated loads from adding the same aliases again.
    field.getList().removeAllItems();
    ICoreKeyStore keyStore = CoreCryptoManager.get().getKeyStore();
    for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); )
    {
      String alias = e.nextElement();
      // Aliases that are not key entries are left out of the list.
      if (keyStore.isKeyEntry(alias)) field.addItem(alias);
    }
    // The text is set after the list is filled, so a value that is not a key entry alias still
    // shows.
    field.setText(((BString)value).getString());
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    return BString.make(field.getText());
  }

  protected void doSetReadonly(boolean readonly)
  {
    // Read-only needs both calls, one to block picking from the list and one to block typing.
    field.setDropDownEnabled(!readonly);
    field.getEditor().setEditable(!readonly);
  }

  private final BTextDropDown field = new BTextDropDown(true);
}
