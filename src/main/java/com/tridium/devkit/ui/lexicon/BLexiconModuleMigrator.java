package com.tridium.devkit.ui.lexicon;

import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.sys.module.BModuleFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * Workbench view that copies selected module jars into a destination folder, rewriting each
 * META-INF/module.xml and normalising the manifest entry name. Modules holding class files are
 * rejected.
 */
@NiagaraSlots(actions = {
  @NiagaraAction(name = "migrateModule", flags = 4)
})
public class BLexiconModuleMigrator extends BWbView
{
  ////////////////////////////////////////////////////////////////
  // Action: migrateModule - Button or Command Invoked
  ////////////////////////////////////////////////////////////////

  public void migrateModule()
  { invoke(migrateModule, null, null); }

  /**
   * Invoke the migrate action on this view.
   */
  public static final Action migrateModule = newAction(4, null);

  ////////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////////

  /**
   * Get the <code>Type</code> of this object.
   *
   * @return A <code>Type</code> instance which is the type id for this object.
   */
  @Override
  public Type getType()
  { return TYPE; }

  /**
   * The static <code>Type</code> instance for this class.
   */
  public static final Type TYPE = Sys.loadType(BLexiconModuleMigrator.class);

  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  // Module Migrator specific controls
  BLexiconTool tool;

  BTextField moduleDestinationField;
  BTextField versionField;

  ////////////////////////////////////////////////////////////////
  // View Construction
  ////////////////////////////////////////////////////////////////

  /**
   * Method overridden from BWbView that is invoked when the view
   * is opened.  We do all of our GUI initialization in this method.
   *
   * @param value The object provided to the view.  In this case,
   *              an instance of a BLexiconTool.
   * @param cx Context object
   */
  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    // The value must be a BLexiconTool; any other object fails this cast with a
    // ClassCastException.
    tool = (BLexiconTool) value;

    // Initialize the destination field.
    BGridPane moduleDestinationPane = new BGridPane(3);
    // destinationFolder starts as the user home, so the empty string is used only if it has been
    // set to null.
    String defaultDestination = (destinationFolder == null) ? "" : destinationFolder.getAbsolutePath();
    moduleDestinationField = new BTextField(defaultDestination, 40, true);
    moduleDestinationPane.add(null, new BLabel(Lexicon.make("devkit").getText("lexiconModuleMigrator.view.destination") + ": "));
    moduleDestinationPane.add(null, moduleDestinationField);

    // When a user click this button display a file browser and set
    // the moduleDestinationField to the selected file
    changeDestinationCommand = new Command(this, Lexicon.make("devkit").module, "commands.changeDestination")
    {
      @Override
      public CommandArtifact doInvoke()
      {
        doChangeDestination();
        return null;
      }
    };

    BButton changeDestinationButton = new BButton(changeDestinationCommand, true, true);
    moduleDestinationPane.add(null, changeDestinationButton);

    // Initialize the module version field.
    versionField = new BTextField("", 15, true);
    moduleDestinationPane.add(null, new BLabel(Lexicon.make("devkit").getText("lexiconModuleMigrator.view.version") + ": "));
    moduleDestinationPane.add(null, versionField);

    // Button to bring up the module file chooser.
    selectModulesCommand = new Command(this, Lexicon.make("devkit").module, "commands.selectModuleMigrate")
    {
      @Override
      public CommandArtifact doInvoke()
      {
        doSelectModules();
        return null;
      }
    };

    BButton selectionButton = new BButton(selectModulesCommand, true, true);

    BFlowPane selectionPane = new BFlowPane();
    selectionPane.setAlign(BHalign.center);
    selectionPane.add(null, selectionButton);

    // Table to hold the name of jar modules and their folder locations.
    String[] cols = { "",
      Lexicon.make("devkit").getText("lexiconModuleMigrator.source"),
      Lexicon.make("devkit").getText("lexiconModuleMigrator.path")
    };

    tableModel = new DefaultTableModel(cols);
    table = new BTable(new DynamicTableModel(tableModel, new int[] {
      0, 1, 2
    }));

    ////////////////////////////////////////////////////////////////
    // Buttons and Commands
    ////////////////////////////////////////////////////////////////

    // Enable multiple selection
    table.setMultipleSelection(true);

    // Make the migrate button for this view.
    migrateCommand = new Command(this, Lexicon.make("devkit").module, "commands.migrate")
    {
      @Override
      public CommandArtifact doInvoke()
      {
        doMigrateModule();
        return null;
      }
    };

    BButton buildButton = new BButton(migrateCommand, true, true);
    BFlowPane buttonPane = new BFlowPane();
    buttonPane.setAlign(BHalign.center);
    buttonPane.add(null, buildButton);

    // Assemble the three subcomponents of the view: destination, selection, and the main jar file table.
    BGridPane topPane = new BGridPane(1);
    topPane.setRowGap(30);
    topPane.setHalign(BHalign.left);
    topPane.add(null, moduleDestinationPane);
    topPane.add(null, selectionPane);

    BEdgePane mainPane = new BEdgePane();
    mainPane.setTop(new BBorderPane(topPane));
    mainPane.setCenter(table);
    mainPane.setBottom(new BBorderPane(buttonPane));

    // Check if a destination was previously set
    if ((tool.migrateModuleDestination != null) && (tool.migrateModuleDestination.length() > 0))
    {
      moduleDestinationField.setText(tool.migrateModuleDestination);
    }

    // Check if a version was previously set
    if ((tool.migrateModuleVersion != null) && (tool.migrateModuleVersion.length() > 0))
    {
      versionField.setText(tool.migrateModuleVersion);
    }

    // Rows are rebuilt from the tool's saved selection, so modules chosen earlier reappear when
    // the view is loaded again.
    for (File source : tool.selectedFiles)
    {
      String[] row = new String[] {
        "",
        source.getName(),
        source.getAbsolutePath()
      };

      tableModel.addRow(row);
    }

    // update the view so it gets repainted
    setContent(mainPane);
  }

  ////////////////////////////////////////////////////////////////
  // Associate Files with Module
  ////////////////////////////////////////////////////////////////

  /**
   * Called when they push the "Change Destination" button.
   */
  public void doChangeDestination()
  {
    BIFile file;
    try
    {
      file = BFileChooserDialog.chooseFile(this, null,
        Lexicon.make("devkit").getText("lexiconModuleMigrator.destinationChooser.browser.title"),
        Lexicon.make("devkit").getText("lexiconModuleMigrator.destinationChooser.browser.message"),
        BFileSystem.INSTANCE.makeDir(BFileSystem.INSTANCE.localFileToPath(destinationFolder), null),
        IFileFilter.directory,
        IFileFilter.directory);
    }
    catch (IOException e)
    {
      BDialog.error(this, Lexicon.make("devkit").getText("lexiconModuleMigrator.destinationChooser.error.io"));
      return;
    }

    // if they hit cancel (instead of select) then this will be null
    if (file == null)
    {
      return;
    }

    // Resolve the chosen directory to a local file
    FilePath fp = file.getFilePath();
    File destination = BFileSystem.INSTANCE.pathToLocalFile(fp);

    // Update internal file reference, set the the module destination field
    destinationFolder = destination;

    moduleDestinationField.setText(destinationFolder.getAbsolutePath());
  }

  /**
   * Called when they push the "Select Modules" button.
   */
  public void doSelectModules()
  {
    BIFile[] files;
    try
    {
      if (tool.migrateModuleSourceFolder == null)
      {
        tool.migrateModuleSourceFolder = new File(Sys.getNiagaraHome(), "modules");
      }

      files = BFileChooserDialog.chooseFiles(this, null,
        Lexicon.make("devkit").getText("lexiconModuleMigrator.moduleChooser.browser.title"),
        Lexicon.make("devkit").getText("lexiconModuleMigrator.moduleChooser.browser.message"),
        BFileSystem.INSTANCE.makeDir(BFileSystem.INSTANCE.localFileToPath(tool.migrateModuleSourceFolder), null),
        MODULE_FILTER,
        MODULE_FILTER);
    }
    catch (IOException e)
    {
      BDialog.error(this, Lexicon.make("devkit").getText("lexiconModuleMigrator.moduleChooser.error.io"));
      return;
    }

    // Processing stops at the first null entry or failed check, and later files are dropped. Rows
    // added before that point stay in the table.
    for (BIFile file : files)
    {
      // stop on an empty selection entry
      if (file == null)
      {
        return;
      }

      if (!(file instanceof BModuleFile))
      {
        Object[] messageArgs = new Object[] { file.getFileName() };
        BDialog.error(this, Lexicon.make("devkit").getText("lexiconModuleMigrator.moduleChooser.error.jar", messageArgs));
        return;
      }

      // Strip the ".jar" extension to get the module name
      String moduleName = file.getFileName();
      int end = moduleName.indexOf(".jar");
      moduleName = moduleName.substring(0, end);

      // Resolve the selected module to a local file
      FilePath fp = file.getFilePath();
      File source = BFileSystem.INSTANCE.pathToLocalFile(fp);

      // if we're selecting a local file AND a module of the same
      // name already exists in the destination then report it
      if (fp.isAbsolute() && fp.getScheme().equalsIgnoreCase("file"))
      {
        File destination = new File(destinationFolder, moduleName + ".jar");
        if (destination.exists())
        {
          Object[] messageArgs = new Object[] { destination.getName() };
          BDialog.error(this, Lexicon.make("devkit").getText("lexiconModuleMigrator.destinationChooser.error.exists", messageArgs));
          return;
        }
      }

      // Check the selected module contents are valid for a Niagara module
      if (!isExistingModuleValid(file))
      {
        return;
      }

      // safety check in case the view wasn't loaded
      if (tableModel == null)
      {
        BDialog.error(BLexiconModuleMigrator.this, Lexicon.make("devkit").getText("lexiconModuleMigrator.destinationChooser.error.table"));
        return;
      }

      // If the selected file is not in the table then add it using the file reference
      if (tool.selectedFiles.add(source))
      {
        String[] row = new String[] {
          "",
          source.getName(),
          source.getAbsolutePath()
        };
        tableModel.addRow(row);
      }
      // Set the source folder to the last selection
      tool.migrateModuleSourceFolder = new File(source.getParent());
    }
    tableModel.updateTable(true);
  }

  /**
   * Writes instances of a ZipEntry from an existing module to the destination ZipOutputStream.
   **/
  private void writeToDestinationZip(ZipOutputStream zos, ZipFile sourceModule, ZipEntry sourceEntry)
  {
    try
    {
      // Case is ignored because jars may spell the META-INF folder either way. The manifest is
      // regenerated rather than copied.
      if (sourceEntry.getName().equalsIgnoreCase("meta-inf/module.xml"))
      {
        XElem moduleXml = generateModuleXml(sourceModule, sourceEntry);
        zos.putNextEntry(new ZipEntry("META-INF/module.xml"));
        XWriter xwriter = new XWriter(zos);
        xwriter.write("<?xml version='1.0'?>\n");
        moduleXml.write(xwriter);
        xwriter.flush();
        zos.closeEntry();
      }
      else
      {
        // zip entry directories have varying capitalizations and casing
        if (sourceEntry.getName().equalsIgnoreCase("meta-inf/manifest.mf"))
        {
          zos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        }
        else
        {
          ZipEntry destinationEntry = new ZipEntry(sourceEntry);
          destinationEntry.setCompressedSize(-1);
          zos.putNextEntry(destinationEntry);
        }

        InputStream in = sourceModule.getInputStream(sourceEntry);
        byte[] buffer = new byte[512];
        // The copy loop depends on available() reporting unread bytes. Each read is written out
        // with its own length, so a partial last buffer, for example 100 of 512 bytes, is copied
        // exactly.
        while (0 < in.available())
        {
          int read = in.read(buffer);
          zos.write(buffer, 0, read);
        }
        in.close();
        zos.closeEntry();
      }
    }
    catch (Exception e)
    {
      // The entry is copied inside a stream lambda, which cannot throw checked exceptions, so
      // failures are wrapped. doMigrateModule then reports them for that module.
      throw new RuntimeException(e);
    }
  }

  /**
   * Generates a module manifest from the source module's module.xml.
   **/
  private XElem generateModuleXml(ZipFile moduleJar, ZipEntry zipEntry)
  {
    XElem rootElem = new XElem("module");
    // Establish the top level module properties in the module.xml using the existing manifest
    try (InputStream inputStream = moduleJar.getInputStream(zipEntry))
    {
      XElem manifest = XParser.make(inputStream).parse();
      // Copy Module properties
      rootElem.addAttr("name", manifest.attrValue(manifest.attrIndex("name")));
      rootElem.addAttr("bajaVersion", "0");
      rootElem.addAttr("vendor", manifest.attrValue(manifest.attrIndex("vendor")));
      // A non-empty version field replaces the source vendorVersion for every migrated module.
      String newVersion = versionField.getText();
      if (newVersion.length() > 0)
      {
        rootElem.addAttr("vendorVersion", versionField.getText());
      }
      else
      {
        rootElem.addAttr("vendorVersion", manifest.attrValue(manifest.attrIndex("vendorVersion")));
      }
      rootElem.addAttr("description", manifest.attrValue(manifest.attrIndex("description")));
      rootElem.addAttr("preferredSymbol", manifest.attrValue(manifest.attrIndex("preferredSymbol")));
      rootElem.addAttr("nre", "true");
      rootElem.addAttr("installable", "true");
      rootElem.addAttr("autoload", "true");
      rootElem.addAttr("buildMillis", String.valueOf(System.currentTimeMillis()));
      rootElem.addAttr("buildHost", Sys.getHostName());
      rootElem.addAttr("moduleName", manifest.attrValue(manifest.attrIndex("name")));
      rootElem.addAttr("runtimeProfile", "rt");
      // Copy module dependencies, with the requirement that module.xml must always include a baja dependency.
      XElem dependencies = manifest.elem("dependencies");
      // Either way the result always holds a baja dependency. An existing one, matched by name
      // without regard to case, is kept as written.
      if (dependencies != null)
      {
        XElem dependElem = dependencies.copy();
        boolean bajaDependencyFound = false;
        XElem[] dependencyElems = dependencies.elems();
        for (XElem dependency : dependencyElems)
        {
          if ((dependency.attrIndex("name") >= 0) && dependency.attrValue(dependency.attrIndex("name")).equalsIgnoreCase("baja"))
          {
            bajaDependencyFound = true;
            break;
          }
        }
        // If no baja dependency element was published in the manifest, construct one now
        if (!bajaDependencyFound)
        {
          XElem bajaDependency = new XElem("dependency");
          bajaDependency.addAttr("name", "baja");
          bajaDependency.addAttr("vendor", "Tridium");
          bajaDependency.addAttr("vendorVersion", "4.0");
          dependElem.addContent(bajaDependency);
        }
        rootElem.addContent(dependElem);
      }
      else
      {
        XElem dependElem = new XElem("dependencies");
        XElem bajaDependency = new XElem("dependency");
        bajaDependency.addAttr("name", "baja");
        bajaDependency.addAttr("vendor", "Tridium");
        bajaDependency.addAttr("vendorVersion", "4.0");
        dependElem.addContent(bajaDependency);
        rootElem.addContent(dependElem);
      }
      // Copy directories from the existing manifest
      XElem dirs = manifest.elem("dirs");
      if (dirs != null)
      {
        rootElem.addContent(dirs.copy());
      }
      // Copy config property defaults <def> from the existing manifest
      XElem def = manifest.elem("def");
      if (def != null)
      {
        rootElem.addContent(def.copy());
      }
      // Copy the lexicon files entry from exising manifest
      XElem lexicons = manifest.elem("lexicons");
      if (lexicons != null)
      {
        rootElem.addContent(lexicons.copy());
      }
    }
    catch (Exception e)
    {
      Object[] messageArgs = new Object[] { e.getMessage() };
      BDialog.error(this, Lexicon.make("devkit").getText("lexiconModuleBuilder.build.errorMessage", messageArgs));
      throw new RuntimeException(e);
    }
    return rootElem;
  }

  /**
   * Checks the contents of a module file to ensure it has a parsable module.xml manifest and contains no class files.
   **/
  private boolean isExistingModuleValid(BIFile moduleBIFile)
  {
    boolean valid = true;

    FilePath fp = moduleBIFile.getFilePath();
    File moduleFile = BFileSystem.INSTANCE.pathToLocalFile(fp);

    try (ZipFile moduleJar = new ZipFile(moduleFile))
    {
      // Make sure there's a module.xml manifest
      ZipEntry zipEntry = moduleJar.getEntry("META-INF/module.xml");
      // The manifest path is tried in upper case and then lower case only. Other mixed casings are
      // treated as missing.
      if (zipEntry == null)
      {
        zipEntry = moduleJar.getEntry("meta-inf/module.xml");
      }

      if (zipEntry == null)
      {
        // Invalid module file, missing manifest
        throw new BajaRuntimeException("Module does not include manifest.");
      }

      // The Baja XParser will catch errors in module.xml
      XParser.make(moduleJar.getInputStream(zipEntry)).parse();

      // Now confirm there are no class files included in the module
      for (Enumeration<? extends ZipEntry> entries = moduleJar.entries(); entries.hasMoreElements(); )
      {
        ZipEntry entry = entries.nextElement();
        if (entry.getName().endsWith(".class"))
        {
          // Module must not include class files
          BDialog.error(this, Lexicon.make("devkit").getText("lexiconModuleBuilder.moduleChooser.error.class"));
          return false;
        }
      }
    }
    catch (ModuleNotFoundException e)
    {
      BDialog.error(BLexiconModuleMigrator.this, Lexicon.make("devkit").getText("lexiconModuleBuilder.moduleChooser.error.load"));
      valid = false;
    }
    catch (ModuleException e)
    {
      BDialog.error(BLexiconModuleMigrator.this, Lexicon.make("devkit").getText("lexiconModuleBuilder.build.module.exception"));
      valid = false;
    }
    catch (Exception e)
    {
      BDialog.error(BLexiconModuleMigrator.this, Lexicon.make("devkit").getText("lexiconModuleBuilder.moduleChooser.error.contents"));
      valid = false;
    }
    return valid;
  }

  ////////////////////////////////////////////////////////////////
  // BWbView - Build the Module
  ////////////////////////////////////////////////////////////////

  /**
   * Method overridden from BWbView that is invoked when this view
   * is <i>deactivated</i>. This is where we store
   * the state of the proprietary text fields.
   */
  @Override
  public void deactivated()
  {
    // Saves the text fields to the tool so doLoadValue can restore them.
    tool.migrateModuleDestination = moduleDestinationField.getText();
    tool.migrateModuleVersion = versionField.getText();
    super.deactivated();
  }

  /**
   * MigrateModule-related commands have been clicked
   */
  public void doMigrateModule()
  {
    String destinationText = moduleDestinationField.getText();
    if (destinationText.length() > 0)
    {
      destinationFolder = new File(destinationText);
    }
    boolean anyMigrated = false;
    // Every row is migrated, whatever rows are selected in the table.
    int rowCount = tableModel.getRowCount();
    for (int i = 0; i < rowCount; i++)
    {
      String moduleName = (String)tableModel.getValueAt(i, MIG_SOURCE_COL);
      String modulePath = (String)tableModel.getValueAt(i, MIG_PATH_COL);

      // The output keeps the source jar name inside the destination folder.
      File file = new File(destinationFolder, moduleName);
      int confirm;
      if (file.exists())
      {
        // Make sure that they want to overwrite existing files (OK / Cancel)
        confirm = BDialog.confirm(BLexiconModuleMigrator.this,
          Lexicon.make("devkit").getText("lexiconModuleBuilder.confirm.overwrite.title"),
          Lexicon.make("devkit").getText("lexiconModuleBuilder.confirm.overwrite.message"),
          3);
        // 2 is treated as the Cancel answer, and it skips only this module. Other modules still
        // run.
        if (confirm == 2)
        {
          continue;
        }
      }

      // Write a zipOutputStream to the destination folder
      try (ZipFile sourceFile = new ZipFile(modulePath))
      {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file)))
        {
          sourceFile.stream().forEach(sourceEntry -> writeToDestinationZip(zos, sourceFile, sourceEntry));
        }
        anyMigrated = true;
      }
      // Report the error for this module
      catch (Exception e)
      {
        if (e.getMessage() != null && e.getMessage().length() > 0)
        {
          Object[] messageArgs = new Object[] { e.getMessage() };
          BDialog.error(BLexiconModuleMigrator.this, Lexicon.make("devkit").getText("lexiconModuleBuilder.build.errorMessage", messageArgs));
        }
        else
        {
          BDialog.error(BLexiconModuleMigrator.this, Lexicon.make("devkit").getText("lexiconModuleBuilder.build.error"));
        }
      }
    }
    // The success message is shown when at least one module was migrated.
    if (anyMigrated)
    {
      Object[] messageArgs = new Object[] { destinationFolder.getAbsolutePath() };
      BDialog.info(BLexiconModuleMigrator.this, Lexicon.make("devkit").getText("lexiconModuleMigrator.build.success", messageArgs));
    }
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  File destinationFolder = Sys.getNiagaraUserHome();

  // Buttons and Commands
  Command changeDestinationCommand;
  Command selectModulesCommand;
  Command migrateCommand;

  // Jar File Table and Component Parts
  BTable table;

  /**
   * Wrapper for the data in the table.
   */
  DefaultTableModel tableModel;

  // Module Table Column Constants

  public static final int MIG_EMPTY_COL = 0;
  // These indexes must match the column order of cols built in doLoadValue.
  public static final int MIG_SOURCE_COL = 1;
  public static final int MIG_PATH_COL = 2;
  public static final int MIG_COL_COUNT = 3;

  ////////////////////////////////////////////////////////////////
  // Statics
  ////////////////////////////////////////////////////////////////

  private static final IFileFilter MODULE_FILTER = new ExtFileFilter("Niagara Jar File", "jar");
}
