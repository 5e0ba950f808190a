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
    assertTrue(tree.contains("inA  0 {null}") && tree.contains("out  NaN {null}"), tree);

    BComplexEntry inA = (BComplexEntry)sheet.sheet.root.get("e_inA");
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
    shell.hyperlink(BOrd.make(folder.getAbsoluteOrd() + "|view:workbench:PropertySheet"));
    BPropertySheet sheet = (BPropertySheet)shell.getActiveView();

    BFieldEditorEntry count = (BFieldEditorEntry)sheet.sheet.root.get("e_count");
    ((BTextField)count.getEditor().get("text")).type("abc");
    shell.getSaveCommand().invoke();
    assertTrue(BDialog.lastMessage.contains("NumberFormatException"), BDialog.lastMessage);
    assertEquals(3, folder.getInt(folder.getProperty("count")));
  }

  @Test
  void picksTheFieldEditorsTheRegistryHoldsForTheSlotTypes() throws Exception
  {
    javax.baja.history.ext.BBooleanIntervalHistoryExt ext = new javax.baja.history.ext.BBooleanIntervalHistoryExt();
    ext.getHistoryConfig().setId(javax.baja.history.BHistoryId.make("station", "Fan"));
    String history = sheetOf(ext.getHistoryConfig());
    assertTrue(history.contains("CapacityFE = 500") && history.contains("CollectionIntervalFE") && history.contains("HistoryIdFE"), history);
    String device = sheetOf(new com.tridium.opcUaClient.BOpcUaDevice());
    assertTrue(device.contains("SecurityModeFE = none") && device.contains("OpcUserAuthenticationModeFE = anonymous"), device);
    String label = sheetOf(new javax.baja.ui.BLabel());
    assertTrue(label.contains("LayoutFE = fill") && label.contains("BrushFE") && label.contains("FrozenEnumFE = center"), label);
  }

  @Test
  void aUsersSheetRefusesAWeakPasswordAndOneUsedBefore() throws Exception
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    standin.Station st = new standin.Station(new java.io.PrintStream(out, true));
    boolean users = Sys.getStation().getServices().get("UserService") == null, authn = Sys.getStation().getServices().get("AuthenticationService") == null;
    if (users) st.run("add /Services UserService javax.baja.user.BUserService");
    if (authn) st.run("add /Services AuthenticationService com.tridium.authn.BAuthenticationService");
    if (authn) st.run("add /Services/AuthenticationService DigestScheme com.tridium.authn.BDigestAuthenticationScheme");
    st.run("add /Services/UserService weakling javax.baja.user.BUser");
    try
    {
      BNiagaraWbShell shell = new BNiagaraWbShell();
      shell.hyperlink(BOrd.make("station:|slot:/Services/UserService/weakling|view:workbench:PropertySheet"));
      BPropertySheet sheet = (BPropertySheet)shell.getActiveView();
      com.tridium.workbench.user.BUserPasswordFE fe = find(sheet, com.tridium.workbench.user.BUserPasswordFE.class);
      // the authenticator is edited by its own editor, whose password editor asks the user's scheme:
      // the digest scheme refuses a password that breaks the strength rules
      typePassword(fe, "weakling1");
      Exception e = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, sheet::saveValue);
      assertEquals("The password must have at least 10 characters.", e.getCause().getMessage());
      // two strong passwords are saved; the first is then refused as used before
      typePassword(fe, "Boiler#Room2026");
      sheet.saveValue();
      typePassword(fe, "Chiller#Loop2027");
      sheet.saveValue();
      typePassword(fe, "Boiler#Room2026");
      e = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, sheet::saveValue);
      assertEquals("user.strongPassword.alreadyUsed", e.getCause().getMessage());
    }
    finally
    {
      Sys.getStation().getServices().asComponent().get("UserService").asComponent().remove("weakling");
      if (authn) Sys.getStation().getServices().remove("AuthenticationService");
      if (users) Sys.getStation().getServices().remove("UserService");
    }
  }

  private static void typePassword(com.tridium.workbench.user.BUserPasswordFE fe, String password)
  {
    for (javax.baja.ui.BWidget w : find(fe, javax.baja.ui.pane.BGridPane.class).getChildWidgets()) ((BTextField)w).type(password);
  }

  private static String sheetOf(javax.baja.sys.BComplex value) throws Exception
  {
    BPropertySheet sheet = new BPropertySheet();
    sheet.loadValue(value);
    return sheet.toTreeString();
  }

  private static <T> T find(javax.baja.ui.BWidget w, Class<T> cls)
  {
    if (cls.isInstance(w)) return cls.cast(w);
    for (javax.baja.ui.BWidget k : w.getChildWidgets()) { T t = find(k, cls); if (t != null) return t; }
    return null;
  }
}
