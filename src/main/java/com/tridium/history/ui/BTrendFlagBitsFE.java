package com.tridium.history.ui;

import javax.baja.history.BTrendFlags;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Field editor for BTrendFlags: one check box per flag bit,
 * or a plain text field when readonly.
 */
public class BTrendFlagBitsFE
  extends BWbFieldEditor
{
  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendFlagBitsFE.class);

  /**
   * Switching modes drops the check boxes and their links so the next load rebuilds them; only the
   * readonly mode installs a text field here.
   */
  protected void doSetReadonly(boolean b)
  {
    if (init)
    {
      remove("lkStart"); remove("lkOutOfOrder"); remove("lkHidden"); remove("lkModified");
    }
    init = false;
    if(b)
    {                                                
      setContent(new BTextField("", 15, false));
    }
  }

  protected void doLoadValue(BObject data, Context cx)
  {
    BTrendFlags flags = (BTrendFlags)data;
    if (isReadonly())
      ((BTextField)getContent()).setText(data.toString());
    else
    {
      // Check boxes are built lazily on the first editable load, after any readonly switch has
      // cleared init.
      if (!init)  
        initCheckBoxes();
      // Bit masks 1, 2, 4 and 8 map to start, outOfOrder, hidden and modified, matching the tags
      // used in initCheckBoxes.
      start.setSelected(flags.getBit(1));
      outOfOrder.setSelected(flags.getBit(2));
      hidden.setSelected(flags.getBit(4));
      modified.setSelected(flags.getBit(8));
    }
  }

  protected BObject doSaveValue(BObject data, Context cx)
  {
    // The four boxes set the low four bits; any other bit of the loaded value is kept as it was.
    int bits = ((BTrendFlags)data).getBits() & 0xf0;
    if (start.isSelected()) bits |= 1;
    if (outOfOrder.isSelected()) bits |= 2;
    if (hidden.isSelected()) bits |= 4;
    if (modified.isSelected()) bits |= 8;
    return BTrendFlags.make(bits);
  }

  /**
   * Only boxes whose bit is set in trendFlags change state; when this editor is readonly no check
   * boxes exist, so it returns first.
   */
  public void doSetReadonly(BTrendFlags trendFlags, boolean enable)
  { 
    if (isReadonly()) return;

    if(trendFlags.getBit(1))
      start.setEnabled(!enable);
    
    if(trendFlags.getBit(2))
      outOfOrder.setEnabled(!enable);
      
    if(trendFlags.getBit(4))
      hidden.setEnabled(!enable);
      
    if(trendFlags.getBit(8))
      modified.setEnabled(!enable);
           
  } 

  private void initCheckBoxes()
  {
    init = true;
    BGridPane pane = new BGridPane(4);
    pane.add("c0", start = new BCheckBox(BTrendFlags.DEFAULT.getTag(1)), null);
    pane.add("c1", outOfOrder = new BCheckBox(BTrendFlags.DEFAULT.getTag(2)), null);
    pane.add("c2", hidden = new BCheckBox(BTrendFlags.DEFAULT.getTag(4)), null);    
    pane.add("c3", modified = new BCheckBox(BTrendFlags.DEFAULT.getTag(8)), null);    
    setContent(pane);   
    
    // Each box fires setModified so the editor is marked dirty on any toggle.
    linkTo("lkStart", start, BCheckBox.actionPerformed, setModified);    
    linkTo("lkOutOfOrder", outOfOrder, BCheckBox.actionPerformed, setModified);    
    linkTo("lkHidden", hidden, BCheckBox.actionPerformed, setModified);    
    linkTo("lkModified", modified, BCheckBox.actionPerformed, setModified);    
  }
  
  private boolean init = false;
  private BCheckBox start;
  private BCheckBox outOfOrder;
  private BCheckBox hidden;   
  private BCheckBox modified;
}
