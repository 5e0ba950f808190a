/*
 * Holds two property sheet tests. One loads a Multiply block added to the station, expands its inA
 * value, types into the value's text field and saves, checking that the block's input changes. The
 * other opens a folder's property sheet through a shell hyperlink and types non-numeric text into
 * an integer field. It saves through the shell's save command and expects the error in a dialog,
 * with the old value kept.
 */
package com.tridium.workbench.propsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.naming.BOrd;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;

import com.tridium.kitControl.math.BMultiply;
import com.tridium.workbench.shell.BNiagaraWbShell;

/** The property sheet lists a block's slots and values; its field editors set them, or report what they refuse. */
class BPropertySheetTest
{
  @Test
  void editsAKitControlBlockThroughItsFieldEditor() throws Exception
  {
    BMultiply block = new BMultiply();
    Sys.getStation().add("sheetTest", block);
    BPropertySheet sheet = new BPropertySheet();
    sheet.loadValue(block);
    String tree = sheet.toTreeString();
    // Before any edit the tree shows inA as 0 and out as NaN.
    assertTrue(tree.contains("inA  0 {null}") && tree.contains("out  NaN {null}"), tree);

    BComplexEntry inA = (BComplexEntry)sheet.sheet.root.get("e_inA");
    // Expanding inA makes its child entries, looked up by their e_ prefixed slot names.
    inA.expand();
    BFieldEditorEntry value = (BFieldEditorEntry)inA.get("e_value");
    ((BTextField)value.getEditor().get("text")).type("7");
    assertTrue(sheet.isModified());
    sheet.saveValue();
    assertEquals(7, ((BStatusNumeric)block.get("inA")).getValue());
  }

  @Test
  void integerFieldRefusingTextIsReportedOnSave() throws Exception
  {
    BComponent folder = new BFolder();
    folder.add("count", BInteger.make(3));
    Sys.getStation().add("refuseTest", folder);
    BNiagaraWbShell shell = new BNiagaraWbShell();
    // The view:workbench:PropertySheet part of the ord picks the property sheet as the active
    // view, so it can be cast.
    shell.hyperlink(BOrd.make(folder.getAbsoluteOrd() + "|view:workbench:PropertySheet"));
    BPropertySheet sheet = (BPropertySheet)shell.getActiveView();

    BFieldEditorEntry count = (BFieldEditorEntry)sheet.sheet.root.get("e_count");
    ((BTextField)count.getEditor().get("text")).type("abc");
    shell.getSaveCommand().invoke();
    assertTrue(BDialog.lastMessage.contains("NumberFormatException"), BDialog.lastMessage);
    // The refused text leaves count at the 3 it was added with.
    assertEquals(3, folder.getInt(folder.getProperty("count")));
  }
}
