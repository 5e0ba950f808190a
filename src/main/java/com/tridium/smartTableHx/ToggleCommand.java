package com.tridium.smartTableHx;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;

/**
 * Base for two-state commands. The icon comes from the .icon.selected or .icon.unselected lexicon
 * entry, depending on isSelected.
 */
public abstract class ToggleCommand extends SmartCommand
{
  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////
  
  public ToggleCommand(BHxView view)
  {
    super(view);
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Abstracts
  //////////////////////////////////////////////////////////////////////////
  
  public abstract boolean isSelected(HxOp op);
  /**
   * Receives the current state and returns the new one. The returned state drives the icon and
   * update.
   */
  public abstract boolean handle(boolean selected,HxOp op) throws Exception;
  
  //////////////////////////////////////////////////////////////////////////
  // Overrides
  //////////////////////////////////////////////////////////////////////////

  @Override
  public void addOnload(HxOp op)
  {   
    op.addJavaScript(BOrd.make("module://smartTableHx/rc/smartTable.js"));
  }
  
  /**
   * Final so the icon always follows the state returned by handle. The image is updated before the
   * subclass update hook.
   */
  public final void handle(HxOp op) throws Exception
  {
    // The return value is unused.
    op.getHtmlWriter(); 
    boolean newSelected = handle(isSelected(op),op);
    updateImage(getIcon(newSelected,op),op);
    update(newSelected,op);
  }
  
  @Override
  public final void update(HxOp op) throws Exception
  {
    final boolean selected = isSelected(op);
    updateImage(getIcon(selected,op),op);
    update(selected,op);
  }

  //////////////////////////////////////////////////////////////////////////
  // Toggle Operations
  //////////////////////////////////////////////////////////////////////////
  /**
   * Allows you to delegate the default update(op) command to
   * this method call with the selected variable precalculated.
   * @param selected
   * @param op
   */
  public void update(boolean selected,HxOp op) throws Exception {  }
  
  /**
   * Updates the image with the selected value.
   * @param selected
   * @param op
   * @throws Exception
   */
  public void updateImage(boolean selected,HxOp op) throws Exception
  {
    updateImage(getIcon(selected,op),op);
  }
  
  /**
   * Gets the icon depending on a selected value. Best used for
   * overriding a getIcon(op) method so the default update(op)
   * works nicely.
   * @param selected
   * @param op
   */
  public BImage getIcon(boolean selected,HxOp op)
  {
    if (selected)
    {
      // Uses getText rather than get, so unlike the base getIcon, a missing entry does not give a
      // null icon.
      return BImage.make(lexModule.getText(getLexName(op)+".icon.selected",op));
    }
    return BImage.make(lexModule.getText(getLexName(op)+".icon.unselected",op));
  }
  
  @Override
  public BImage getIcon(HxOp op)
  {
    return getIcon(isSelected(op),op);
  }
}
