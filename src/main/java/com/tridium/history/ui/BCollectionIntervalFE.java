package com.tridium.history.ui;

import javax.baja.history.BCollectionInterval;
import javax.baja.sys.Action;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BCollectionIntervalFE provides a field editor for collection interval.
 */
public class BCollectionIntervalFE
  extends BWbFieldEditor
{

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////
  
  public static final Action updateState = newAction(4, null);
  /**
   * Runs doUpdateState as an action so the regUpdate link can fire it when the choice changes.
   */
  public void updateState() { invoke(updateState, null, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCollectionIntervalFE.class);
  
  private static final int REGULAR = 0;
  private static final int IRREGULAR = 1;
  
  private BListDropDown regChoice;
  private BWbFieldEditor intervalEd;

  /**
   * Default constructor.
   */
  public BCollectionIntervalFE()
  {
    BEdgePane outer = new BEdgePane();
    regChoice = new BListDropDown();
    Lexicon lex = Lexicon.make("history");
    // The order of the items must match the REGULAR and IRREGULAR index constants.
    regChoice.getList().addItem(lex.getText("regular"));
    regChoice.getList().addItem(lex.getText("irregular"));
    
    intervalEd = BWbFieldEditor.makeFor(BRelTime.DEFAULT);
    
    outer.setLeft(regChoice);
    // The 4.0 inset keeps the interval editor from touching the drop-down.
    outer.setCenter(new BBorderPane(intervalEd, 0.0f, 0.0f, 0.0f, 4.0f));
    setContent(outer);
    
    add("regModified", new BLink(regChoice, BDropDown.valueModified, setModified));
    add("regUpdate", new BLink(regChoice, BDropDown.valueModified, updateState));
    add("intervalLink", new BLink(intervalEd, BWbFieldEditor.pluginModified, setModified));
  }
  
  /**
   * Load a BCollectionInterval value into the editor controls.
   */
  protected void doLoadValue(final BObject value, final Context cx)
  {
    final BCollectionInterval ci = (BCollectionInterval)value;

    if (!ci.isIrregular())
    {
      regChoice.setSelectedIndex(REGULAR);
    }
    else
    {
      regChoice.setSelectedIndex(IRREGULAR);
    }
  
    // The interval is loaded even for irregular values, so switching to regular shows the stored
    // interval rather than a default.
    intervalEd.loadValue(ci.getInterval(), cx);
    
    updateState();
  }

  /**
   * Build a BCollectionInterval from the editor controls.
   */
  protected BObject doSaveValue(final BObject value, final Context cx)
    throws Exception
  {
    // An irregular choice ignores whatever the hidden interval editor holds.
    if (isIrregular())
    {
      return BCollectionInterval.IRREGULAR;
    }
    return BCollectionInterval.make((BRelTime)intervalEd.saveValue(cx));
  }
  
  /**
   * Update the readonly status of this widget and 
   * its child widgets.
   */
  public void doSetReadonly(boolean readOnly)
  {
    regChoice.setEnabled(!readOnly);
    intervalEd.setReadonly(readOnly);
    repaint();
  }
  
  /**
   * Update the visibility and repaint to reflect
   * the new state of the editor after one of the editor
   * controls has been manipulated. 
   */
  public void doUpdateState()
  {
    // visibility
    if (isIrregular())
    {
      // Visibility is changed only when it differs from the wanted state.
      if (intervalEd.isVisible())
      {
        intervalEd.setVisible(false);
      }
    }
    else
    {
      if (!intervalEd.isVisible())
      {
        intervalEd.setVisible(true);
      }
    }

    repaint();
  }
  
  /**
   * Read state of regularity choice into a predicate.
   */
  private boolean isIrregular()
  {
    return (regChoice.getSelectedIndex() == IRREGULAR);
  }
}
