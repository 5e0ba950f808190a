/*
 * Edits a limit-enable value as two check boxes, one for the low limit and one for the high limit.
 * The check boxes are built on the first load after construction or after any read-only change.
 * Loading copies the value's two flags into them, and saving writes the check box states back into
 * the value passed in.
 */
package com.tridium.alarm.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.ext.BLimitEnable;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BLimitEnableFE extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLimitEnableFE.class);

  protected void doSetReadonly(boolean b)
  {
    // Clearing init makes the next load rebuild the check boxes, which then pick up the new
    // enabled state.
    init = false;
  }
  
  protected void doLoadValue(BObject value, Context cx)
  {
    BLimitEnable le = (BLimitEnable)value;
    if ( !init )
    {
      initUi(le);
    }
    
    low.setSelected(le.getLowLimitEnable());
    high.setSelected(le.getHighLimitEnable());
    low.setEnabled(!isReadonly());
    high.setEnabled(!isReadonly());

    linkTo(low, BWbPlugin.actionPerformed, actionPerformed);
    linkTo(high, BWbPlugin.actionPerformed, actionPerformed);
    
  }
  
  protected BObject doSaveValue(BObject value, Context cx)
  {
    BLimitEnable le = (BLimitEnable)value;
    try
    {
      boolean l = low.getSelected();
      // Both flags are set on the passed value itself, which is then returned; on an exception it
      // is logged and the value is returned as far as it was updated.
      le.set(BLimitEnable.lowLimitEnable, BBoolean.make(l), cx);
      boolean h = high.getSelected();
      le.set(BLimitEnable.highLimitEnable, BBoolean.make(h), cx);
    }
    catch ( Exception e )
    {
      log.log(Level.SEVERE, "BLimitEnable SaveValue Failed: ", e);
    }
    
    return le;
  }

  /**
   * initialize the UI.
   */
  private void initUi(BLimitEnable le)
  {
    init = true;

    BGridPane pane = new BGridPane(2);
    pane.setColumnGap(6);

    pane.add("low", low = new BCheckBox(lex.getText("lowLimit.enable")));
    pane.add("high", high = new BCheckBox(lex.getText("highLimit.enable")));

    setContent(pane);
    
    // Each click on either check box marks the field modified.
    this.linkTo("lk0", low, BCheckBox.actionPerformed, setModified);
    this.linkTo("lk1", high, BCheckBox.actionPerformed, setModified);
  }

  private static Logger log = Logger.getLogger("control");
  private static Lexicon lex = Lexicon.make("alarm");
  private boolean init = false;
  
  private BCheckBox low;
  private BCheckBox high;
}
