/*
 * Opens a flag configuration dialog for one or more slots of a property container. When it is
 * confirmed, the command applies the dialog's set and clear masks to the flags of every slot.
 */
package com.tridium.workbench.util;

import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class ConfigFlagsCommand
    extends Command
{
  public ConfigFlagsCommand(BWidget owner, BIPropertyContainer component, Slot[] slots)
  {
    super(owner, UiLexicon.bajaui().module, "commands.configFlags");
    this.component = component;
    this.slots = slots;
  }
  
  public ConfigFlagsCommand(BWidget owner, BIPropertyContainer component, Slot slot)
  {
    this(owner, component, new Slot[] { slot });
  }
  
  public CommandArtifact doInvoke()
    throws Exception
  {    
    BFlagConfig config = new BFlagConfig(component, slots);

    // 3 = ok/cancel buttons, 1 = ok pressed
    int status = BDialog.open(getOwner(), getLabel(), config, 3);
    if (status != 1) return null;
    
    config.save();
    int toSet   = config.toSet;
    int toClear = config.toClear;
    
    // set flags
    boolean useTx = component instanceof BComponent;
    // For a BComponent, all flag changes go through one transaction that ends after the loop.
    // Other containers are updated with a null context.
    Context tx = useTx ? Transaction.start((BComponent)component, null) : null;
    for (int i=0; i<slots.length; ++i)
    {
      Slot slot = slots[i];
      int flags = component.getFlags(slot);
      // Set is applied before clear, so a bit in both masks ends up cleared. Example: flags 0101
      // with toSet 0010 and toClear 0100 gives 0111, then 0011.
      flags = flags |   toSet;
      flags = flags & ~toClear;
      component.setFlags(slot, flags, tx);
    }
    if (useTx) Transaction.end((BComponent)component, tx); 

    return null;
  }
  
  BIPropertyContainer component;
  Slot[] slots;
}
