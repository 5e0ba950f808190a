/*
 * Saves the station reached from a stored base object: on invoke it resolves the station root ord
 * against that base, calls save, and returns no artifact, so the save cannot be undone.
 */
package javax.baja.workbench.commands;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * StationSaveCommand attempts to save the host station.
 */
public class StationSaveCommand extends Command
{                        
  /**
   * Standard constructor.
   */
  public StationSaveCommand(BWidget owner, BObject base)
  {                                      
    super(owner, UiLexicon.bajaui(), "commands.stationSave"); 
    this.base = base;
  }         
  
  /**
   * Save the target station.
   */
  public CommandArtifact doInvoke() 
    throws Exception 
  {         
    // The ord is resolved against base on every invoke, and the cast throws if the target is not a
    // BStation.
    BStation stn  = (BStation)BOrd.make("station:|slot:/").get(base);
    stn.save();
    return null;
  }         
  
  BObject base;
}
