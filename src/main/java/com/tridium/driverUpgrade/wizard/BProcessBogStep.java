/*
 * Runs the "process" stage of an upgrade wizard: on a background thread it copies the target's
 * installed modules into the local registry, backs up the target station, rewrites the backed-up
 * config.bog through registered upgraders, and then looks for an install scenario whose
 * dependencies can all be met. The outer step owns a ProcessTask, starts it in enter() and reads
 * its isRunning flag to decide whether the wizard may leave or cancel. The task's results (the
 * rewritten bog file, the chosen install scenario, the upgrade notes and the license data) are
 * written onto the shared wizard model for later steps. When the task finishes it calls back into
 * checkMode, which pushes a mode change to the model.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.backup.ui.BBackupManager;
import com.tridium.driver.upgrade.Upgrade;
import com.tridium.file.types.bog.BBogFile;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BDependency;
import com.tridium.install.DependencyUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BDistributionFile;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.ui.util.BTextOutputPane;
import com.tridium.sys.schema.ComplexSlotMap;
import com.tridium.sys.schema.ComponentSlotMap;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.util.Version;

/**
 * Wizard step that drives a ProcessTask and translates its running or succeeded state into the
 * mode reported to the wizard model.
 */
public class BProcessBogStep extends BUpgradeWizardStep
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProcessBogStep.class);

  /**
   * Replaced with a fresh task on every enter(), so per-run state such as the cached core version
   * and the last logged message starts over each time the step is entered.
   */
  protected ProcessTask processTask;
  protected int mode;
  /**
   * Set only by the task after all four stages return true; reset in enter() so a previous run
   * cannot leave the step looking complete.
   */
  protected boolean succeeded;

  public BProcessBogStep() {}
  public BProcessBogStep(UpgradeWizardModel wizardModel) { super(wizardModel); }

  public String getSectionName() { return "process"; }
  public String getStepName() { return "process"; }

  /**
   * Returns false while the task is still running, so the wizard stays on this step until the
   * requested cancel has actually stopped the thread; returns true once the task is idle.
   */
  public boolean cancel()
  {
    if (processTask.isRunning())
    {
      processTask.cancel();
      return false;
    }
    else // processTask has completed
      return true;
  }

  /**
   * Order matters: the task's pane is installed as the content before the thread starts, so every
   * log line the thread appends lands in the visible pane.
   */
  public void enter()
  {
    succeeded = false;
    processTask = new ProcessTask();
    setContent(processTask.getPane());
    new Thread(processTask).start();
  }

  @Override
  public boolean exit(int direction)
  {
    if (processTask.isRunning())
      return false;
    return true;
  }

  /**
   * Mode 0 while running and mode 2 after success; a failed or canceled run that is no longer
   * running leaves the mode unchanged.
   */
  public void checkMode()
  {
    if (processTask.isRunning())
    {
      setMode(0);
    }
    else if (succeeded)
    {
      setMode(2);
    }
  }


  /**
   * Skips the model update when the value is unchanged, and only notifies the model when this step
   * is the one on screen, so a background task finishing on a step that is no longer current
   * changes only the stored mode.
   */
  private void setMode(int value)
  {
    if (mode != value)
    {
      mode = value;
      if (wizardModel.getCurrentStep() == this)
        wizardModel.update(mode);
    }
  }
  public int getMode() { return mode; }

  //////////////////////////////////////////////////////////////////////////
  // ProcessTask
  //////////////////////////////////////////////////////////////////////////

  protected class ProcessTask
    extends UpgradeTaskDetailPane
    implements DaemonSessionTaskListener
  {
    public ProcessTask() { init(); }

    /**
     * The stages run strictly in order and each one returns false to stop the chain: modules must
     * be synced before the backup is taken, and the backup file must exist before upgradeConfig
     * reads config.bog out of it. The early isRunning return happens before the try, so a second
     * call does not reach the finally that clears the flag.
     */
    public void run()
    {
      if (isRunning)
        return;

      isRunning = true;
      try
      {
        //copy the modules installed on the target into the local registry
        if (syncSoftware() == false)
          return;

        //backup the target to be upgraded
        if (makeBackup() == false)
          return;

        //upgrade the staged config.bog file
        if (upgradeConfig() == false)
          return;

        //check that all dependencies can be met
        if (checkDependancies() == false)
          return;

        //step went ok
        succeeded = true;
        // Reached only when all four stages returned true, which is the only path that sets
        // succeeded.
        getLog().append(LEX.getText("UpgradeWizard.process.success") + '\n');
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.process.success.bottomContent")));
      }
      catch(ICancelHint.CanceledException ce)
      {
        getLog().append(LEX.getText("UpgradeWizard.canceled") + '\n');
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.canceled")));
        // A cancel marks whichever task item is current as canceled; the later items keep the
        // state they already had.
        updateCurrentItemState(BJobState.canceled);
        return;
      }
      catch(Throwable t)
      {
        updateCurrentItemState(BJobState.failed);
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.failed")));
        t.printStackTrace();
        getLog().append(t);
        getLog().append("\n");
        return;
      }
      finally
      {
        // Runs on every exit from the try, including the early returns after a failed stage, so
        // the step always leaves the running mode and recomputes its mode.
        isRunning = false;
        BProcessBogStep.this.checkMode();
      }
    }

    ////////////////////////////////////////////////////////////////////////
    // syncSoftware
    ////////////////////////////////////////////////////////////////////////

    private void syncModule(BModuleInstallable module)
      throws Exception
    {
      // Matches on the exact module version, so a local copy of a different version of the same
      // module does not count, and the target's version is fetched as well.
      BDependency dep = BDependency.forPart(module.getModulePart(), BVersionRelation.exact);
      if (LocalInstallableRegistry.getInstance().findInstallable(dep, this) == null)
      {
        // The module archive is read from the "!modules" directory of the target's daemon file
        // space, using the installable's file name.
        BIFile remoteFile = getWizardModel().platform.getDaemonSession().getFileSpace().findFile(new FilePath("!modules").merge(module.getInstallableFileName()));
        InputStream in = remoteFile.getInputStream();
        LocalInstallableRegistry.getInstance().register(module.getInstallableName(), module.getInstallableFileName(), module.getVersion(), in, this);
      }
    }

    /**
     * Copy the modules installed on the target platform that are missing
     * from the local registry into it.
     */
    protected boolean syncSoftware() throws Exception
    {
      setCurrentItem(syncSoftwareTask, BJobState.running);
      getLog().append(LEX.getText("UpgradeWizard.process.syncSoftware") + '\n');
      // The module list is initialized before its modules are read, with this task passed in as
      // the listener for daemon progress messages.
      getWizardModel().platform.getModuleList().init(this);
      SlotCursor<Property> cModules = getWizardModel().platform.getModuleList().getModules().getProperties();
      while(cModules.next())
      {
        // Checked once per module, so a cancel takes effect between module copies rather than in
        // the middle of one.
        checkCanceled();
        syncModule((BModuleInstallable)cModules.get());
      }

      //done
      getLog().append(LEX.getText("UpgradeWizard.process.syncSoftware.done") + '\n');
      updateCurrentItemState(BJobState.success);
      return true;
    }


    ////////////////////////////////////////////////////////////////////////
    // makeBackup
    ////////////////////////////////////////////////////////////////////////

    /**
     * Create a backup of the target machine.
     */
    protected boolean makeBackup() throws Exception
    {
      setCurrentItem(makeBackupTask, BJobState.running);
      getLog().append(LEX.getText("UpgradeWizard.process.backup") + '\n');
      String interest = "UpgradeWizard.process";
      BFoxSession foxSession = getWizardModel().foxSession();
      // The interest string is released in the finally below, so the session is disengaged whether
      // the backup succeeds, fails, is canceled or throws.
      foxSession.engageNoRetry(interest);
      try
      {
        BStation station = (BStation)BOrd.make("station:|slot:/").get(foxSession);
        station.lease(0);

        //submit a backup job
        BOrd backupJobOrd = BBackupManager.submitBackupJob(getWizardModel().backupPath.getBody(), foxSession);

        //force tree to synchronize and wait for backup to finish
        station.getComponentSpace().sync();
        BJob backupJob = (BJob)backupJobOrd.get(station);
        backupJob.lease(1);
        while(true)
        {
          checkCanceled();
          BJobState state = backupJob.getJobState();
          // A backup job that ends canceled on the station is reported as failed here, not
          // canceled; only a cancel from this wizard follows the canceled path in run.
          if (state == BJobState.failed || state == BJobState.canceled)
          {
            updateCurrentItemState(BJobState.failed);
            return false;
          }
          else if (state == BJobState.success)
          {
            //done
            getLog().append(LEX.getText("UpgradeWizard.process.backup.done") + '\n');
            updateCurrentItemState(BJobState.success);
            return true;
          }
          else
          {
            // Polls the job state every 500 ms and renews the job's lease when the expiration
            // reads -1, so the job state stays current for the next poll.
            Thread.sleep(500);
            if (backupJob.getLeaseExpiration() == -1L)
              backupJob.lease(1);
          }
        }
      }
      finally
      {
        foxSession.disengage(interest);
      }
    }


    ////////////////////////////////////////////////////////////////////////
    // upgradeConfig
    ////////////////////////////////////////////////////////////////////////

    /**
     * Create a config.bog from the target config.
     */
    private boolean upgradeConfig() throws Exception
    {
      setCurrentItem(dbUpgradeTask, BJobState.running);
      getLog().append(LEX.getText("UpgradeWizard.process.upgradeConfig") + '\n');

      //unzip config.bog from backup and decode it
      BDistributionFile backupFile = (BDistributionFile)BFileSystem.INSTANCE.findFile(getWizardModel().backupPath);
      ZipInputStream zipIn = new ZipInputStream(backupFile.getInputStream());
      BValue v = null;
      try
      {
        // Takes the first entry whose name ends in "config.bog", at any directory depth, and
        // decodes it straight from the zip stream; other entries are closed and skipped.
        ZipEntry e = zipIn.getNextEntry();
        while(e!=null)
        {
          String name = e.getName();
          if (name.endsWith("config.bog"))
          {
            //found config.bog
            getLog().append(LEX.getText("UpgradeWizard.process.decodeConfig") + '\n');
            ValueDocDecoder vd = new ValueDocDecoder(new BufferedInputStream(zipIn));
            v = vd.decodeDocument();
            break;
          }
          else
          {
            zipIn.closeEntry();
          }

          e = zipIn.getNextEntry();
        }
      }
      finally { zipIn.close(); }

      // collect the registered upgraders
      getWizardModel().upgrades.clear();
      Hashtable<String, Upgrade> ht = getRegisteredUpgraders();

      // run recursive upgrader
      getLog().append(LEX.getText("UpgradeWizard.process.upgradeNetworks") + '\n');
      // The walk starts with upgrading enabled at depth 0 on the decoded root.
      v = upgrade((BComplex)v, ht, 0, true);

      // write upgraded tree to file
      BIFile f = BFileSystem.INSTANCE.makeFile(getWizardModel().backupPath.getParent().merge("config.bog"));
      BBogFile bogFile = new BBogFile(f.getStore());
      getWizardModel().bogFile = bogFile;

      //encode tree to bog file
      getLog().append(LEX.getText("UpgradeWizard.process.encodeConfig") + '\n');
      ValueDocEncoder encoder = new ValueDocEncoder(bogFile.getOutputStream());
      // Zipped output with comments encoded: the same bog format the decoder read above.
      encoder.setZipped(true);
      encoder.setEncodeComments(true);
      encoder.encodeDocument(v);
      encoder.close();

      //done
      getLog().append(LEX.getText("UpgradeWizard.process.upgrade.done") + '\n');
      updateCurrentItemState(BJobState.success);
      return true;

    }

    /**
     * Construct a mapping of upgradable classes names
     * (like "MyModule:MyClass") to upgrader instances
     * that can upgrades them.
     */
    private Hashtable<String, Upgrade> getRegisteredUpgraders()
    {
      // Each registry def is split at its first colon into the two arguments of Sys.newInstance. A
      // def with no colon makes substring throw and, like a def that fails to instantiate, is
      // skipped. When two upgraders list the same class, the one put later replaces the earlier
      // one.
      Hashtable<String, Upgrade> upH = new Hashtable<String, Upgrade>();

      getLog().append(LEX.getText("UpgradeWizard.process.getUpgraders") + '\n');
      String[] defs = Sys.getRegistry().getDefs("upgradeClass");
      for(int i=0; i<defs.length; ++i)
      {
        String def = defs[i];
        int colNdx = def.indexOf(':');

        Upgrade upr = null;
        try
        {
          upr = (Upgrade)Sys.newInstance(def.substring(0, colNdx), def.substring(colNdx+1));
        }
        catch(Exception e) { continue; }

        getLog().append("  " + upr.getClass().getName() + '\n');
        String[] cla = upr.upgradableClasses();
        for(int n=0; n<cla.length; ++n)
          upH.put(cla[n], upr);
      }
      return upH;
    }

    /**
     * Recursively walk the component tree, running each registered upgrader
     * against every component in the tree 
     */
    private BComplex upgrade(BComplex co, Hashtable<String, Upgrade> ht, int depth, boolean up)
    {
      // The "up" flag tells whether upgraders may run on this node. "upgrad" is the flag passed to
      // complex children, and it is cleared under a device network that has no upgrader, so
      // nothing below that network is upgraded through complex slots.
      BComplex cn = co;
      boolean upgrad = up;

      // upgrade this component
      Upgrade upg = ht.get(modTypeName(co));
      // The upgrader receives the original component, and the result becomes the new node whose
      // slots are filled from the old one below.
      if (upgrad && upg!=null)
        cn = (BComplex)upg.upgrade(co, null);

      // if a device network is created an extension must be loaded
      if(co instanceof BDeviceNetwork)
      {
           // When an upgrader exists, it is applied only if upgrading is enabled, but the module
           // change is recorded whenever the network has an upgrader.
           if(upg == null)
           {  // Device network is not upgradable
              upgrad = false; // Therefore no extensions added
           }
           else
              addUpdateModule(co, cn);
      }
      // ensure we have a copy of the assigned value
      if (cn == co) cn = (BComplex)cn.newCopy(true);

      // ensure that component is assigned the handle
      if (cn.isComponent())
      {
        ((ComponentSlotMap)cn.asComponent().fw(1)).setHandle(co.asComponent().getHandle());
      }

      // recursively apply upgraders to slots
      Property[] pa = co.getPropertiesArray();
      // Iterates the old node's properties, so slots that exist only on the new type keep whatever
      // value the upgrader or copy gave them.
      for (int i=0; i<pa.length; i++)
      {
        Property oldP = pa[i];
        BValue oldV = co.get(pa[i]);
        if (oldV == null) continue;

        Property newP = cn.getProperty(oldP.getName());

        // Do not attempt to set a value to a property which has been
        // removed from the newer version and which is not dynamic.
        if (oldP.isFrozen() && (newP == null)) continue;

        // If simple then just attempt to upgrade the value
        if (oldV.isSimple())
        {
          if (newP != null)
          {
            // Simple values are passed through upgradeVal with the flag this call received, not
            // with upgrad, and are dropped when the new node has no property of that name.
            cn.set(newP, upgradeVal(oldV, ht, up));
          }
        }
        else
        {
          // Upgrade Complex value
          BValue newV = upgrade((BComplex)oldV, ht, depth+1, upgrad);
          if (newP != null)
          {
            cn.set(newP, newV);
          }
          else if (oldP.isDynamic() && cn.isComponent())
          {
            // report links that are not carried over
            Knob[] knobs = co.asComponent().getKnobs(oldP);
            BLink[] links = co.asComponent().getLinks(oldP);

            // move the dynamic property over to the new component
            co.asComponent().remove(oldP);
            // The dynamic slot is re-added under the same name with no explicit flags. Its links
            // are not recreated, so any knob or link found above is recorded as lost in the
            // upgrade notes.
            newP = cn.asComponent().add(oldP.getName(), newV, null);

            if (knobs.length > 0 || links.length > 0)
            {
              getWizardModel().upgrades.add("Lost links for " + co.getDisplayName(null));
            }
          }

          if (newP != null)
          {
            // Set Slot Facets
            ComplexSlotMap slotMap = (ComplexSlotMap)cn.fw(1, null, null, null, null);

            BFacets f = co.getSlotFacets(oldP);
            // Slot facets from the old slot are applied only when they are not null and the target
            // slot is dynamic, since frozen slots take their facets from the type.
            if (!f.isNull() && !newP.isFrozen())
              slotMap.setFacets(newP, f, null);

            // Carry over flags of a restored property that differ from the defaults.
            if (cn.isComponent())
            {
               // Grab default flags for the oldP and use flag bits that don't match defaults.
              int oldFlags = co.getFlags(oldP);
              // XOR marks exactly the flag bits the old slot had changed from its defaults.
              // Example: old flags 0101 and defaults 0001 give mask 0100; new flags 0011 become
              // (0011 & 1011) | (0101 & 0100) = 0111, so only the customized bit is copied over.
              int mask = oldFlags ^ oldP.getDefaultFlags();

               // Get newP flags and set flags that don't match defaults to whatever
               // oldP's flag setting was.
               int nf = (cn.getFlags(newP) & ~mask) | (oldFlags & mask);
               cn.setFlags(newP, nf);
           }
          }
        }
      }
      return cn;
    }

    /**
     * Returns the value unchanged when upgrading is disabled for this branch or when no upgrader
     * is registered for its type.
     */
    private BValue upgradeVal(BValue v, Hashtable<String, Upgrade> ht, boolean up)
    {
      if (up == false) return v;

      // map from (module name : type name) -> upgrader
      Upgrade upg = ht.get(modTypeName(v));

      // don't process unless upgrader is available
      if (upg != null)
        return upg.upgrade(v, null);
      else return v;
    }

    /**
     * Builds the "module:type" key that getRegisteredUpgraders used for its table entries.
     */
    private String modTypeName(BValue c)
    {
      Type t = c.getType();
      return t.getModule().getModuleName() + ":" + t.getTypeName();
    }

    /**
     * Records which module a device network moved from and to, both in the log and in the model's
     * upgrade notes.
     */
    private void addUpdateModule(BComplex co, BComplex cn)
    {
      String newMod = cn.getType().getModule().getModuleName();
      String oldMod = co.getType().getModule().getModuleName();
      String s = co.getDisplayName(null) + "  from:" + oldMod + "  to:" + newMod;
      getLog().append("  " + s + '\n');
      getWizardModel().upgrades.add(s);
    }

    ////////////////////////////////////////////////////////////////////////
    // checkDependencies
    ////////////////////////////////////////////////////////////////////////

    /** Make sure all dependencies can be met. */
    private boolean checkDependancies() throws Exception
    {
      setCurrentItem(moduleUpgradeTask, BJobState.running);
      getLog().append(LEX.getText("UpgradeWizard.process.moduleUpgrade") + '\n');

      // The dependency analysis runs against the directory that holds the backup and the rewritten
      // config.bog, checked against the target platform.
      BDirectory sourceStationDir = BFileSystem.INSTANCE.makeDir(getWizardModel().backupPath.getParent());

      DependencyUtil.AnalysisResults analysisResults = DependencyUtil.analyzeAllDependencies(getWizardModel().platform,
                                                                                             sourceStationDir.getFileSpace(),
                                                                                             sourceStationDir.getFilePath(),
                                                                                             null, null);

      InstallScenario is = analysisResults.getSolution();
      // When the analysis finds dependencies that cannot be solved, every unmeetable dependency is
      // logged and the stage fails without trying any distributions.
      if (analysisResults.anyUnsolvable())
      {
        getLog().append(LEX.getText("UpgradeWizard.process.moduleUpgrade.failed") + '\n');
        UnmeetableDependency[] deps = is.getUnmeetableDependencies();
        for (int i = 0; i < deps.length; i++)
          getLog().append("   " + deps[i].toString() + '\n');

        updateCurrentItemState(BJobState.failed);
        return false;
      }

      // Look for any Distributions that can be installed to the platform
      // that when installed will enable the upgrade to preceed.
      getLog().append(LEX.getText("UpgradeWizard.process.distributionUpdates") + '\n');
      BDistribution unacceptedDist = null;
      InstallScenario solution = null;
      InstallScenario almostSolution = null;

      // The installables passed to the registry include the platform's configuration distribution
      // file name; only BDistribution entries are tried below.
      IterableCursor installables = LocalInstallableRegistry.getInstance().getInstallables(true, this, getWizardModel().platform.getConfigDistFileName());
      while(installables.next())
      {
        Object o = installables.get();
        if (!(o instanceof BDistribution))
          continue;

        BDistribution d = (BDistribution) installables.get();

        boolean acceptedDist = acceptInstallable(d);

        // Each distribution is tried on its own on top of the base scenario. A scenario that can
        // be committed is solved a second time with the platform module dependencies for its newly
        // enabled runtime profiles, and the first one that still commits ends the search.
        InstallScenario s = is.solve(this, null, null, new BInstallable[] { d }, LocalInstallableRegistry.getInstance());
        if (s.canCommit())
        {
          s = s.solve(this, null, DependencyUtil.getPlatformModuleDependencies(getWizardModel().platform, d, s.getNewEnabledRuntimeProfiles()), null, LocalInstallableRegistry.getInstance());

          if (s.canCommit())
          {
            solution = s;
            break;
          }
        }
        // remember the accepted scenario that doesn't add new excluded installables
        // and misses the fewest dependencies.
        //
        // A Distribution is considered accepted if it is requesting a core
        // that is lower than the calculated maxCoreVersion.
        if (s.getExcludedInstallables().length == 0 &&
           (almostSolution == null || (s.getUnmeetableDependencies().length < almostSolution.getUnmeetableDependencies().length)))
        {
          // if we need to install a newer platform version in order
          // for this distro to work, don't use it.
          boolean wrongPlatform = false;
          BDependency[] unmet = s.getUnmetDependencies();
          for (int i = 0; i < unmet.length; i++)
          {
            BDependency dep = unmet[i];
            // Any unmet dependency on the platform itself disqualifies the candidate, because that
            // distribution would need a different platform to work.
            if (dep.isPlatformDependency(wizardModel.platform))
            {
              // again, don't use distribution
              wrongPlatform = true;
              break;
            }
          }
          if (!wrongPlatform)
          {
            // found a non-platform-related distribution that adds fewer
            // unmet dependencies if installed
            if (acceptedDist)
            {
              // choose better install scenario
              almostSolution = s;
            }
            else
            {
              // remember the first installable Distribution that
              // is not accepted.
              if (unacceptedDist == null)
                unacceptedDist = d;
            }

          }
        }
      }

      // On success, out-of-date distributions or modules are folded into the scenario and the
      // result is stored on the model.
      if ((solution != null) && solution.canCommit())
      {
        //
        // add distributions or modules that are out of sync
        //
        getLog().append(LEX.getText("UpgradeWizard.process.addOutOfDates") + '\n');
        solution = InstallScenario.upgradeOutOfDate(solution, LocalInstallableRegistry.getInstance());
        getWizardModel().solution = solution;

        //done
        getLog().append(LEX.getText("UpgradeWizard.process.moduleUpgrade.done") + '\n');
        updateCurrentItemState(BJobState.success);
        return true;
      }
      else
      {
        getLog().append(LEX.getText("UpgradeWizard.process.coreCheck.failed") + '\n');
        // On failure, the best near-miss, if any, is used to list its unmet parts by name.
        if (almostSolution != null)
        {
          BDependency[] unmet = almostSolution.getUnmetDependencies();
          for (int i = 0; i < unmet.length; i++)
          {
            getLog().append(LEX.getText("UpgradeWizard.process.coreCheck.unmet") + unmet[i].getPartName() + '\n');
          }
        }

        updateCurrentItemState(BJobState.failed);
        return false;
      }
    }

    public boolean acceptInstallable(BInstallable inst)
    {
      //
      // Returns true if an installable is compatible.
      //
      // If the installable is requesting a core that is lower than the
      // calculated maxCoreVersion then it is determined to be
      // accepted.
      //

      if ("true".equals(System.getProperty("niagara.commissioning.ignoreLicenseVersion")))
        return true;

      try
      {
        Version maxCoreVersion = getMaxCoreVersion();

        // Core installables are identified by a name starting with "nre-core" or equal to "baja".
        // Example: with a maximum of 3.9, a vendor version 3.9 or higher is rejected and 3.8.5 is
        // accepted.
        if (inst.getInstallableName().startsWith("nre-core") ||
            inst.getInstallableName().equals("baja"))
        {
          if (inst.getVersion().getVendorVersion().compareTo(maxCoreVersion) >= 0)
          {
            // Distribution is trying to install a new nre higher than the
            // maxCoreVersion.
            return false;
          }
          else
          {
            // Distribution is requesting to install a lower core version.
            return true;
          }
        }
        else if (inst instanceof BDistribution &&
                 BPart.matchesName(inst.getInstallableFileName(), getWizardModel().platform.getConfigDistFileName()))
        {
          // Check the core dependency of the config distribution.
          BDependency[] configDeps = inst.getAllDependencies();
          for (int i = 0; i < configDeps.length; i++)
          {
            if (configDeps[i].getPartType() == BNrePart.TYPE)
            {
              if (configDeps[i].getVersion().getVendorVersion().compareTo(maxCoreVersion) >= 0)
                // Distribution is trying to install a new nre higher than the
                // maxCoreVersion.
                return false;

              // Distribution is requesting to install a lower core version.
              return true;
            }
          }

          // config has no core dependency, so accept it
          return true;
        }
        else
        {
          return true;
        }
      }
      catch(Exception e)
      {
        // Any failure while reading versions or licenses rejects the installable instead of
        // aborting the search loop.
        e.printStackTrace();
        return false;
      }
    }

    /**
     * Computed once per task and cached. When no license version is found the cap is Version.ZERO;
     * otherwise it is one minor above the license version, so license 3.8 gives 3.9, and a patch
     * part is dropped.
     */
    public Version getMaxCoreVersion()
    {
      if (maxCoreVersion == null)
      {
        if (getWizardModel().currentLicenseVersion == null)
          loadCurrentLicenses();

        // use a place holder version that is just one minor greater
        Version v = getWizardModel().currentLicenseVersion;
        if (v == null)
        {
          maxCoreVersion = Version.ZERO;
        }
        else
        {
          maxCoreVersion = new Version(v.major() + "." + (v.minor() + 1));
        }
      }

      return maxCoreVersion;
    }

    /**
     * Cache for getMaxCoreVersion; it lives on the task, so each new run of the step recomputes
     * it.
     */
    private Version maxCoreVersion = null;
    /**
     * Last daemon message written to the log, used to drop consecutive repeats.
     */
    private String lastText;

    private void loadCurrentLicenses()
    {
      // always clear the list
      getWizardModel().currentLicenses.clear();

      BDirectory licDir = (BDirectory)getWizardModel().daemonSession.getFileSpace().findFile(new FilePath("!licenses"));
      // With no license directory or no listing of it, both skip flags are cleared and no brand or
      // version is set.
      if (licDir == null)
      {
        getWizardModel().canSkipLicense = false;
        getWizardModel().skipLicense = false;
        return;
      }

      String hostId = getWizardModel().daemonSession.getHostProperties().getHostId();
      BINavNode[] files = licDir.getNavChildren();

      if (files == null)
      {
        getWizardModel().canSkipLicense = false;
        getWizardModel().skipLicense = false;
        return;
      }

      int count = files.length;

      String brand = null;

      for(int i=0; i<count; i++)
      {
        if (!(files[i] instanceof BIFile))
        {
          continue;
        }

        BIFile file = (BIFile)files[i];
        // Only files with a "license" extension are read, matched case-insensitively; a file that
        // fails to parse is skipped silently.
        if (!"license".equalsIgnoreCase(file.getExtension()))
        {
          continue;
        }

        try
        {
          LicenseInfo info = new LicenseInfo(file);
          // Only licenses for this host are kept. The brand comes from the first matching license,
          // while the version comes from the last non-expired matching license from the fixed
          // vendor name, in listing order.
          if (hostId.equals(info.vendorLicense.getHostId()))
          {
            if (brand == null)
              brand = info.getBrand();

            if (info.vendorLicense.getVendor().equalsIgnoreCase("tridium") && !info.isExpired())
            {
              getWizardModel().currentLicenseVersion = info.vendorLicense.getVersion();
            }

            getWizardModel().currentLicenses.add(info);
          }
        }
        catch(Exception ex)
        {
          continue;
        }
      }

      // When no matching license supplied a brand, "brand.id" is read from the daemon's
      // brand.properties file. Runtime exceptions propagate unchanged, while checked exceptions
      // clear both skip flags and are wrapped.
      if (brand == null)
      {
        BIFile brandProps = getWizardModel().daemonSession.getFileSpace().findFile(new FilePath("!brand.properties"));
        if (brandProps != null)
        {
          try
          {
            Properties props = new Properties();
            InputStream in = brandProps.getInputStream();
            try
            {
              props.load(in);
              brand = props.getProperty("brand.id", null);
            }
            finally
            {
              try
              {
                in.close();
              }
              catch(Exception e) {}
            }
          }
          catch(RuntimeException re) { throw re; }
          catch(Exception e)
          {
            getWizardModel().canSkipLicense = false;
            getWizardModel().skipLicense = false;
            throw new BajaRuntimeException(e);
          }
        }
      }

      // Skipping the license step is offered only when a license version was found; in that case
      // the current skipLicense choice is left unchanged.
      if (getWizardModel().currentLicenseVersion == null)
      {
        getWizardModel().canSkipLicense = false;
        getWizardModel().skipLicense = false;
      }
      else
      {
        getWizardModel().canSkipLicense = true;
      }

      getWizardModel().brandId = brand;
    }

    public String getItemListHeading() { return LEX.getText("UpgradeWizard.process.heading"); }
    public boolean isRunning() { return isRunning; }
    /**
     * Calls back into the outer step after requesting the cancel, so the mode is recomputed
     * immediately rather than only when run's finally block executes.
     */
    public void cancel()
    {
      super.cancel();
      BProcessBogStep.this.checkMode();
    }

    /**
     * The order matches the order in which run executes the stages.
     */
    public TaskItem[] makeTaskItems()
    {
      return new TaskItem[]
      {
        syncSoftwareTask,
        makeBackupTask,
        dbUpgradeTask,
        moduleUpgradeTask
      };
    }

    public void taskStarted(DaemonSessionTask task)
    {
      // Consecutive identical messages are logged once, so a daemon task that repeats the same
      // message does not flood the log.
      if (lastText == null || !task.getMessage().equals(lastText))
      {
        getLog().append(task.getMessage() + "\n");
        lastText = task.getMessage();
      }
    }

    public void taskUpdated(DaemonSessionTask task)
    {
      if (lastText == null || !task.getMessage().equals(lastText))
      {
        getLog().append(task.getMessage() + "\n");
        lastText = task.getMessage();
      }

      // Once a cancelable daemon task reports that it can no longer be canceled, the wizard's
      // cancel control is disabled; nothing here enables it again.
      if (task instanceof CancelableDaemonSessionTask)
      {
        if (!((CancelableDaemonSessionTask)task).isCancelEnabled())
          setCancelEnabled(false);
      }
    }
    public void taskFinished(DaemonSessionTask task)
    {
    }

    /**
     * Set and cleared by run on the worker thread and read by the outer step's cancel, exit and
     * checkMode.
     */
    private boolean isRunning = false;

    /**
     * One item per stage; run marks each as the current item before that stage starts, and the
     * stage then updates its state.
     */
    protected TaskItem syncSoftwareTask = new TaskItem(LEX.getText("UpgradeWizard.process.syncSoftwareTask"));
    protected TaskItem makeBackupTask = new TaskItem(LEX.getText("UpgradeWizard.process.makeBackupTask"));
    protected TaskItem dbUpgradeTask = new TaskItem(LEX.getText("UpgradeWizard.process.dbUpgradeTask"));
    protected TaskItem moduleUpgradeTask = new TaskItem(LEX.getText("UpgradeWizard.process.moduleUpgradeTask"));
  }

  /**
   * Background thread that appends one dot per second to a log pane until cancel is called,
   * starting a new line after every 60 dots: the counter reaches 60, a newline is written and the
   * count restarts at 1 with the next dot.
   */
  protected class Dots extends Thread
  {
    public Dots(BTextOutputPane log)
    {
      this.log = log;
    }

    public void run()
    {
      while(dotCanceled==false)
      {
        try { Thread.sleep(1000); } catch(Throwable e) {}

        if (i >= 60)
        {
          log.append("\n");
          i = 0;
        }

        i++;
        log.append(".");
      }
      log.append("\n");
      dotRunning = false;
    }

    /**
     * Sets the stop flag and then blocks, polling every 300 ms, until run has written its final
     * newline and cleared dotRunning.
     */
    public synchronized void cancel()
    {
      dotCanceled = true;
      while(dotRunning)
        try { Thread.sleep(300); } catch(Throwable e) {}
    }

    private boolean dotCanceled = false;
    /**
     * Starts true so that a cancel issued before the thread starts still waits for run to finish.
     */
    private boolean dotRunning = true;
    private int i = 0;
    private BTextOutputPane log;
  }
}
