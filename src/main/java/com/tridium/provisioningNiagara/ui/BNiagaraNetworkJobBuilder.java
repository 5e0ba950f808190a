/*
 * Workbench editor that assembles a provisioning job for the Niagara network from chosen stations
 * and job steps, submits it to the batch job service, and copies template or Excel files into the
 * template cache. doLoadValue leases the network extension, loads the station list and both step
 * lists from the NiagaraNetwork service, then preloads stations and steps from the "stations" and
 * "steps" parameters of the shell's active view query. Submit builds the job with saveJob and
 * opens it; it is enabled only while at least one station and one step are listed. CopyTemplates
 * lets the user pick files, removes same-named cache files once the user agrees, and copies the
 * picks into the cache.
 */
package com.tridium.provisioningNiagara.ui;

import com.tridium.batchJob.ui.ViewQueryParameter;
import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.FavoriteDirectory;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.template.TemplateConst;
import com.tridium.template.file.NtplUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BValueList;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BNetworkJobStep;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.UnresolvedException;
import javax.baja.naming.ViewQuery;
import javax.baja.nre.util.TextUtil;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.workbench.BWbShell;

public class BNiagaraNetworkJobBuilder extends BNiagaraNetworkJobEditor
{
  /**
   * The copy command is always enabled; submit starts disabled until doHandleListUpdated finds
   * both stations and steps.
   */
  public BNiagaraNetworkJobBuilder()
  {
    buttons.add(submit = new Submit());
    buttons.add(copyTemplates = new CopyTemplates());
  }
  
  public void doLoadValue(BObject value, Context cx) throws Exception
  {
    // Kept in nwExt so CopyTemplates can resolve the template cache relative to this extension.
    nwExt = (BProvisioningNiagaraNetworkExt)value;
    nwExt.lease();
    BDeviceNetwork network = (BDeviceNetwork)BOrd.make("service:niagaraDriver:NiagaraNetwork").get(value);
    stations.load(network);
    initialSteps.load(null, network);
    forEachDeviceSteps.load(null, network);
    
    // Without a shell, the refresh command and the preloading from query parameters are both
    // skipped.
    BWbShell shell = BWbShell.getWbShell(this);
    if(shell != null) 
    {
      // Added only on the first load, so a reload does not add the refresh command again.
      if (!refreshCommandAdded) buttons.add(shell.getRefreshCommand(), true, true);
      refreshCommandAdded = true;
      
      // Only the last query of the active ord is examined, and its parameters are used only when
      // it is a view query.
      OrdQuery[] q = shell.getActiveOrd().parse();
      if (q[q.length - 1] instanceof ViewQuery)
      {
        ViewQuery vq = (ViewQuery)q[q.length - 1];
        String stationIds = vq.getParameter("stations", null);
        if (stationIds != null)
        {
          // The parameter decodes to a BValueList whose entries are added as BString station
          // identifiers.
          stations.addDevices((BString[])((BValueList)ViewQueryParameter.decode(stationIds)).toArray());
        }
        String stepParms = vq.getParameter("steps", null);
        if (stepParms != null)
        {
          // The value is a comma-separated list of encoded steps. A decoded network step goes to
          // the initial stage, a device step goes to the per-station stage, and any other object
          // is dropped; for example, "a,b" adds the two steps in that order.
          for (String parm : TextUtil.split(stepParms, ','))
          {
            BObject stepObj = ViewQueryParameter.decode(parm);
            if (stepObj instanceof BNetworkJobStep)
              initialSteps.addJobStep((BNetworkJobStep)stepObj);
            else if (stepObj instanceof BDeviceJobStep)
              forEachDeviceSteps.addJobStep((BDeviceJobStep)stepObj);
          }
        }
      }
    }
  }

  /**
   * Builds a fresh job from the editor's state on every call: the stations, both alert check
   * boxes, and the two step lists, which are saved into the initial and the for-each-station
   * stages.
   */
  protected BNiagaraNetworkJob saveJob()
  {
    BNiagaraNetworkJob job = new BNiagaraNetworkJob();
    stations.saveToJob(job);
    job.setAlertOnStepFailure(alertOnStepFailureCheckBox.isSelected());
    job.setAlertOnJobSuccess(alertOnJobSuccessCheckBox.isSelected());
    initialSteps.saveToStage(job.getInitialStage());
    forEachDeviceSteps.saveToStage(job.getForEachStationStage());
    return job;
  }

  @Override
  public void doHandleListUpdated(BWidgetEvent event)
  {
    // Requires at least one station and at least one step across both lists. For example, 2
    // stations with 0 initial steps and 1 per-device step enables submit, while 0 stations
    // disables it whatever steps are listed.
    boolean enable = stations.getModel().getItemCount() > 0 && initialSteps.getModel().getItemCount()+forEachDeviceSteps.getModel().getItemCount() > 0;
    submit.setEnabled(enable);
  }
  
  private class Submit
    extends Command
  {
    public Submit()
    {
      super(BNiagaraNetworkJobBuilder.this, lex, "NiagaraNetworkJobBuilder.submit");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The service is found relative to the editor's current value and leased before the job is
        // submitted; after submission the shell navigates to the new job. Any error is shown
        // through CommandUtil rather than thrown.
        BBatchJobService batch = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(getCurrentValue());
        batch.lease();
        BBatchJob job = batch.submitJob(saveJob(), null);
        BWbShell shell = BWbShell.getWbShell(BNiagaraNetworkJobBuilder.this);
        if (shell != null) shell.hyperlink(job.getNavOrd());
      }
      catch(Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }
  
  private class CopyTemplates 
    extends Command
    implements TemplateConst
  {
    public CopyTemplates()
    {
      super(BNiagaraNetworkJobBuilder.this, lex, "NiagaraNetworkJobBuilder.copyTemplates");
      setEnabled(true);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        BWbShell shell = BWbShell.getWbShell(BNiagaraNetworkJobBuilder.this);

        // Opens the chooser in the last directory browsed for templates, falling back to the
        // template directory if none was saved.
        BDirectory currentSelection = FavoriteDirectory.loadByPath("provisioning", "lastTemplateDirBrowsed", NtplUtil.getTemplateDirectory().getFilePath());
        
        IFileFilter templateFilter = new ExtFileFilter("Template And Excel Files", new String[] { "ntpl", "napl", "xlsx", "xls"});
        BIFile[] templateFiles = 
          BFileChooserDialog.chooseFiles(shell, 
            BImage.make(lex.getText("NiagaraNetworkJobBuilder.copyFileDialog.icon")),
            lex.getText("NiagaraNetworkJobBuilder.copyFileDialog.title"), 
            lex.getText("NiagaraNetworkJobBuilder.copyFileDialog.message"),
            currentSelection,
            templateFilter,
            templateFilter);

        // A cancelled or empty selection ends the command without touching the cache.
        if (templateFiles == null || templateFiles.length == 0)
          return null;

        FilePath savePath = null;
        String[] names = new String[templateFiles.length];
        BObject[] objects = new BObject[templateFiles.length];
        for (int i = 0; i < names.length; i++)
        {
          names[i] = templateFiles[i].getFileName();
          objects[i] = (BObject)templateFiles[i];
        }
        
        // Creates the cache directory first if its ord does not yet resolve.
        BObject cacheDir = getTarget(BOrd.make(TEMPLATE_CACHE), nwExt);
        
        // Same-named files are checked only when the cache resolves to a directory; a refusal or a
        // failed delete stops the command before anything is copied.
        if ((cacheDir instanceof BDirectory) && !deleteExistingFiles(names, (BDirectory)cacheDir, shell))
          return null;
        
        Mark mark = new Mark(objects, names);
        
        mark.copyTo(cacheDir, new BComponent(), new BasicContext());
        
        // Only the first chosen file's parent is remembered as the next starting directory.
        savePath = templateFiles[0].getFilePath().getParent();
        
        if (savePath != null)
          FavoriteDirectory.savePath("provisioning", "lastTemplateDirBrowsed", savePath);

        StringJoiner sj = new StringJoiner(",");
          
        for (String fileName : names)
          sj.add(fileName);
         
        BDialog.info(BNiagaraNetworkJobBuilder.this,
          lex.getText("NiagaraNetworkJobBuilder.copyTemplates.complete"),
          BString.make(lex.getText("NiagaraNetworkJobBuilder.copyTemplates.completeDetail", new Object[] { TEMPLATE_CACHE, sj.toString() })));
      }
      catch(Exception e)
      {
        // Errors from resolving, deleting or copying all end here as a single error dialog.
        BDialog.error(BNiagaraNetworkJobBuilder.this,
          lex.getText("NiagaraNetworkJobBuilder.copyTemplates.error"),
          lex.getText("NiagaraNetworkJobBuilder.copyTemplates.errorDetail"), e);
      }
      return null;
    }
    
    /**
     * Finds cache files whose names match any chosen name, ignoring case (for example, "Plan.ntpl"
     * matches "plan.ntpl"). It asks the user once about all of them, then deletes them one at a
     * time. Returns true when nothing matched or every file was deleted.
     */
    private boolean deleteExistingFiles(String[] filenamesToDelete, BDirectory cacheDir, BWbShell shell)
    {
      List<BIFile> deleteList = new ArrayList<>();
      
      BIFile[] cacheFiles = cacheDir.listFiles();
      
      for (BIFile file : cacheFiles)
        for (String fileName : filenamesToDelete)
        {
          if (file.getFileName().equalsIgnoreCase(fileName))
          {
            deleteList.add(file);
            // Stops at the first matching name, so each cache file is listed and deleted only
            // once.
            break;
          }
        }
      
      if (!deleteList.isEmpty())
      {
        StringJoiner sj = new StringJoiner(",");
        for (BIFile file : deleteList)
          sj.add(file.getFileName());
        
        // A result of 2 cancels the whole copy, and any other result goes on to delete the files.
        if (2 == BDialog.open(shell, 
          lex.getText("NiagaraNetworkJobBuilder.deleteExisting.title"), 
          lex.getText("NiagaraNetworkJobBuilder.deleteExisting.message", new Object[] { sj.toString() }), 
          3, BDialog.WARNING_ICON, (String)null))
          return false;
        else
          for (BIFile file : deleteList)
            try
            {
              file.delete();
            } 
            catch (Exception e)
            {
              BDialog.error(BNiagaraNetworkJobBuilder.this, 
                lex.getText("NiagaraNetworkJobBuilder.deleteExisting.title"), 
                lex.getText("NiagaraNetworkJobBuilder.deleteExisting.error", new Object[] { file.getFileName() }),
                e); 
              // Returns at the first failed delete; files deleted earlier stay deleted.
              return false;
            }
      }

      return true;
    }
    
    /**
     * On UnresolvedException, makes a directory under the file space root for each FilePath query
     * in the ord, then resolves again. A second failure propagates to the caller's error dialog.
     */
    private BObject getTarget(BOrd ord, BObject target)
      throws Exception
    {
      BObject obj;
      try
      {
        obj = ord.resolve(target).get();
      }
      catch (UnresolvedException e)
      {
        OrdQuery[] oqs = ord.parse();
        
        for (OrdQuery oq : oqs)
          if (oq instanceof FilePath)
          {
            FilePath fp = (FilePath)oq;
            BDirectory rootDir = (BDirectory)BOrd.make("file:^").resolve(target).get();
            rootDir.getFileSpace().makeDir(fp);
          }
        
        obj = ord.resolve(target).get();
      }
      
      return obj;
    }

  }
  private Command submit, copyTemplates;
  /**
   * Set after the first load so that a reload does not add the refresh command again.
   */
  private boolean refreshCommandAdded;
  
  public static final String TEMPLATE_CACHE = "file:^templateCache";
  
  public static final Logger log = Logger.getLogger("provisioningNiagara");
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkJobBuilder.class);
  BProvisioningNiagaraNetworkExt nwExt;
  
  public Type getType() { return TYPE; }

}
