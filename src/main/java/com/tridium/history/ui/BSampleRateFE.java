/*
 * Edits a history sample rate as a drop-down choice of auto, fixed or change-of-value, plus a
 * relative time editor that is laid out only for the fixed choice. Loading stores the rate and, if
 * no entry is selected yet, picks the matching one. Changing the drop-down marks the editor
 * modified and invokes updateLayout, which reloads the stored rate's time into the editor and
 * relays out. Saving builds a new rate from the selected index and reads the time editor only for
 * fixed.
 */
package com.tridium.history.ui;

import com.tridium.workbench.fieldeditors.BRelTimeFE;

import javax.baja.history.BSampleRate;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BSampleRateFE is a field editor used to edit the sampling rate of a history.
 */
public class BSampleRateFE
  extends BWbFieldEditor
{
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  //region Action "updateLayout"
  
  /**
   * Slot for the {@code updateLayout} action.
   * @see com.tridium.history.ui.BSampleRateFE#doUpdateLayout()
   */
  public static final Action updateLayout = newAction(4, null);
  
  /**
   * Invoke the {@code updateLayout} action.
   * @see com.tridium.history.ui.BSampleRateFE#doUpdateLayout()
   */
  public void updateLayout() { invoke(updateLayout, null, null); }
  
  //endregion Action "updateLayout"
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSampleRateFE.class);
  //endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final int UNKNOWN = -1;
  /**
   * These indices must match the order in which the constructor adds the list items.
   */
  private static final int AUTO = 0;
  private static final int FIXED = 1;
  private static final int COV = 2;
  
  /**
   * Horizontal gap between the drop-down and the time editor, used in both preferred size and
   * layout.
   */
  private static final double GAP = 4.0;

  public BSampleRateFE()
  {
    BList list = typeSelect.getList();
    list.addItem(lex.getText("auto"));
    list.addItem(lex.getText("fixed"));
    list.addItem(lex.getText("cov"));
    add("typeSelect", typeSelect);
    
    valueEditor = new BRelTimeFE();
    add("valueEditor", valueEditor);

    add("typeLink", new BLink(typeSelect, BListDropDown.valueModified, setModified));
    add("layoutLink", new BLink(typeSelect, BListDropDown.valueModified, updateLayout));
    linkTo("valueEditorModified", valueEditor, pluginModified, setModified);
  }

  public void doLoadValue(BObject obj, Context cx)
  {
    sampleRate = (BSampleRate)obj;
    showValue(sampleRate);
    relayout();
  }
  
  private void showValue(BSampleRate sampleRate)
  {
    BList list = typeSelect.getList();
    // The entry is matched to the rate only while nothing is selected. After the first load, later
    // loads and updateLayout calls keep the current selection.
    if (list.getSelectedIndex() == UNKNOWN)
    {
      if (sampleRate.isAuto())
        typeSelect.setSelectedIndex(AUTO);
      else if (sampleRate.isCov())
        typeSelect.setSelectedIndex(COV);
      else // Must be fixed
        typeSelect.setSelectedIndex(FIXED);
    }
    
    // The time editor receives a value only in fixed mode, with a one-second minimum facet; in
    // auto or COV mode it keeps what it last held.
    if (list.getSelectedIndex() == FIXED)
    {
      BFacets facets = BFacets.make("min", BRelTime.makeSeconds(1));
      BRelTime val = sampleRate.getValue();
      valueEditor.loadValue(val, facets);
    }
  }

  public BObject doSaveValue(BObject obj, Context cx)
    throws Exception
  {
    int type = typeSelect.getSelectedIndex();

    // Any index other than auto or COV, including -1, falls through to the fixed branch.
    if (type == AUTO)
      sampleRate = BSampleRate.makeAuto();
    else if (type == COV)
      sampleRate = BSampleRate.makeCov();
    else // Must be fixed
    {
      // Exceptions from the time editor's saveValue propagate out of doSaveValue.
      BRelTime fixed = (BRelTime)valueEditor.saveValue(cx);    
      sampleRate = BSampleRate.make(fixed);
    }

    return sampleRate;
  }

  public void doSetReadonly(boolean readonly)
  {
    typeSelect.setEnabled(!readonly);
    valueEditor.setReadonly(readonly);
  }

  public void computePreferredSize()
  {
    double pw = 0;
    double ph = 0;

    typeSelect.computePreferredSize();
    valueEditor.computePreferredSize();

    // The width always reserves room for the time editor, even when auto or COV hides it. For
    // example, a 60-wide drop-down and an 80-wide editor give 60 + 4 + 80 = 144.
    pw = typeSelect.getPreferredWidth() + GAP + valueEditor.getPreferredWidth();
    ph = Math.max(typeSelect.getPreferredHeight(), valueEditor.getPreferredHeight());

    setPreferredSize(pw, ph);
  }

  public void doLayout(BWidget[] kids)
  {
    double h = getHeight();
    double x = 0;

    typeSelect.computePreferredSize();
    valueEditor.computePreferredSize();
    // Each child is centred vertically at (height - preferred height) / 2.
    typeSelect.setBounds(x, (h - typeSelect.getPreferredHeight()) / 2,
                         typeSelect.getPreferredWidth(), typeSelect.getPreferredHeight());
    x += typeSelect.getPreferredWidth();

    int type = typeSelect.getSelectedIndex();
    if (type == FIXED)
    {
      x += GAP;
      valueEditor.setBounds(x, (h - valueEditor.getPreferredHeight()) / 2,
                            valueEditor.getPreferredWidth(), valueEditor.getPreferredHeight());
    }
    else
    {
      // Zero bounds hide the time editor without removing it from the children.
      valueEditor.setBounds(0, 0, 0, 0);
    }
  }
  
  /**
   * Invoked through layoutLink each time the drop-down value changes.
   */
  public void doUpdateLayout()
  {
    showValue(sampleRate);
    relayout();
  }

  private static final Lexicon lex = Lexicon.make("chart");

  /**
   * The last loaded or saved rate, which updateLayout shows again.
   */
  private BSampleRate sampleRate;
  private BListDropDown typeSelect = new BListDropDown();
  private BRelTimeFE valueEditor;
}
