package com.tridium.workbench.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.template.BTemplateConfig;
import com.tridium.workbench.fieldeditors.BPasswordFE;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.function.ToIntFunction;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.BStation;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.BWizard;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The new station wizard builds a station folder from the default new station template. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class NewStationWizardTest
{
  @TempDir Path dir;
  String frameworkHome, userHome;
  ToIntFunction<BWizard> wizardResponder;
  ToIntFunction<BDialog> dialogResponder;

  @BeforeEach void setUp()
  {
    frameworkHome = System.getProperty("framework.home");
    userHome = System.getProperty("user.home");
    wizardResponder = BWizard.wizardResponder;
    dialogResponder = BDialog.responder;
    System.setProperty("framework.home", new File("src/main/resources").getAbsolutePath());
    System.setProperty("user.home", dir.toString());
  }

  @AfterEach void tearDown()
  {
    if (frameworkHome == null) System.clearProperty("framework.home"); else System.setProperty("framework.home", frameworkHome);
    System.setProperty("user.home", userHome);
    BWizard.wizardResponder = wizardResponder;
    BDialog.responder = dialogResponder;
  }

  static <T> List<T> find(BWidget w, Class<T> c, List<T> found)
  {
    if (c.isInstance(w)) found.add(c.cast(w));
    for (BWidget k : w.getChildWidgets()) find(k, c, found);
    return found;
  }

  static BWidget content() { return BWizard.lastOpened.getModel().getContent(); }

  /** Types the name, sets the admin password (typed into the dialog as given), then presses the buttons of the steps after. */
  void run(String name, String password, IntUnaryOperator after) throws Exception
  {
    int[] dialogs = { 0 };
    BDialog.responder = d ->
    {
      // the password is typed into both fields; a dialog asking again (a refused password) is cancelled
      if (dialogs[0]++ > 0) return BDialog.CANCEL;
      for (BPasswordFE fe : find(d, BPasswordFE.class, new ArrayList<>()))
        find(fe, BTextField.class, new ArrayList<>()).get(0).setText(password);
      return BDialog.OK;
    };
    int[] step = { 0 };
    BWizard.wizardResponder = w ->
    {
      if (step[0]++ == 0)
      {
        find(content(), BTextField.class, new ArrayList<>()).get(0).setText(name);
        return BWizard.NEXT;
      }
      if (step[0] == 2)
        for (BButton b : find(content(), BButton.class, new ArrayList<>()))
          if (b.getText().equals("newStation.adminPasswordSetPassword")) b.press();
      return after.applyAsInt(step[0]);
    };
    new BNewStationTool().invoke(new BNiagaraWbShell());
  }

  @Test void buildsTheStationFromTheTemplate() throws Exception
  {
    run("plant1", "Secret-Pass1", step -> step == 2 ? BWizard.FINISH : BWizard.CANCEL);

    File stations = new File(dir.toFile(), ".framework/stations");
    assertFalse(new File(stations, "plant1Temp").exists());
    BBogFile bog = (BBogFile)BFileSystem.INSTANCE.findFile(new FilePath("~stations/plant1/config.bog"));
    BStation station = (BStation)((com.tridium.file.types.bog.BBogSpace)bog.open()).getRootComponent();
    assertEquals("plant1", station.getStationName());
    BUser admin = (BUser)((BUserService)station.getServices().get("UserService")).get("admin");
    assertTrue(((BPasswordAuthenticator)admin.getAuthenticator()).getPassword().validate("Secret-Pass1"));
    assertEquals(0, station.getChildren(BTemplateConfig.class).length);
    assertTrue(station.getServices().get("AlarmService") != null);
  }

  /** A new name after Back builds a fresh temp station, whose admin password must be set again. */
  @Test void finishNeedsThePasswordAgainAfterRename() throws Exception
  {
    run("plant3", "Secret-Pass1", step ->
    {
      if (step == 2) return BWizard.BACK;
      if (step == 3) find(content(), BTextField.class, new ArrayList<>()).get(0).setText("plant3b");
      return step == 3 ? BWizard.NEXT : step == 4 ? BWizard.FINISH : BWizard.CANCEL;
    });
    assertFalse(new File(dir.toFile(), ".framework/stations/plant3b").exists());
  }

  /** A station that already holds the temp name is left alone. */
  @Test void keepsAStationNamedLikeTheTemp() throws Exception
  {
    Path other = Files.createDirectories(dir.resolve(".framework/stations/plant4Temp")).resolve("config.bog");
    Files.writeString(other, "other");
    run("plant4", "Secret-Pass1", step -> BWizard.CANCEL);
    assertEquals("other", Files.readString(other));
  }

  /** Finish is refused while no admin password has been set; cancel removes the temp station. */
  @Test void finishNeedsTheAdminPassword() throws Exception
  {
    // a password that fails the strength rules is never set: the dialog is answered Cancel after it
    BDialog.responder = d -> BDialog.CANCEL;
    int[] step = { 0 };
    boolean[] tempBuilt = { false };
    BWizard.wizardResponder = w ->
    {
      switch (step[0]++)
      {
        case 0: find(content(), BTextField.class, new ArrayList<>()).get(0).setText("plant2"); return BWizard.NEXT;
        case 1: tempBuilt[0] = new File(dir.toFile(), ".framework/stations/plant2Temp/config.bog").exists(); return BWizard.FINISH;
        default: return BWizard.CANCEL;
      }
    };
    new BNewStationTool().invoke(new BNiagaraWbShell());
    File stations = new File(dir.toFile(), ".framework/stations");
    assertTrue(tempBuilt[0]);
    assertFalse(new File(stations, "plant2").exists());
    assertFalse(new File(stations, "plant2Temp").exists());
  }
}
