/*
 * Lets the user pick where a backup .dist file will be written, then stores that path in the
 * wizard model and remembers its parent directory for later runs. enter builds a file chooser that
 * opens in the remembered directory, or in the parent of a path already in the model, and
 * pre-fills a suggested filename. The chooser calls fileSelected, which together with checkMode
 * sets mode to 3 for a name ending in ".dist" and to 1 otherwise, pushing it to the model through
 * update. exit writes the chosen path back into the model.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.install.installable.BDistributionFile;
import com.tridium.platform.ui.util.BFileChooserPane;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.FavoriteDirectory;
import com.tridium.platform.ui.util.IFilePathFilter;
import com.tridium.util.TimeFormat;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BEdgePane;

public class BChooseBackupFilenameStep extends BUpgradeWizardStep
  implements BFileChooserPane.Listener
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BChooseBackupFilenameStep.class);

  
  public BChooseBackupFilenameStep()
  {
    this(null);
  }
  
  /**
   * Constructor must provide the {@link com.tridium.driverUpgrade.wizard.UpgradeWizardModel wizardModel}
   */
  public BChooseBackupFilenameStep(UpgradeWizardModel wizardModel)
  {
    super(wizardModel);
  }
  
  
  public String getSectionName()
  {
    return "backup";
  }

  public String getStepName()
  {
    return "backup";
  }

  public int getMode()
  {
    return mode;
  }

  public void enter()
  {
    loading = true;
    try
    {
      BIFile initialDir = null;
      // A path in the model (exit stores one) decides both the starting directory and the
      // filename; without one, both are derived from scratch.
      FilePath initialPath = getWizardModel().backupPath;
      BIFile chooserDir;
      
      if (initialPath == null)
      {// Using the favorite directory chooser
       // Reads the directory that exit saves under the same two keys, with !backups given as the
       // fallback path.
       chooserDir = (BIFile)FavoriteDirectory.loadByPath(LAUNCHER_NAME, PROPERTY_NAME, new FilePath("!backups"));

      }
      else
      {
        // A file was already selected, use its parent
        chooserDir = BFileSystem.INSTANCE.findFile(initialPath.getParent());
      }
      
      String initialFilename = null;
      if (initialPath == null)
      {
        String stationName = getWizardModel().getDirToUpgrade().getFileName().toString();
        // For a station directory named demo, this suggests backup_demo_<timestamp>.dist; the
        // ".dist" ending lets the suggestion pass SELECTION_FILTER.
        String timestamp = TimeFormat.format(Clock.time(), "YYMMDD_HHmm");
        
        initialFilename = "backup_" + stationName + "_" + timestamp + ".dist";
      }
      else
        initialFilename = initialPath.getName();
      
      // DISPLAY_FILTER controls what the chooser lists and SELECTION_FILTER controls which path
      // counts as a valid choice.
      this.newPathChooser = new BFileChooserPane(
          chooserDir,
          DISPLAY_FILTER,
          null,
          SELECTION_FILTER,
          null,
          false,
          true,
          initialFilename);
      newPathChooser.addListener(this);

      final BIndentPane indent = new BIndentPane();
      indent.add(LEX.getText("UpgradeWizard.backup.chooseFile"));
      
      setContent(new BEdgePane(indent, null, null, null, newPathChooser));
      // Sets the mode from whatever the chooser already holds, so the model is updated before any
      // fileSelected event arrives.
      checkMode();
    }
    catch (RuntimeException re)
    {
      // Runtime exceptions are rethrown unchanged; checked ones are wrapped in
      // BajaRuntimeException because enter declares none.
      throw re;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
    finally
    {
      loading = false;
    }
  }

  // Keys under which the directory of the selected backup file is saved
  static final String LAUNCHER_NAME = "UpgradeWizard";
  static final String PROPERTY_NAME = "backupPath";


  /**
   * Stores the choice in the model and saves its parent directory for the next run. This is done
   * for any direction, and the directory is saved only when a path is selected.
   */
  public boolean exit(int direction)
  {
    // A null selection clears the model's path, and the method returns true so the wizard can
    // always leave this step.
    final FilePath backupPath = newPathChooser.getSelectedFilePath();
    getWizardModel().backupPath = backupPath;
    
    if (backupPath != null)
      FavoriteDirectory.savePath(LAUNCHER_NAME, PROPERTY_NAME, getWizardModel().backupPath.getParent());
    
    return true;
  }

 /*
  * (non-Javadoc)
  * @see com.tridium.platform.ui.util.BFileChooserPane.Listener#fileSelected(boolean)
  */
  public void fileSelected(final boolean isValid)
  {
    if (isValid)
      checkMode();
    else
    {
      // An invalid selection forces mode 1 without looking at the path.
      mode = 1;
      getWizardModel().update(mode);
    }
  }
  
  public void checkMode()
  {
    // For example, site.dist gives mode 3, while site.zip or no selection gives mode 1.
    if (newPathChooser.getSelectedFilePath() == null)
      mode = 1;
    else if (newPathChooser.getSelectedFilePath().getName().endsWith(".dist"))
      mode = 3;
      else
        mode = 1;

    getWizardModel().update(mode);
  }

  protected BFileChooserPane newPathChooser;
  
  /** Set while the chooser is being populated. */
  protected boolean loading = false;
  protected int mode = 1;
  
  /**
   * Lists directories so the user can navigate, plus files whose extension is "dist" (compared
   * without the dot); null entries are rejected.
   */
  protected static IFileFilter DISPLAY_FILTER = new IFileFilter()
  {

    public boolean accept(BIFile file)
    {
      return (file != null && ((file instanceof BDirectory
          || "dist".equals(file.getExtension())
          )));
    }

    public String getDescription(Context cx)
    {
      return "";
    }
  };
  
  /**
   * A name-based, case-sensitive check, so a name ending in ".DIST" is not accepted.
   */
  protected static IFilePathFilter SELECTION_FILTER = new IFilePathFilter()
  {
    public boolean accept(FilePath path)
    {
      return path.getName().endsWith(".dist");
    }
  };
  
  /**
   * Matches files by their type, BDistributionFile, rather than by their name.
   */
  protected static IFileFilter DIST_FILE_FILTER = new IFileFilter()
  {
    public boolean accept(BIFile file)
    {
      return (file != null 
          && (file instanceof BDistributionFile));
    }

    public String getDescription(Context cx)
    {
      return "";
    }
  };
  
  

}
