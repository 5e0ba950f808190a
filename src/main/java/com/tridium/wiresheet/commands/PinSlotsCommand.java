/*
 * Shows a pin pad for one component glyph and writes the user's pinned choices back as the SUMMARY
 * flag on the component's slots, all in one transaction.
 */
package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.StdComponentGlyph;
import com.tridium.wiresheet.pin.BPinPad;

import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class PinSlotsCommand extends Command 
{ 
  public PinSlotsCommand(BWireSheetPane ws, StdComponentGlyph glyph) 
  { 
    super(ws.getShell(), UiLexicon.bajaui().module, "commands.pinSlots");
    this.ws = ws;
    this.glyph = glyph;
  } 

  public CommandArtifact doInvoke() throws Exception
  { 
    BPinPad pad = new BPinPad(glyph);
    // A dialog result of 2 leaves every flag untouched.
    if (BDialog.open(ws, getLabel(), pad, 3) == 2)
      return null;
                 
    // save slot changes
    BComponent c = glyph.component;

    Slot[] slots = pad.model.slots;
    boolean[] pinned = pad.model.pinned;

    Context tx = Transaction.start(glyph.component, null);
    for(int i=0; i<slots.length; ++i)
    {
      Slot slot = slots[i];
      boolean actual = Flags.isSummary(c, slot);
      boolean desired = pinned[i];
      // Only slots whose summary state differs from the pad are written. For example, a pinned
      // slot without SUMMARY gets the bit ORed in, and its other flag bits stay as they were.
      if (actual != desired)
      {
        int flags = c.getFlags(slot);
        if (desired) flags |= Flags.SUMMARY; else flags &= ~Flags.SUMMARY;
        c.setFlags(slot, flags, tx);
      }
    }
    Transaction.end(c, tx);
    return null;
  } 

  private BWireSheetPane ws; 
  private StdComponentGlyph glyph;
  
}
