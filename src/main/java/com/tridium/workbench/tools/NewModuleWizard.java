/*
 * Collects a module folder, name, preferred symbol, description, vendor and version on one wizard
 * page. On finish, it writes build scripts as UTF-8 text through the Baja file system. The Browse
 * command fills vendor and version from an existing vendor.gradle in the chosen folder. finish
 * writes vendor.gradle and the environment file in the folder, then
 * <name>/<name>-rt/<name>-rt.gradle beneath it, creating parent folders first.
 */
package com.tridium.workbench.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * NewModuleWizard makes the source tree of a new module: in the modules folder, the root build
 * files (the vendor's name and version, the build environment), and the module's folder with its
 * build file.
 */
public class NewModuleWizard
  extends WizardModel
{
  /** Open the wizard over the shell. */
  public static void kickIt(BWbShell shell)
  {
    BWizard.open(shell, new NewModuleWizard(shell));
  }

  public NewModuleWizard(BWbShell shell)
  {
    this.shell = shell;
  }

  public String getTitle() { return lex.getText("newModule.title"); }

  public void init()
  {
    // A two-column grid pairs each label with its field; the folder cell nests its own two-column
    // grid holding the text field and the Browse button.
    BGridPane grid = new BGridPane(2);
    grid.add(null, new BLabel(lexModuleDir));
    BGridPane dir = new BGridPane(2);
    dir.add(null, moduleDir);
    // Browse is given these same field instances so it can set vendor and version text in place.
    dir.add(null, new javax.baja.ui.BButton(new Browse(shell, moduleDir, vendor, version)));
    grid.add(null, dir);
    grid.add(null, new BLabel(lexModuleName));
    grid.add(null, moduleName);
    grid.add(null, new BLabel(lexPrefSymbol));
    grid.add(null, prefSymbol);
    grid.add(null, new BLabel(lexDescription));
    grid.add(null, description);
    grid.add(null, new BLabel(lexVendor));
    grid.add(null, vendor);
    grid.add(null, new BLabel(lexVersion));
    grid.add(null, version);
    update(grid, CAN_FINISH);
  }

  /** Write the module's tree. */
  public boolean finish()
  {
    try
    {
      // Every input is trimmed before use; an empty module name is refused with the label text as
      // its message, and the catch below wraps that.
      FilePath root = new FilePath(moduleDir.getText().trim());
      String name = moduleName.getText().trim();
      if (name.isEmpty()) throw new IllegalArgumentException(lexModuleName);
      createRootGradleFiles(root, vendor.getText().trim(), version.getText().trim());
      // For module name foo under folder /m, this writes /m/foo/foo-rt/foo-rt.gradle, after the
      // root files are done.
      write(root.merge(name).merge(name + "-rt").merge(name + "-rt.gradle"),
        "/*\n * " + getCopyrightStatement(vendor.getText().trim()) + "\n */\n\n"
        + "moduleName = \"" + name + "\"\n"
        + "preferredSymbol = \"" + prefSymbol.getText().trim() + "\"\n"
        + "description = \"" + description.getText().trim() + "\"\n"
        + "runtimeProfile = \"rt\"\n");
      return true;
    }
    catch (Exception e)
    {
      // Every failure, including the empty-name check, is rethrown unchecked with the raw module
      // name text, so finish either returns true or throws.
      throw new IllegalStateException("Cannot make module " + moduleName.getText(), e);
    }
  }

  /** The copyright line of the vendor's files. */
  public static String getCopyrightStatement(String vendor)
  {
    // The year is the calendar year at the moment of writing, taken from the default calendar.
    return "Copyright " + Calendar.getInstance().get(Calendar.YEAR) + " " + vendor + ". All Rights Reserved.";
  }

  /** The vendor the modules folder's vendor build file names; null when it has none. */
  public static String getVendorFromVendorGradle(FilePath moduleDir) { return readVendorGradle(moduleDir, "vendor"); }

  /** The version the modules folder's vendor build file names; null when it has none. */
  public static String getVersionFromVendorGradle(FilePath moduleDir) { return readVendorGradle(moduleDir, "vendorVersion"); }

  private static String readVendorGradle(FilePath moduleDir, String key)
  {
    BIFile file = BFileSystem.INSTANCE.findFile(moduleDir.merge("vendor.gradle"));
    if (file == null) return null;
    try (InputStream in = file.getInputStream())
    {
      // Matches text like gradle.ext.vendor = "X" and returns the first quoted value; key vendor
      // does not match a vendorVersion line, because the key must be followed by optional spaces
      // and an equals sign.
      Matcher m = Pattern.compile("gradle\\.ext\\." + key + "\\s*=\\s*\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      return m.find() ? m.group(1) : null;
    }
    catch (IOException e)
    {
      // An unreadable file counts the same as a missing one, so Browse leaves the field's current
      // text as it is.
      return null;
    }
  }

  /** Write the modules folder's root build files: the vendor's and the build environment's. */
  public static void createRootGradleFiles(FilePath moduleRoot, String vendor, String version)
    throws IOException
  {
    // The lines are written in the form readVendorGradle parses, so a later Browse to this folder
    // fills vendor and version back in.
    write(moduleRoot.merge("vendor.gradle"),
      "/*\n * " + getCopyrightStatement(vendor) + "\n */\n"
      + "gradle.ext.vendor = \"" + vendor + "\"\n"
      + "gradle.ext.vendorVersion = \"" + version + "\"\n");
    GradleFileUtil.createEnvironmentGradle(moduleRoot, vendor);
  }

  private static void write(FilePath path, String text)
    throws IOException
  {
    BFileSystem fs = BFileSystem.INSTANCE;
    // Parent folders are made on the local disk first, so a module folder that does not exist yet
    // can still be written.
    fs.pathToLocalFile(path).getParentFile().mkdirs();
    BIFile file = fs.makeFile(path, null);
    try (OutputStream out = file.getOutputStream()) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
  }

  /** Picks the modules folder; the vendor and version fields take what its vendor build file says. */
  public static class Browse
    extends Command
  {
    public Browse(BWidget owner, BTextField moduleDir, BTextField vendor, BTextField version)
    {
      super(owner, lex, "newModule.browse");
      this.moduleDir = moduleDir;
      this.vendor = vendor;
      this.version = version;
    }

    public CommandArtifact doInvoke()
    {
      // A cancelled chooser gives null and leaves all fields untouched.
      BOrd ord = BDirectoryChooser.make(getOwner()).show();
      if (ord == null) return null;
      String s = ord.toString();
      // A leading file: scheme is stripped, so the text field gets the path body rather than the
      // ord text.
      FilePath dir = new FilePath(s.startsWith("file:") ? s.substring(5) : s);
      moduleDir.setText(dir.getBody());
      String v = getVendorFromVendorGradle(dir);
      if (v != null) vendor.setText(v);
      v = getVersionFromVendorGradle(dir);
      if (v != null) version.setText(v);
      return null;
    }

    private final BTextField moduleDir, vendor, version;
  }

  static final Lexicon lex = Lexicon.make("wbutil");
  public static final String lexModuleDir = lex.getText("newModule.moduleDir");
  public static final String lexModuleName = lex.getText("newModule.moduleName");
  public static final String lexPrefSymbol = lex.getText("newModule.prefSymbol");
  public static final String lexDescription = lex.getText("newModule.description");
  public static final String lexVendor = lex.getText("newModule.vendor");
  public static final String lexVersion = lex.getText("newModule.version");

  private final BWbShell shell;
  private final BTextField moduleDir = new BTextField("", 40);
  private final BTextField moduleName = new BTextField("", 20);
  private final BTextField prefSymbol = new BTextField("", 8);
  private final BTextField description = new BTextField("", 40);
  private final BTextField vendor = new BTextField("", 20);
  /**
   * Version starts as 1.0; the other fields start empty.
   */
  private final BTextField version = new BTextField("1.0", 8);
}
