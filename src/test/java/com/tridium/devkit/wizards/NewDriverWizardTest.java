/*
 * Runs the new driver wizard with no user, its base directory pointed at a temp folder, and checks
 * the files it writes. setUp saves, and tearDown restores, the static wizard responder and the
 * base directory of the shared wizard options, so no other test sees the changes. The run helper
 * installs a responder that returns a button for each step index in turn, opens the wizard, and
 * returns the model of the last wizard opened. Its answer function fills the open step's fields
 * before picking the button. Two tests check generated trees for an ndriver and a video driver; a
 * third checks package validation and name formatting on a step model that is never shown.
 */
package com.tridium.devkit.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.devkit.codegen.NewEitherDriverWizard;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntUnaryOperator;
import java.util.function.ToIntFunction;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.wizard.BWizard;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The new driver wizard writes a driver module's source tree from the answers of its steps. */
class NewDriverWizardTest
{
  @TempDir Path dir;
  ToIntFunction<BWizard> responder;
  String baseDir;

  @BeforeEach void setUp()
  {
    // Both values are saved before the base directory changes, so tearDown can put them back.
    responder = BWizard.wizardResponder;
    baseDir = BWizardOptions.make().getBaseDir();
    BWizardOptions.make().setBaseDir(dir.toString());
  }

  @AfterEach void tearDown()
  {
    BWizard.wizardResponder = responder;
    BWizardOptions.make().setBaseDir(baseDir);
  }

  /** Presses the buttons that answer gives, step by step (0, 1, ...), the steps' fields filled on the way. */
  static NewDriverWizard2 run(IntUnaryOperator answer)
  {
    // A one-element array lets the lambda advance the step count; each call of the responder moves
    // it on, so answer sees 0, 1, 2 and so on.
    int[] step = { 0 };
    BWizard.wizardResponder = w -> answer.applyAsInt(step[0]++);
    NewDriverWizard2.kickIt(new BNiagaraWbShell());
    // kickIt has just opened the wizard, so the last opened one holds the model used in the
    // answers.
    return (NewDriverWizard2)BWizard.lastOpened.getModel();
  }

  @Test void nDriverWizardWritesTheModuleTree() throws Exception
  {
    NewDriverWizard2 wizard = run(step ->
    {
      // Fields are set on the model that is open when the responder is called, before the chosen
      // button is pressed.
      NewDriverWizard2 w = (NewDriverWizard2)BWizard.lastOpened.getModel();
      NewNDriverWizard n = w.ndriverWizard;
      switch (step)
      {
        case 0: w.rbChooseNDriverWizard.setSelected(true); return BWizard.NEXT;
        // formatString camel-cases these names; the module name gives the folder "acmeMeter" and
        // the vendor gives the package part "acmeCo", which the paths below rely on.
        case 1: n.moduleName.setText("Acme Meter"); n.vendor.setText("Acme Co."); n.prefSymbol.setText("am"); return BWizard.NEXT;
        case 2: n.tcpCheckBox.setSelected(true); n.unsolicitedCheckBox.setSelected(true); return BWizard.NEXT;
        case 3: n.deviceDiscoveryCheckBox.setSelected(true); n.customDevMgrCheckBox.setSelected(true); return BWizard.NEXT;
        // Any step after step 3 finishes the wizard.
        default: return BWizard.FINISH;
      }
    });
    assertTrue(wizard.ndriverWizard != null);
    Path module = dir.resolve("acmeMeter");
    Path src = module.resolve("acmeMeter-rt/src/com/acmeCo/acmeMeter");
    String network = Files.readString(src.resolve("BAcmeMeterNetwork.java"));
    assertTrue(network.contains("package com.acmeCo.acmeMeter;"), network);
    // Only TCP was ticked, so the network has tcpConfig and no udpConfig.
    assertTrue(network.contains("tcpConfig") && !network.contains("udpConfig"), network);
    assertTrue(network.contains("processUnsolicited") && !network.contains("$("), network);
    assertTrue(Files.exists(src.resolve("discover/BAcmeMeterDiscoveryLeaf.java")));
    assertTrue(Files.exists(src.resolve("point/BAcmeMeterProxyExt.java")));
    // Only device discovery was ticked, so there is no point discovery leaf, and further down no
    // point manager.
    assertFalse(Files.exists(src.resolve("discover/BAcmeMeterPointDiscoveryLeaf.java")));
    assertTrue(Files.exists(module.resolve("acmeMeter-rt/srcTest/test/com/acmeCo/acmeMeter/BAcmeMeterDriverTest.java")));
    assertTrue(Files.readString(module.resolve("acmeMeter-rt/acmeMeter-rt.gradle")).contains("moduleName = \"acmeMeter\""));
    assertTrue(Files.readString(module.resolve("acmeMeter-rt/module-include.xml")).contains("com.acmeCo.acmeMeter.discover.BAcmeMeterDiscoveryLeaf"));
    assertTrue(Files.exists(module.resolve("acmeMeter-wb/src/com/acmeCo/acmeMeter/ui/BAcmeMeterDeviceManager.java")));
    assertFalse(Files.exists(module.resolve("acmeMeter-wb/src/com/acmeCo/acmeMeter/ui/BAcmeMeterPointManager.java")));
    // vendor.gradle is written at the base directory itself, next to the module folder rather than
    // inside it.
    assertTrue(Files.readString(dir.resolve("vendor.gradle")).contains("gradle.ext.vendor = \"Acme Co.\""));
  }

  @Test void videoWizardWritesRecorderAndCameraClasses() throws Exception
  {
    run(step ->
    {
      NewDriverWizard2 w = (NewDriverWizard2)BWizard.lastOpened.getModel();
      NewVideoDriverWizard v = w.videoDriverWizard;
      switch (step)
      {
        case 0: w.rbChooseVideoDriverWizard.setSelected(true); return BWizard.NEXT;
        case 1: v.moduleName.setText("Cam Co"); return BWizard.NEXT;
        case 2: v.httpCheckBox.setSelected(true); return BWizard.NEXT;
        case 3: v.dvrSupportRequiredRadioBtn.setSelected(true); return BWizard.NEXT;
        // Step 4 finishes; the default cancels if the wizard asks again.
        case 4: v.zoomCheckBox.setSelected(true); return BWizard.FINISH;
        default: return BWizard.CANCEL;
      }
    });
    Path src = dir.resolve("camCo/camCo-rt/src/com/acmeCo/camCo");
    String network = Files.readString(src.resolve("BCamCoNetwork.java"));
    // Requiring DVR support adds a DVR type reference and DVR folder, and HTTP gives httpConfig
    // and an HTTP util class.
    assertTrue(network.contains("dvr.BCamCoDvr.TYPE") && network.contains("httpConfig"), network);
    assertTrue(Files.exists(src.resolve("dvr/BCamCoDvrFolder.java")));
    assertTrue(Files.exists(src.resolve("util/CamCoHttpUtil.java")));
    String camera = Files.readString(src.resolve("camera/BCamCoCamera.java"));
    // Only zoom was ticked, so the camera has doZoom but no doPanTilt.
    assertTrue(camera.contains("doZoom") && !camera.contains("doPanTilt"), camera);
    assertTrue(Files.exists(dir.resolve("camCo/camCo-wb/src/com/acmeCo/camCo/ui/BCamCoVideoAgent.java")));
  }

  /** A base package part that is no Java identifier keeps the wizard on the details step. */
  @Test void badPackageStopsAtTheDetailsStep()
  {
    // The ndriver step model is built inside a wizard that is never shown, so next can be called
    // on it directly.
    NewEitherDriverWizard w = new NewEitherDriverWizard();
    NewNDriverWizard n = new NewNDriverWizard(new BNiagaraWbShell(), w);
    n.setWizard(new BWizard(null, n));
    n.init();
    n.basePackage.setText("com.9acme");
    // next throws on invalid input, and currentStep stays at 0.
    BajaRuntimeException e = assertThrows(BajaRuntimeException.class, n::next);
    assertEquals("Package name cannot start with 9.", e.getMessage());
    assertEquals(0, n.currentStep);
    n.basePackage.setText("com.acme");
    n.prefSymbol.setText("toolongsym");
    // A ten-letter preferred symbol is rejected as well.
    assertThrows(BajaRuntimeException.class, n::next);
    // a name's words become one camel-case Java name
    assertEquals("acmeCo", DriverWizardModel.formatString("Acme Co.", "x"));
    // "3d vision" becomes "_3dVision": the words are joined in camel case, and an underscore is
    // put first because a Java name cannot start with a digit.
    assertEquals("_3dVision", DriverWizardModel.formatString("3d vision", "x"));
  }
}
