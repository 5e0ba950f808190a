package com.tridium.serial.ui;

import javax.baja.serial.BSerialFlowControlMode;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BFlowControlModeFE is a field editor for BSerialFlowControlMode.
 */
public class BFlowControlModeFE extends BWbFieldEditor
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFlowControlModeFE.class);

/*
// Constructors
////////////////////////////////////////////////////////////////
*/

  public BFlowControlModeFE()
  {
  }

/*
// setReadonly()
////////////////////////////////////////////////////////////////
*/

  protected void doSetReadonly(boolean readonly)
  {
    // Once the checkboxes are built, switching back to editable puts the grid back as content,
    // since a readonly switch may have replaced it with a text field.
    if (readonly) setContent(new BTextField("", 15, false));
    else if (init) setContent(pane);
  }

/*
// Load / Save Values
////////////////////////////////////////////////////////////////
*/

  /**
   * When a value is loaded into the FE, this function
   * is called so that the FE can display the value.
   */
  protected void doLoadValue(BObject x, Context cx)
  {
    BSerialFlowControlMode flow = (BSerialFlowControlMode)x;

    // In readonly mode the content is the text field set in doSetReadonly, so the cast holds only
    // while that order is kept.
    if (isReadonly())
    {
      ((BTextField)getContent()).setText(x.toString());
    }
    else
    {
      // Checkboxes are built lazily on the first editable load, so a writable editor has no
      // content until a value is loaded.
      if (init == false) initCheckBoxes();

      // load check boxes to match bits
      rtsCtsOnInput.setSelected(flow.isRtsCtsOnInput());
      rtsCtsOnOutput.setSelected(flow.isRtsCtsOnOutput());
      xonXoffOnInput.setSelected(flow.isXonXoffOnInput());
      xonXoffOnOutput.setSelected(flow.isXonXoffOnOutput());
    }
  }

  /**
   * When FE is commited return the edited value.
   */
  protected BObject doSaveValue(BObject oldX, Context cx)
  {
    // The checkbox fields stay null until initCheckBoxes runs, so saving before any editable load
    // would fail here.
    int mode = 0;
    if (rtsCtsOnInput.isSelected())
      mode |= 1;
    if (rtsCtsOnOutput.isSelected())
      mode |= 2;
    if (xonXoffOnInput.isSelected())
      mode |= 4;
    // Bits 1, 2, 4 and 8 match the four checkbox positions, so all four selected gives mode 15 and
    // none selected gives 0.
    if (xonXoffOnOutput.isSelected())
      mode |= 8;

    return BSerialFlowControlMode.make(mode);
  }

/*
// Flow Settings
////////////////////////////////////////////////////////////////
*/

  public void setColumnCount(int columnCount)
  {
    pane.setColumnCount(columnCount);
    relayout();
  }

/*
// Checkboxes
////////////////////////////////////////////////////////////////
*/

  private void initCheckBoxes()
  {
    init = true;

    pane.add("c0", rtsCtsOnInput = new BCheckBox(rtsCtsOnInputText), null);
    pane.add("c1", rtsCtsOnOutput = new BCheckBox(rtsCtsOnOutputText), null);
    pane.add("c2", xonXoffOnInput = new BCheckBox(xonXoffOnInputText), null);
    pane.add("c3", xonXoffOnOutput = new BCheckBox(xonXoffOnOutputText), null);

    setContent(pane);

    // Each checkbox action marks the editor modified, so a user toggle shows up as a pending
    // change to be saved.
    linkTo("lk0", rtsCtsOnInput, BCheckBox.actionPerformed, setModified);
    linkTo("lk1", rtsCtsOnOutput, BCheckBox.actionPerformed, setModified);
    linkTo("lk2", xonXoffOnInput, BCheckBox.actionPerformed, setModified);
    linkTo("lk3", xonXoffOnOutput, BCheckBox.actionPerformed, setModified);
  }

/*
// Lexicon stuff
////////////////////////////////////////////////////////////////
*/

  public static final UiLexicon lexicon =
    UiLexicon.makeUiLexicon(BFlowControlModeFE.class);

  static final String noneText = lexicon.getText("flowcontrol.none");
  static final String rtsCtsOnInputText = lexicon.getText("flowcontrol.rtsCtsOnInput");
  static final String rtsCtsOnOutputText = lexicon.getText("flowcontrol.rtsCtsOnOutput");
  static final String xonXoffOnInputText = lexicon.getText("flowcontrol.xonXoffOnInput");
  static final String xonXoffOnOutputText = lexicon.getText("flowcontrol.xonXoffOnOutput");

/*
// Attributes
////////////////////////////////////////////////////////////////
*/

  private boolean init = false;
  private BCheckBox rtsCtsOnInput, rtsCtsOnOutput;
  private BCheckBox xonXoffOnInput, xonXoffOnOutput;

  /**
   * Four columns place the four checkboxes in one row until setColumnCount changes it.
   */
  private BGridPane pane = new BGridPane(4);
}
