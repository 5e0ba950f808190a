/*
 * Edits a string property that names a remote station, using a drop-down filled with the station
 * names found under the NiagaraNetwork service of the workbench's active ord. The first load
 * builds the drop-down and shows either the stored name or a lexicon placeholder. It then walks
 * the network's components, folders included, to list the stations. Saving turns the placeholder
 * back into an empty string.
 */
package com.tridium.alarm.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.NiagaraStation;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.list.BList;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFolder;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BRemoteStationFE extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoteStationFE.class);

  /**
   * Read-only mode swaps the drop-down for a text field holding the current value, or empty text
   * when it is null.
   */
  protected void doSetReadonly(boolean readonly)
  {
    if(readonly) setContent(new BTextField(getCurrentValue() == null ? "" : getCurrentValue().toString(), 45, false));
  }

  protected void doLoadValue(BObject value, Context cx) 
  {
    // After the first load, later loads are ignored, so the drop-down and its list are built only
    // once.
    if(loaded) return;
    
    init();
    
    BString b = (BString)value;

    if(b == null || b.isNull() || b.toString().equals(""))
      ((BTextDropDown)getContent()).setText(lex.getText("stationRecipient.selectStation"));
    else
      ((BTextDropDown)getContent()).setText(b.toString());
    
    try
    {
      BWbShell shell = getWbShell();
      OrdTarget target = shell.getActiveOrdTarget();
      BFoxSession session = (BFoxSession)BOrd.toSession(target.get());  

      // Any failure while finding the network is printed and leaves the list empty, but the editor
      // is still marked loaded.
      BOrd ord = BOrd.make(shell.getActiveOrd(), "service:niagaraDriver:NiagaraNetwork");
      BComponent niagaraNetwork = (BComponent)ord.get();
      BList list = remoteStation.getList();
      loadStations(niagaraNetwork, list);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }    
    loaded = true;
  }
  
  /**
   * Depth-first walk: stations add their names, folders are searched in turn, and other children
   * are skipped.
   */
  private void loadStations(BComponent comp, BList list)
  {
    comp.lease();
    BComponent[] c = comp.getChildComponents();
    
    for (int i=0; i<c.length;i++)
    {
      BComponent nc = c[i];
    
      if (nc instanceof NiagaraStation)
        list.addItem(nc.getName());
      else if (nc instanceof BFolder)
        loadStations(nc, list);
    }
  } 

  protected BObject doSaveValue(BObject value, Context cx) 
  {
    // The placeholder saves as an empty string, the same value that load shows as the placeholder.
    if(remoteStation.getText().equals(lex.getText("stationRecipient.selectStation")))
      return BString.make("");
    
    return BString.make(remoteStation.getText());
  }
 
  private void init()
  {
    remoteStation = new BTextDropDown();
        
    setContent(remoteStation);
    
    // Links valueModified to setModified, so edits in the drop-down mark this editor as modified.
    linkTo("l0", remoteStation, BTextDropDown.valueModified, setModified);
  }
  
  private static UiLexicon lex = UiLexicon.makeUiLexicon(BAlarmDbView.class);
  
  private BTextDropDown remoteStation;
  private boolean loaded = false;
}
