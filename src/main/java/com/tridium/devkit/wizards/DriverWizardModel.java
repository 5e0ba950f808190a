/*
 * Shared base for driver wizard models: builds the module-details step, keeps the base package
 * field in step with vendor and module name, validates that step and writes a Gradle build script.
 * buildModuleDetailsStep stores its page in step0, and its NameModel and VendorModel rebuild
 * basePackage from newVendor and newModuleName on every edit. Defaults for directory and author
 * come from driverWizard.opts, and saveOpt writes them back. doGradle emits the script from the
 * field values, leaving dependencies to subclasses through doGradleDependances.
 */
package com.tridium.devkit.wizards;

import com.tridium.devkit.codegen.NameUtilFromLonGen;
import com.tridium.workbench.tools.NewModuleWizard;

import java.util.Iterator;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.TextModel;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.workbench.BWbShell;
import javax.baja.xml.XWriter;

/**
 * DriverWizardModel contains the parts shared by the driver wizards.
 *
 */
public abstract class DriverWizardModel
  extends WizardModel
{

  public DriverWizardModel(BWbShell shell, NewDriverWizard2 driverWizard)
  {
    this.shell = shell;
    this.driverWizard = driverWizard;
  }

  /**
   * Build the module details step.
   */
  void buildModuleDetailsStep(String title, String description)
  {
    // The browse action is given the directory, vendor and version fields it may update.
    BButton button = new BButton(new NewModuleWizard.Browse(shell, moduleDir, vendor, version));
    button.setButtonStyle(BButtonStyle.toolBar);
    BGridPane dir = new BGridPane(2);
    dir.add(null, moduleDir);
    dir.add(null, button);
    BGridPane dirSection = new BGridPane(1);
    dirSection.add(null, new BLabel(NewModuleWizard.lexModuleDir));
    dirSection.add(null, dir);
    // The models are set before vendor text is assigned below, so that assignment passes through
    // VendorModel.
    moduleName.setModel(new NameModel());
    vendor.setModel(new VendorModel());

    moduleDir.setText(getInitialBaseDir());
    FilePath moduleDirPath = new FilePath(moduleDir.getText());
    // Vendor and version are read from the vendor Gradle file under the chosen directory; a null
    // result leaves the field's default.
    String vendorStr = NewModuleWizard.getVendorFromVendorGradle(moduleDirPath);
    if (vendorStr != null)
    {
      vendor.setText(vendorStr);
    }
    String versionStr = NewModuleWizard.getVersionFromVendorGradle(moduleDirPath);
    if (versionStr != null)
    {
      version.setText(versionStr);
    }
    author.setText(getInitialAuthor());

    // layout grid
    BGridPane detailsGrid = new BGridPane(2);
    detailsGrid.add(null, new BLabel(NewModuleWizard.lexModuleName));
    detailsGrid.add(null, moduleName);

    detailsGrid.add(null, new BLabel(NewModuleWizard.lexPrefSymbol));
    detailsGrid.add(null, prefSymbol);

    detailsGrid.add(null, new BLabel(NewModuleWizard.lexDescription));
    detailsGrid.add(null, moduleDescription);

    detailsGrid.add(null, new BLabel(NewModuleWizard.lexVendor));
    detailsGrid.add(null, vendor);

    detailsGrid.add(null, new BLabel(NewModuleWizard.lexVersion));
    detailsGrid.add(null, version);

    detailsGrid.add(null, new BLabel(lexAuthor));
    detailsGrid.add(null, author);

    detailsGrid.add(null, new BLabel(lexBasePackage));
    detailsGrid.add(null, basePackage);

    BGridPane mainGrid = new BGridPane(1);
    mainGrid.setHalign(BHalign.left);
    mainGrid.setValign(BValign.top);
    mainGrid.setRowGap(10);
    mainGrid.add(null, dirSection);
    mainGrid.add(null, detailsGrid);

    BEdgePane edge = new BEdgePane();
    edge.setTop(new BWizardHeader(banner, title, description));
    edge.setCenter(new BBorderPane(mainGrid, 10, 10, 10, 10));
    step0 = edge;
  }

  class VendorModel extends TextModel
  {
    protected void textModified()
    {
      String text = getText();
      // Empty vendor text falls back to "yourCompany", so basePackage becomes "com.yourCompany."
      // plus the current module part.
      newVendor = formatString(text, "yourCompany");
      updateBasePackage();
    }
  }

  class NameModel extends TextModel
  {
    protected void textModified()
    {
      String text = getText();
      newModuleName = formatString(text, "yourDriverX");
      updateBasePackage();
    }
  }

  private void updateBasePackage()
  {
    // Both parts keep their last formatted value, so editing one field leaves the other's part
    // unchanged; the starting values match the default basePackage text.
    basePackage.setText("com." + newVendor + "." + newModuleName);
  }

  String newVendor = "acmeCo";
  String newModuleName = "ultimateDriver";

  public static String formatString(String in, String def)
  {
    // A null input would throw here; only non-empty text is converted to a Java name.
    if (in.length() == 0) return def;
    return NameUtilFromLonGen.toJavaName(in, false);
  }

  void stepToSelectStep()
  {
    // Resets the owning wizard and returns this model to its first step.
    driverWizard.init();
    currentStep = 0;
  }

  void validateModuleDetail()
  {
    if (moduleDir.getText().length() == 0)
      throw new BajaRuntimeException("Module directory is not valid.");
    // The FilePath is built and discarded; any exception its constructor raises for the text
    // reaches the caller.
    new FilePath(moduleDir.getText());
    if (moduleName.getText().length() == 0)
      throw new BajaRuntimeException("Module name is not valid.");
    if (prefSymbol.getText().length() == 0)
      throw new BajaRuntimeException("Preferred symbol is not valid.");
    // Together with the check above, the preferred symbol must be 1 to 8 characters long.
    if (prefSymbol.getText().length() > 8)
      throw new BajaRuntimeException("Preferred symbol is too long.");
    if (vendor.getText().length() == 0)
      throw new BajaRuntimeException("Vendor is not valid.");
    if (basePackage.getText().length() == 0)
      throw new BajaRuntimeException("Base package is not valid.");
    // The limit -1 keeps trailing empty parts, so "com.acme." gives "com", "acme" and "" and the
    // empty part is rejected, as is a leading dot.
    String[] packageParts = basePackage.getText().split("\\.", -1);
    for (String packageName : packageParts)
    {
      if (packageName.length() == 0)
        throw new BajaRuntimeException("Base package is not valid.");
      if (Character.isJavaIdentifierStart(packageName.charAt(0)) == false)
      {
        throw new BajaRuntimeException("Package name cannot start with " + packageName.charAt(0) + ".");
      }
      
      // Code points are checked rather than chars, so a surrogate pair is judged as one character.
      for (Iterator<Integer> iterator = packageName.codePoints().iterator(); iterator.hasNext(); )
      {
        int cp = iterator.next();
        if (Character.isJavaIdentifierPart(cp) == false)
        {
          throw new BajaRuntimeException("Package name cannot contain " + new String(Character.toChars(cp)) + ".");
        }
      }
    }
  }

  /**
   * Fields go into the script as typed except the symbol and module name, which pass through
   * formatString; with rt the profile is rt plus a "-wb" part when hasWb, else wb only. The writer
   * is closed at the end, so callers must not reuse it.
   */
  protected void doGradle(XWriter out, boolean rt, boolean hasWb)
    throws Exception
  {
    out.w("/*\n");
    out.w(" * ").w(NewModuleWizard.getCopyrightStatement(vendor.getText())).w("\n");
    out.w(" */\n");
    out.w("description = \"").w(moduleDescription.getText()).w("\"\n");
    out.w("\n");
    out.w("ext {\n");
    // Here the name only has spaces removed, whereas moduleName below goes through formatString
    // with default "foo".
    out.w("  name            = \"").w(moduleName.getText().trim().replace(" ","")).w("\"\n");
    out.w("  project.group   = \"").w(vendor.getText().trim().replace(" ","")).w("\"\n");
    out.w("  project.version = \"").w(version.getText().trim()).w("\"\n");
    out.w("}\n");
    out.w("\n");
    out.w("niagaraModule {\n");
    String symbol = formatString(prefSymbol.getText(), "x");
    out.w("  preferredSymbol = \"").w(symbol).w("\"\n");
    out.w("  moduleName = \"").w(moduleName()).w("\"\n");
    if (rt)
    {
      out.w("  runtimeProfile = \"rt\"\n");
      if (hasWb)
      {
        out.w("\n");
        out.w("  modulePart {\n");
        out.w("         name = \"").w(moduleName()).w("-wb\"\n");
        out.w("         runtimeProfile = \"wb\"\n");
        out.w("   }\n");
      }
    }
    else
    {
      out.w("  runtimeProfile = \"wb\"\n");
    }
    out.w("}\n");
    out.w("\n");
    // Dependencies go between the niagaraModule block and the test jar block.
    doGradleDependances(out, rt);
    out.w("moduleTestJar {\n  from('srcTest') {\n  }\n}\n");
    out.close();
  }
    
  /**
   * Writes nothing here; subclasses override it to add their dependency block.
   */
  protected void doGradleDependances(XWriter out, boolean rt) throws Exception
  {
  }

  String getInitialBaseDir()
  {
    // An empty saved directory falls back to the Niagara user home, turned into a file path's
    // body.
    String baseDir = driverWizard.opts.getBaseDir();
    if (baseDir.length() == 0)
    {
      baseDir = BFileSystem.INSTANCE.localFileToPath(Sys.getNiagaraUserHome()).getBody();
    }
    return baseDir;
  }

  String getInitialAuthor()
  {
    String authorName = driverWizard.opts.getAuthor();
    if (authorName.length() == 0)
    {
      // An empty saved author falls back to the user.name system property, or "author" if that is
      // unset.
      authorName = System.getProperty("user.name", "author");
    }
    return authorName;
  }

  void saveOpt()
  {
    // The typed directory and author become the defaults getInitialBaseDir and getInitialAuthor
    // offer next time.
    driverWizard.opts.setBaseDir(moduleDir.getText());
    driverWizard.opts.setAuthor(author.getText());
    driverWizard.opts.save();
  }

  String moduleName()
  {
    return formatString(this.moduleName.getText(), "foo");
  }

  static UiLexicon lex = UiLexicon.makeUiLexicon(DriverWizardModel.class);
  static BImage banner = BImage.make("module://icons/x32/newModule.png");
  static final String lexAuthor = lex.getText("driver.author");
  static final String lexBasePackage = lex.getText("driver.basePackage");

  NewDriverWizard2 driverWizard;
  BWbShell shell;
  int currentStep = 0;
  StringBuffer driverName;
  BWidget step0;

  // the model
  BTextField moduleDir = new BTextField("", 60);
  BTextField moduleName = new BTextField("Ultimate Driver", 20);
  String formattedName = null;
  BTextField prefSymbol = new BTextField("ud", 20);
  BTextField moduleDescription = new BTextField("", 50);
  BTextField vendor = new BTextField("Acme Co", 50);
  BTextField version = new BTextField("1.0", 10);
  BTextField author = new BTextField("Anonymous", 50);
  BTextField basePackage = new BTextField("com.acmeCo.ultimateDriver", 50);
}
