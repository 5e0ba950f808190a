package com.tridium.serial.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.baja.serial.BSerialFlowControlMode;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

import org.junit.jupiter.api.Test;

/** The flow-control editor shows the mode's four bits as check boxes and saves them back as 0-15; read-only it shows text. */
class BFlowControlModeFETest
{
  static List<BWidget> find(BWidget w, Class<?> cls, List<BWidget> r)
  {
    if (cls.isInstance(w)) r.add(w);
    for (BWidget kid : w.getChildWidgets()) find(kid, cls, r);
    return r;
  }

  @Test
  void bitsLoadAndSave()
    throws Exception
  {
    BWbFieldEditor fe = BWbFieldEditor.makeFor(BSerialFlowControlMode.make(5));
    assertEquals(BFlowControlModeFE.class, fe.getClass());
    List<BWidget> boxes = find(fe, BCheckBox.class, new ArrayList<>());
    assertEquals(4, boxes.size());
    boolean[] expect = { true, false, true, false };
    for (int i = 0; i < 4; ++i)
      assertEquals(expect[i], ((BCheckBox)boxes.get(i)).isSelected());

    ((BCheckBox)boxes.get(0)).setSelected(false);
    ((BCheckBox)boxes.get(1)).setSelected(true);
    ((BCheckBox)boxes.get(3)).setSelected(true);
    assertEquals(14, ((BSerialFlowControlMode)fe.saveValue()).getBits());

    fe.setReadonly(true);
    fe.loadValue(BSerialFlowControlMode.make(3));
    List<BWidget> text = find(fe, BTextField.class, new ArrayList<>());
    assertTrue(((BTextField)text.get(0)).getText().contains("rtsCtsOnOutput"));

    // editable again: the same check boxes come back and show the loaded bits
    fe.setReadonly(false);
    fe.loadValue(BSerialFlowControlMode.make(8));
    assertEquals(8, ((BSerialFlowControlMode)fe.saveValue()).getBits());
    assertEquals(4, find(fe, BCheckBox.class, new ArrayList<>()).size());
  }
}
