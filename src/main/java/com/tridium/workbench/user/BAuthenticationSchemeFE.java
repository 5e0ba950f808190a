/*
 * Edits a string value by offering the names of the authentication schemes that the authentication
 * service supports, in a drop-down list. Loading rebuilds the list from the service found for this
 * widget and keeps the scheme list it gets in a field. Saving checks the selected name against
 * that kept list. Loading must therefore come before saving.
 */
package com.tridium.workbench.user;

import com.tridium.authn.BAuthenticationService;
import com.tridium.workbench.util.WbUtil;

import java.util.ArrayList;
import java.util.List;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.list.BList;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BAuthenticationSchemeFE displays a list of simple names of
 * authentication schemes as strings.
 */
@NiagaraSlots
public class BAuthenticationSchemeFE extends BWbFieldEditor
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +
/*@ $com.tridium.workbench.user.BAuthenticationSchemeFE(3149287414)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationSchemeFE.class);
  
//+ ------------ END BAJA AUTO GENERATED CODE -------------- +
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public BAuthenticationSchemeFE() 
  {
    setContent(schemeList);
    // Choosing a drop-down entry marks the editor as modified.
    linkTo("linkA", schemeList, BListDropDown.listActionPerformed, setModified);
  }
  
  protected void doSetReadonly(boolean readonly)
  {
    schemeList.setEnabled(!readonly);
  }
  
  protected void doLoadValue(BObject v, Context cx)
  {
    BList list = schemeList.getList();
    list.removeAllItems();

    BAuthenticationService authnService = (BAuthenticationService)WbUtil.findService(this, BAuthenticationService.TYPE);
    // With no service found, the scheme list is empty, so the drop-down stays empty.
    if (authnService != null)
    {
      authnService.lease(3);
      schemes = authnService.getSupportedSchemes();
    }
    else
      schemes = new ArrayList<BAuthenticationScheme>();
    for (BAuthenticationScheme scheme : schemes)
      list.addItem(scheme.getName());
    
    BString curSchemeName = (BString)v;
    schemeList.getList().setSelectedItem(curSchemeName.getString());
    
    // If the loaded name is not among the listed schemes, the first entry is selected instead.
    if (list.getSelectedItem() == null)
      list.setSelectedIndex(0);
  }

  protected BObject doSaveValue(BObject v, Context cx)
  {
    BList list = schemeList.getList();
    // The list items are the plain name strings added during loading, so the cast holds.
    String selectedScheme = (String)list.getSelectedItem();
    for (BAuthenticationScheme scheme : schemes)
    {
      if (scheme.getName().equals(selectedScheme))
        return BString.make(selectedScheme);
    }
    // If no kept scheme matches the selection, such as when nothing is selected, the incoming
    // value is returned unchanged.
    return v;
  }
  
  BListDropDown schemeList = new BListDropDown();
  
  /**
   * Set only by doLoadValue, and read by doSaveValue to validate the selection.
   */
  List<BAuthenticationScheme> schemes;
}
