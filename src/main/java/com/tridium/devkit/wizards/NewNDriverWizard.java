/*
 * Walks the user through four pages (module details, protocols, device options, point options),
 * tracked by a page index that back, next and stepTo share. On finish it turns the widgets into an
 * NDriverConfiguration, then generateFiles writes the module from templates and links the shell to
 * the new folder. generateFiles stores the configuration and a fresh CodeGen in fields before
 * writing anything, because the codegen helpers and doGradleDependances read those fields. The
 * runtime folder is always written; a workbench folder is added only when a custom device or point
 * manager is chosen.
 */
package com.tridium.devkit.wizards;

import com.tridium.devkit.codegen.CodeGen;
import com.tridium.workbench.tools.NewModuleWizard;

import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.FileUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Clock;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.workbench.BWbShell;
import javax.baja.xml.XWriter;

/*
 NewNDriverWizard

 Module
 {
    Directory, Module Name, Preferred Symbol, Description, Vendor, Version, Author, Base Package
 }

 Wizard
 {
    Select the protocols the driver talks over, and whether it handles unsolicited messages
    Select the device options: custom device manager, device discovery
    Select the point options: points, custom point manager, point discovery
 }
 */
/**
 * The n-driver sub-wizard of the new driver wizard: asks for the module details, protocols,
 * device and point options, and writes the source tree of a driver module built on the ndriver
 * framework (network, device, device folder, message factory, optional discovery, points and
 * managers) from the devkit's templates.
 */
public class NewNDriverWizard
  extends DriverWizardModel
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public NewNDriverWizard(BWbShell shell, NewDriverWizard2 eitherDriverWizard)
  {
    super(shell, eitherDriverWizard);
    // The module details page is page 2 of 5 in the parent wizard's numbering, so the pages built
    // here are numbered 3, 4 and 5.
    buildModuleDetailsStep(getTitle(), NewDriverWizard2.lexStepXofY(2, 5));
    // The blank label is a spacer that sets the unsolicited option apart from the protocol
    // choices.
    commStep = step(3, "driver.selectProtocols", httpCheckBox, tcpCheckBox, udpCheckBox, serialCheckBox,
      new BLabel(" "), unsolicitedCheckBox);
    deviceStep = step(4, "ndriver.deviceOptions", customDevMgrCheckBox, deviceDiscoveryCheckBox);
    pointStep = step(5, "ndriver.pointOptions", enablePointsCheckBox, customPntMgrCheckBox, pointDiscoveryCheckBox);
  }

  /**
   * Builds one page: the lexicon label and then the given choices in order, under a header that
   * shows "x of 5".
   */
  private BWidget step(int x, String labelKey, BWidget... choices)
  {
    // A single column puts the label and each choice on a row of its own.
    BGridPane grid = new BGridPane(1);
    grid.setHalign(BHalign.left);
    grid.setValign(BValign.top);
    grid.add(null, new BLabel(lex.getText(labelKey)));
    for (BWidget choice : choices)
      grid.add(null, choice);

    BEdgePane edge = new BEdgePane();
    edge.setTop(new BWizardHeader(banner, getTitle(), NewDriverWizard2.lexStepXofY(x, 5)));
    // The grid is padded by 10 on each side.
    edge.setCenter(new BBorderPane(grid, 10, 10, 10, 10));
    return edge;
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  public String getTitle()
  {
    return lex.getText("ndriver.title");
  }

  public void init()
  {
    // The wizard always opens on the module details page.
    stepTo(0);
  }

  private void stepTo(int step)
  {
    // The index into this array is the page number used by back and next; index 3, the point
    // options, is the last page.
    BWidget[] steps = { step0, commStep, deviceStep, pointStep };
    // The last step offers Back and Finish, the others Back and Next.
    update(steps[step], step == steps.length - 1 ? CAN_BACK | CAN_FINISH : CAN_BACK | CAN_NEXT);
    // Every page but the last makes Next the default button.
    if (step < steps.length - 1) getWizard().setNextAsDefault();
    // On the details page, focus goes to the module folder field.
    if (step == 0) moduleDir.requestFocus();
    currentStep = step;
  }

  public void back()
  {
    // Going back from the first page leaves this driver's pages for the step where the driver kind
    // is selected.
    if (currentStep == 0) stepToSelectStep();
    else stepTo(currentStep - 1);
  }

  public void next()
  {
    // The module details are checked only when leaving the first page.
    if (currentStep == 0) validateModuleDetail();
    // On the last page (index 3) next does nothing, since that page offers Finish instead.
    if (currentStep < 3) stepTo(currentStep + 1);
  }

  public boolean finish()
  {
    saveOpt();
    // The shell is busy while files are written, and the finally block always clears that state,
    // even after an error.
    shell.enterBusy();
    try
    {
      FilePath path = generateFiles(makeConfiguration());
      // On success, the shell opens the new module folder through the file system's nav ord.
      shell.hyperlink(BOrd.make(BFileSystem.INSTANCE.getNavOrd(), path));
      return true;
    }
    catch (Throwable e)
    {
      // Any failure, including errors as well as exceptions, is shown in a dialog, and finish then
      // returns false.
      BDialog.error(shell, "Error", "Cannot create new driver", e);
    }
    finally
    {
      shell.exitBusy();
    }
    return false;
  }

  /**
   * The wizard's answers: the module details and the feature switches.
   */
  public NDriverConfiguration makeConfiguration()
  {
    NDriverConfiguration c = new NDriverConfiguration();
    // The options come from the parent wizard.
    c.setOpts(driverWizard.opts);
    c.setBaseDir(moduleDir.getText());
    c.setModuleName(moduleName());
    // The module folder is the base folder with the module name appended; for example, "/dev" and
    // "acme" give "/dev/acme".
    c.setModuleDir(new FilePath(moduleDir.getText()).merge(moduleName()).getBody());
    c.setPrefSymbol(prefSymbol.getText());
    c.setModuleDescription(moduleDescription.getText());
    c.setVendor(vendor.getText());
    c.setVendorVersion(version.getText());
    c.setAuthor(author.getText());
    c.setBasePackage(basePackage.getText());
    c.setHttpSelected(httpCheckBox.isSelected());
    c.setTcpSelected(tcpCheckBox.isSelected());
    c.setUdpSelected(udpCheckBox.isSelected());
    c.setSerialSelected(serialCheckBox.isSelected());
    c.setProcessUnsolicited(unsolicitedCheckBox.isSelected());
    c.setCustomDevMgr(customDevMgrCheckBox.isSelected());
    c.setDeviceManagerDiscovery(deviceDiscoveryCheckBox.isSelected());
    c.setEnablePoints(enablePointsCheckBox.isSelected());
    // The point manager and point discovery come with points only.
    c.setCustomPntMgr(enablePointsCheckBox.isSelected() && customPntMgrCheckBox.isSelected());
    c.setPointManagerDiscovery(enablePointsCheckBox.isSelected() && pointDiscoveryCheckBox.isSelected());
    return c;
  }

////////////////////////////////////////////////////////////////
// Code Generator
////////////////////////////////////////////////////////////////

  /**
   * Writes the driver module's tree under the configuration's module folder: for module "acme"
   * in "/dev", /dev/acme/acme-rt (and /dev/acme/acme-wb when a custom manager is chosen), with
   * the root build files in /dev. Returns the module folder.
   */
  FilePath generateFiles(NDriverConfiguration c)
    throws Exception
  {
    // Both fields must be set first, because every template and build file written below reads
    // them.
    config = c;
    cg = new CodeGen();
    // The prefix names the generated classes; for example, module "acme" gives "Acme", so the
    // network class is written as BAcmeNetwork.java.
    String prefix = TextUtil.capitalize(c.getModuleName());
    cg.put("basePrefix", prefix);
    cg.put("moduleName", c.getModuleName());
    cg.put("preferredSymbol", c.getPrefSymbol());
    cg.put("description", c.getModuleDescription());
    cg.put("package", c.getBasePackage());
    // The year and date come from the clock at the time of generation.
    cg.put("year", "" + Clock.time().getYear());
    cg.put("date", Clock.time().toDateString(null));
    cg.put("vendor", c.getVendor());
    cg.put("author", c.getAuthor());
    cg.put("copyright", NewModuleWizard.getCopyrightStatement(c.getVendor()));
    // Each feature switch reaches the templates under its own key and takes its value from the
    // configuration.
    cg.putif("http", c.isHttpSelected());
    cg.putif("tcp", c.isTcpSelected());
    cg.putif("udp", c.isUdpSelected());
    cg.putif("serial", c.isSerialSelected());
    cg.putif("unsolicited", c.isProcessUnsolicited());
    cg.putif("deviceDiscovery", c.isDeviceManagerDiscovery());
    cg.putif("points", c.isEnablePoints());
    cg.putif("pointDiscovery", c.isPointManagerDiscovery());
    cg.putif("customDevMgr", c.isCustomDevMgr());
    cg.putif("customPntMgr", c.isCustomPntMgr());
    // A workbench module is written only when at least one custom manager is chosen.
    boolean hasWb = c.isCustomDevMgr() || c.isCustomPntMgr();

    BFileSystem fs = BFileSystem.INSTANCE;
    FilePath path = new FilePath(c.getModuleDir());
    fs.makeDir(path, null);
    FilePath rtPath = path.merge(c.getModuleName() + "-rt");
    FilePath wbPath = path.merge(c.getModuleName() + "-wb");
    fs.makeDir(rtPath, null);

    // The root build files go in the base folder, one level above the module folder.
    NewModuleWizard.createRootGradleFiles(new FilePath(c.getBaseDir()), c.getVendor(), c.getVendorVersion());
    // The runtime build file is named after the module; for example, "acme-rt.gradle" in acme-rt.
    doGradle(new XWriter(fs.makeFile(rtPath.merge(c.getModuleName() + "-rt.gradle"), null).getOutputStream()), true, hasWb);
    if (hasWb)
      doGradle(new XWriter(fs.makeFile(wbPath.merge(c.getModuleName() + "-wb.gradle"), null).getOutputStream()), false, false);

    // module files
    codegen("module-include.xml", null, "module-include.xml", rtPath);
    codegen("module.palette", null, "module.palette", rtPath);
    // The permissions file is copied unchanged from the wbutil module rather than generated from a
    // template.
    copyPermissions(fs.makeFile(rtPath.merge("module-permissions.xml"), null));
    codegen("moduleTest-include.xml", null, "moduleTest-include.xml", rtPath);

    // runtime classes
    String pack = c.getBasePackage();
    // With a package such as "com.acme", the class lands at
    // acme-rt/src/com/acme/BAcmeNetwork.java.
    codegen("BNfooNetwork.template", pack, "B" + prefix + "Network.java", rtPath);
    codegen("BNfooDevice.template", pack, "B" + prefix + "Device.java", rtPath);
    codegen("BNfooDeviceFolder.template", pack, "B" + prefix + "DeviceFolder.java", rtPath);
    // The message factory goes in the comm subpackage and, unlike the component classes, has no B
    // prefix.
    codegen("NfooMessageFactory.template", pack + ".comm", prefix + "MessageFactory.java", rtPath);
    if (c.isDeviceManagerDiscovery())
      codegen("BNfooDiscoveryLeaf.template", pack + ".discover", "B" + prefix + "DiscoveryLeaf.java", rtPath);
    if (c.isEnablePoints())
    {
      codegen("BNfooPointDeviceExt.template", pack + ".point", "B" + prefix + "PointDeviceExt.java", rtPath);
      codegen("BNfooPointFolder.template", pack + ".point", "B" + prefix + "PointFolder.java", rtPath);
      codegen("BNfooProxyExt.template", pack + ".point", "B" + prefix + "ProxyExt.java", rtPath);
      // The point discovery leaf sits inside the points block, so it is never generated without
      // points.
      if (c.isPointManagerDiscovery())
        codegen("BNfooPointDiscoveryLeaf.template", pack + ".discover", "B" + prefix + "PointDiscoveryLeaf.java", rtPath);
    }
    // The test class goes under srcTest in a package prefixed with "test.", for example
    // srcTest/test/com/acme.
    codegenTest("BNfooDriverTest.template", "test." + pack, "B" + prefix + "DriverTest.java", rtPath);

    // workbench classes
    if (hasWb)
    {
      // The workbench module-include comes from its own template but keeps the usual file name.
      codegen("module-include-wb.xml", null, "module-include.xml", wbPath);
      copyPermissions(fs.makeFile(wbPath.merge("module-permissions.xml"), null));
      if (c.isCustomDevMgr())
        codegen("BNfooDeviceManager.template", pack + ".ui", "B" + prefix + "DeviceManager.java", wbPath);
      if (c.isCustomPntMgr())
        codegen("BNfooPointManager.template", pack + ".ui", "B" + prefix + "PointManager.java", wbPath);
    }
    return path;
  }

  @Override
  protected void doGradleDependances(XWriter out, boolean rt)
    throws Exception
  {
    out.w("dependencies {\n");
    // Every dependency is pinned to version 4.0; the baja and nre dependencies are shared by both
    // build files.
    out.w("  compile \"Tridium:baja:4.0\"\n");
    out.w("  compile \"Tridium:nre:4.0\"\n");
    if (rt)
    {
      out.w("  compile \"Tridium:control-rt:4.0\"\n");
      out.w("  compile \"Tridium:driver-rt:4.0\"\n");
      out.w("  compile \"Tridium:ndriver-rt:4.0\"\n");
      // HTTP adds net-rt and Serial adds serial-rt, while TCP and UDP add no dependency.
      if (config.isHttpSelected())
        out.w("  compile \"Tridium:net-rt:4.0\"\n");
      if (config.isSerialSelected())
        out.w("  compile \"Tridium:serial-rt:4.0\"\n");
    }
    else
    {
      out.w("  compile \"Tridium:bajaui-wb:4.0\"\n");
      out.w("  compile \"Tridium:workbench-wb:4.0\"\n");
      out.w("  compile \"Tridium:driver-wb:4.0\"\n");
      out.w("  compile \"Tridium:ndriver-wb:4.0\"\n");
      // The workbench build depends on the sibling runtime project, for example ":acme-rt".
      out.w("  compile project(\":" + config.getModuleName() + "-rt\")\n");
    }
    out.w("}\n\n");
  }

  private void copyPermissions(BIFile out)
    throws Exception
  {
    BIFile in = (BIFile)BOrd.make("module://wbutil/rc/module-permissions.xml").get();
    // try-with-resources closes both streams even when the pipe fails.
    try (OutputStream dest = out.getOutputStream(); InputStream src = in.getInputStream())
    {
      FileUtil.pipe(src, dest);
    }
  }

  /**
   * With a null package the file goes straight into fp, as for the module files; otherwise it goes
   * under fp/src in the package's folders.
   */
  private void codegen(String template, String pack, String outFileName, FilePath fp)
    throws Exception
  {
    codegen(template, pack == null ? fp : packageToPath(fp.merge("src"), pack), outFileName);
  }

  private void codegenTest(String template, String pack, String outFileName, FilePath fp)
    throws Exception
  {
    // Test sources always go under srcTest.
    codegen(template, packageToPath(fp.merge("srcTest"), pack), outFileName);
  }

  private void codegen(String template, FilePath dir, String outFileName)
    throws Exception
  {
    // Templates are read from the devkit's ndriver template folder and run through the generator
    // built in generateFiles.
    BIFile in = (BIFile)BOrd.make(codeTemplatesPath + template).get();
    BIFile out = BFileSystem.INSTANCE.makeFile(dir.merge(outFileName), null);
    cg.process2(in.getInputStream(), out.getOutputStream());
  }

  private static FilePath packageToPath(FilePath p, String pack)
  {
    // Each dot-separated package part becomes one folder; for example, "com.acme.ui" gives
    // p/com/acme/ui.
    for (String part : TextUtil.split(pack, '.'))
      p = p.merge(part);
    return p;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final String codeTemplatesPath = "module://devkit/templates/ndriver/";

  /**
   * Both fields are replaced on each generateFiles call and are unset before the first.
   */
  CodeGen cg;
  NDriverConfiguration config;

  /**
   * Built once in the constructor and reused each time stepTo shows them.
   */
  BWidget commStep;
  BWidget deviceStep;
  BWidget pointStep;

  BCheckBox httpCheckBox = new BCheckBox("HTTP");
  BCheckBox tcpCheckBox = new BCheckBox("TCP/IP");
  BCheckBox udpCheckBox = new BCheckBox("UDP/IP");
  BCheckBox serialCheckBox = new BCheckBox("Serial");
  BCheckBox unsolicitedCheckBox = new BCheckBox(lex.getText("ndriver.processUnsolicited"));
  BCheckBox customDevMgrCheckBox = new BCheckBox(lex.getText("ndriver.customDeviceManager"));
  BCheckBox deviceDiscoveryCheckBox = new BCheckBox(lex.getText("ndriver.deviceDiscovery"));
  /**
   * Points start out selected; the point manager and point discovery choices count only while
   * points stay selected.
   */
  BCheckBox enablePointsCheckBox = new BCheckBox(lex.getText("ndriver.enablePoints"), true);
  BCheckBox customPntMgrCheckBox = new BCheckBox(lex.getText("ndriver.customPointManager"));
  BCheckBox pointDiscoveryCheckBox = new BCheckBox(lex.getText("ndriver.pointDiscovery"));
}
