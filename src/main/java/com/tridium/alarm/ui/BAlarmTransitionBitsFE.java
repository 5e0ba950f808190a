package com.tridium.alarm.ui;

import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 *  BAlarmTransitionBitsFE is the field editor for the 4
 *  state transition bits.  This field editor supports
 *  several configuration facets:
 *    - showOffNormal: show or hide the "To Off-Normal" selection
 *    - showNormal: show or hide the "To Normal" selection
 *    - showFault: show or hide the "To Fault" selection
 *    - showAlert: show or hide the "To Alert" selection
 *
 */
public class BAlarmTransitionBitsFE extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTransitionBitsFE.class);

  protected void doSetReadonly(boolean readonly)
  {
    // Clearing init makes the next editable load rebuild the checkboxes, and their links l0 to l3
    // with them, so the links of the built ones go here. In readonly mode the content is a text
    // field, which doLoadValue fills with the value's text.
    if (init)
    {
      for (int i = 0; i < 4; i++) remove("l" + i);
    }
    init = false;
    if (readonly)
    {
      setContent(new BTextField("", 45, false));
    }
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    BAlarmTransitionBits b = (BAlarmTransitionBits)value;
    if (isReadonly())
    {
      ((BTextField)getContent()).setText(value.toString(cx));
    }
    else
    {
      // The checkboxes are built on the first editable load, because their labels and visibility
      // come from facets of that load's context.
      if (!init)
      {
        initCheckBoxes(cx);
      }
      offnormal.setSelected(b.isToOffnormal());
      fault.setSelected(b.isToFault());
      normal.setSelected(b.isToNormal());
      alert.setSelected(b.isToAlert());
    }
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    // Hidden checkboxes were still loaded with the value's bits, so saving keeps the transitions
    // that are not shown.
    int bits = 0;
    if (offnormal.isSelected()) bits |= BAlarmTransitionBits.TO_OFFNORMAL;
    if (fault.isSelected())     bits |= BAlarmTransitionBits.TO_FAULT;
    if (normal.isSelected())    bits |= BAlarmTransitionBits.TO_NORMAL;
    if (alert.isSelected())     bits |= BAlarmTransitionBits.TO_ALERT;
    return BAlarmTransitionBits.make(bits);
  }

  private void initCheckBoxes(Context cx)
  {
    init = true;

    // determine grid pane layout
    int gridCols = 4;
    // The multiLine facet stacks one checkbox per row. Without it, all four sit in one row.
    if (getBooleanFacetValue(cx, "multiLine", false))
    {
      gridCols = 1;
    }

    // initialize ui
    BGridPane pane = new BGridPane(gridCols);
    offnormal = new BCheckBox(getStringFacetValue(cx, OFF_NORMAL_LABEL, offnormalText));
    fault     = new BCheckBox(getStringFacetValue(cx, FAULT_LABEL, faultText));
    normal    = new BCheckBox(getStringFacetValue(cx, NORMAL_LABEL, normalText));
    alert     = new BCheckBox(getStringFacetValue(cx, ALERT_LABEL, alertText));
    
    if (getBooleanFacetValue(cx, SHOW_OFF_NORMAL, true))
    {
      pane.add("offNormal",  offnormal, null);
    }
    if (getBooleanFacetValue(cx, SHOW_FAULT, true))
    {
      pane.add("fault", fault, null);
    }
    if (getBooleanFacetValue(cx, SHOW_NORMAL, true))
    {
      pane.add("normal",  normal, null);
    }
    if (getBooleanFacetValue(cx, SHOW_ALERT, true))
    {
      pane.add("alert",  alert, null);
    }
    setContent(pane);

    // link to listen for changes
    linkTo("l0", offnormal, BCheckBox.actionPerformed, setModified);
    linkTo("l1", fault, BCheckBox.actionPerformed, setModified);
    linkTo("l2", normal, BCheckBox.actionPerformed, setModified);
    linkTo("l3", alert,  BCheckBox.actionPerformed, setModified);
  }

  private boolean getBooleanFacetValue(Context cx, String facetName, boolean def)
  {
    // With no context, every facet takes its default.
    if (cx == null) return def;
    // A facet of this name that is not a BBoolean fails this cast.
    BBoolean value = (BBoolean)cx.getFacet(facetName);
    return (value == null) ? def : value.getBoolean();
  }

  private String getStringFacetValue(Context cx, String facetName, String def)
  {
    if (cx == null) return def;
    BString value = (BString)cx.getFacet(facetName);
    return (value == null) ? def : value.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  static final String offnormalText = BAlarmTransitionBits.ALL.getTag(BAlarmTransitionBits.TO_OFFNORMAL);
  static final String faultText     = BAlarmTransitionBits.ALL.getTag(BAlarmTransitionBits.TO_FAULT);
  static final String normalText    = BAlarmTransitionBits.ALL.getTag(BAlarmTransitionBits.TO_NORMAL);
  static final String alertText     = BAlarmTransitionBits.ALL.getTag(BAlarmTransitionBits.TO_ALERT);

  /** Constant for showing the toOffnormal checkbox */
  public static final String SHOW_OFF_NORMAL = "showOffNormal";

  /** Constant for showing the toNormal checkbox */
  public static final String SHOW_NORMAL = "showNormal";

  /** Constant for showing the toFault checkbox */
  public static final String SHOW_FAULT = "showFault";

  /** Constant for showing the toAlert checkbox */
  public static final String SHOW_ALERT = "showAlert";

  /** Constant for changing the toOffnormal checkbox label */
  public static final String OFF_NORMAL_LABEL = "offNormalLabel";

  /** Constant for changing the toNormal checkbox label */
  public static final String NORMAL_LABEL = "normalLabel";

  /** Constant for changing the toFault checkbox label */
  public static final String FAULT_LABEL = "faultLabel";

  /** Constant for changing the toAlert checkbox label */
  public static final String ALERT_LABEL = "alertLabel";


  private boolean init = false;
  private BCheckBox offnormal;
  private BCheckBox fault;
  private BCheckBox normal;
  private BCheckBox alert;
}
