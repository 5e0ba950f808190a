// Stand-in for the template module's bulk deploy helper (com.tridium.template.ui): deploys the
// templates a workbook's worksheets name under the components the worksheets' rows name, and
// applies their configuration. The stand-in deploys a copy of the template's root component and
// sets the configuration values on it; it reads no workbooks (see BulkDeployWorkbook).
package com.tridium.template.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.tridium.template.file.BNtplFile;
import com.tridium.template.file.TemplateManager;
import com.tridium.template.ui.file.BWbDeployableNtplFile;
import com.tridium.util.CompUtil;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

public class BulkDeployUtil
{
  public static final Logger log = Logger.getLogger("template");
  public static final Level IMPORT_LOG_LEVEL = Level.FINE;

  /** A worksheet: one template, deployed under each of its rows' roots. */
  public static class DeployedWorksheet
  {
    public String title = "";
    public String templateFile = "";
    public String uid = "";
    public String vendor = "";
    public String templateType = "Component";
    public List<DeployedRoot> deployedRoots = new ArrayList<>();
    public List<String> inputDefs = new ArrayList<>();
    public List<String> outputDefs = new ArrayList<>();
    public List<String> relationDefs = new ArrayList<>();
  }

  /** A row of a worksheet: where one instance of the template goes, and its configuration. */
  public static class DeployedRoot
  {
    public String getParentComponentSlotPath() { return parentComponentSlotPath; }
    public String getDeployName() { return deployName; }
    public String getDisplayName() { return displayName; }
    public String getDeviceTarget() { return deviceTarget; }
    public String getPosition() { return position; }
    public BComponent getDeployedTemplate() { return deployedTemplate; }
    public void setDeployedTemplate(BComponent c) { deployedTemplate = c; }

    public String parentComponentSlotPath = "";
    public String deployName = "";
    public String displayName = "";
    public String deviceTarget = "";
    public String position = "";
    /** The configuration: property name to value (its string encoding). */
    public Map<String, String> values = new LinkedHashMap<>();
    /** The ords of the optional parts chosen. */
    public List<BOrd> optionals = new ArrayList<>();
    private BComponent deployedTemplate;
  }

  protected List<DeployedWorksheet> loadExcelFileWorksheets(BIFile excelFile, String excelPassword, BDeviceStepDetails details)
    throws IOException
  {
    try (BulkDeployWorkbook wb = BulkDeployWorkbook.load(javax.baja.file.BFileSystem.INSTANCE.pathToLocalFile(excelFile.getFilePath()), excelPassword))
    {
      return loadDeployedWorksheets(wb);
    }
  }

  protected List<DeployedWorksheet> loadDeployedWorksheets(BulkDeployWorkbook wb) { return new ArrayList<>(wb.getWorksheets()); }

  /** The template a worksheet names. */
  protected TemplateManager.TemplateInfo getTemplateFile(DeployedWorksheet worksheet, BDeviceStepDetails details)
  {
    return new TemplateManager().getTemplate(worksheet.uid, worksheet.vendor);
  }

  /** The optional parts the row chose. */
  protected BOrdList getSelectedOptionalsFromWorkbook(BNtplFile template, DeployedWorksheet worksheet, DeployedRoot root)
  {
    return BOrdList.make(root.optionals.toArray(new BOrd[0]));
  }

  /** Copies the template file into the templates folder of the root's station. */
  protected boolean updateNtplFile(BWbDeployableNtplFile file, BComponent deployRoot)
  {
    try
    {
      BDirectory home = (BDirectory)BOrd.make("file:^").get(deployRoot);
      home.getFileSpace().makeDir(new FilePath("^templates"));
      BajaFileUtil.pipe(file, home.getFileSpace().makeFile(new FilePath("^templates/" + file.getFileName())));
      return true;
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "cannot copy template " + file.getFileName(), e);
      return false;
    }
  }

  /** Deploys a copy of the template's root under the root component, named and configured as the row says. */
  protected BComponent installTemplateToStation(DeployedWorksheet worksheet, DeployedRoot root, BComponent rootComponent,
                                                BNtplFile file, Map<String, BFormat> componentDisplayNames)
  {
    try
    {
      BComponent copy = (BComponent)file.getTemplateRoot().newCopy();
      rootComponent.add(SlotPath.escape(root.getDeployName()), copy);
      root.setDeployedTemplate(copy);
      updateConfigurations(worksheet, root);
      if (root.getDisplayName() != null && !root.getDisplayName().isEmpty())
        componentDisplayNames.put(copy.getName(), BFormat.make(root.getDisplayName()));
      return copy;
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "cannot deploy " + worksheet.title, e);
      return null;
    }
  }

  /** Sets the row's configuration values on its deployed template (simple properties, by name). */
  public void updateConfigurations(DeployedWorksheet worksheet, DeployedRoot root) throws Exception
  {
    BComponent t = root.getDeployedTemplate();
    for (Map.Entry<String, String> e : root.values.entrySet())
    {
      Property p = t.getProperty(e.getKey());
      if (p == null) continue;
      BValue v = t.get(p);
      if (v instanceof BSimple) t.set(p, (BValue)((BSimple)v).decodeFromString(e.getValue()));
    }
  }

  /** Keeps the component's position on its parent's wire sheet. */
  public static void setComponentPosition(BComponent c, String position)
  {
    if (position == null || position.isEmpty()) return;
    CompUtil.setOrAdd(c, "wsAnnotation", BString.make(position), null);
  }

  /** The child component of the name, or null. */
  protected BComponent getNextChild(BComponent parent, String name)
  {
    BValue v = parent.get(SlotPath.escape(name));
    return v instanceof BComponent ? (BComponent)v : null;
  }

  /** Gives the component's children the display names. */
  public void updateTemplateDisplayNames(BComponent c, BNameMap names)
  {
    CompUtil.setOrAdd(c, "displayNames", names, null);
  }
}
