package com.tridium.exporttags.tags;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.nd.history.BNiagaraHistoryImport;
import com.tridium.nv.NiagaraVirtualUtil;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.driver.history.BArchiveFolder;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * History Import Tag.
 * Use the resulting execution time trigger mode object to control how often the parent BHistoryConfig is replicated.
 */
public class BHistoryImportTag
  extends BNiagaraExportTag
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "stationSlotPath"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>stationSlotPath</code> property.
   */
  public static final Property stationSlotPath = newProperty(0, BOrd.make("slot:histories"), makeStationSlotPathFacets());

////////////////////////////////////////////////////////////////
// Property "historyImportName"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>historyImportName</code> property.
   * @see #getHistoryImportName
   * @see #setHistoryImportName
   */
  public static final Property historyImportName = newProperty(0, BFormat.make("%defaultHistoryImportName%"), null);
  
  /**
   * Get the <code>historyImportName</code> property.
   * @see #historyImportName
   */
  public BFormat getHistoryImportName() { return (BFormat)get(historyImportName); }
  
  /**
   * Set the <code>historyImportName</code> property.
   * @see #historyImportName
   */
  public void setHistoryImportName(BFormat v) { set(historyImportName, v, null); }

////////////////////////////////////////////////////////////////
// Property "executionTime"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>executionTime</code> property.
   * @see #getExecutionTime
   * @see #setExecutionTime
   */
  public static final Property executionTime = newProperty(0, BDailyTriggerMode.make(), null);
  
  /**
   * Get the <code>executionTime</code> property.
   * @see #executionTime
   */
  public BTriggerMode getExecutionTime() { return (BTriggerMode)get(executionTime); }
  
  /**
   * Set the <code>executionTime</code> property.
   * @see #executionTime
   */
  public void setExecutionTime(BTriggerMode v) { set(executionTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "configOverrides"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>configOverrides</code> property.
   * @see #getConfigOverrides
   * @see #setConfigOverrides
   */
  public static final Property configOverrides = newProperty(0, new BComponent(), null);
  
  /**
   * Get the <code>configOverrides</code> property.
   * @see #configOverrides
   */
  public BComponent getConfigOverrides() { return (BComponent)get(configOverrides); }
  
  /**
   * Set the <code>configOverrides</code> property.
   * @see #configOverrides
   */
  public void setConfigOverrides(BComponent v) { set(configOverrides, v, null); }

////////////////////////////////////////////////////////////////
// Property "onDemandPollEnabled"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>onDemandPollEnabled</code> property.
   * Enabled flag for on-demand importer's associated poll
   * @see #getOnDemandPollEnabled
   * @see #setOnDemandPollEnabled
   */
  public static final Property onDemandPollEnabled = newProperty(0, true, null);
  
  /**
   * Get the <code>onDemandPollEnabled</code> property.
   * Enabled flag for on-demand importer's associated poll
   * @see #onDemandPollEnabled
   */
  public boolean getOnDemandPollEnabled() { return getBoolean(onDemandPollEnabled); }
  
  /**
   * Set the <code>onDemandPollEnabled</code> property.
   * Enabled flag for on-demand importer's associated poll
   * @see #onDemandPollEnabled
   */
  public void setOnDemandPollEnabled(boolean v) { setBoolean(onDemandPollEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "onDemandPollFrequency"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>onDemandPollFrequency</code> property.
   * Poll frequency for on-demand importer associated poll
   * @see #getOnDemandPollFrequency
   * @see #setOnDemandPollFrequency
   */
  public static final Property onDemandPollFrequency = newProperty(0, BPollFrequency.normal, null);
  
  /**
   * Get the <code>onDemandPollFrequency</code> property.
   * Poll frequency for on-demand importer associated poll
   * @see #onDemandPollFrequency
   */
  public BPollFrequency getOnDemandPollFrequency() { return (BPollFrequency)get(onDemandPollFrequency); }
  
  /**
   * Set the <code>onDemandPollFrequency</code> property.
   * Poll frequency for on-demand importer associated poll
   * @see #onDemandPollFrequency
   */
  public void setOnDemandPollFrequency(BPollFrequency v) { set(onDemandPollFrequency, v, null); }

////////////////////////////////////////////////////////////////
// Property "useCategoryMask"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>useCategoryMask</code> property.
   * Assign category mask from target of import
   * @see #getUseCategoryMask
   * @see #setUseCategoryMask
   */
  public static final Property useCategoryMask = newProperty(0, true, null);
  
  /**
   * Get the <code>useCategoryMask</code> property.
   * Assign category mask from target of import
   * @see #useCategoryMask
   */
  public boolean getUseCategoryMask() { return getBoolean(useCategoryMask); }
  
  /**
   * Set the <code>useCategoryMask</code> property.
   * Assign category mask from target of import
   * @see #useCategoryMask
   */
  public void setUseCategoryMask(boolean v) { setBoolean(useCategoryMask, v, null); }

//////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * The type
   */
  public static final Type TYPE = Sys.loadType(BHistoryImportTag.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Component overrides
  ////////////////////////////////////////////////////////////////
  
  @Override
  public void started() throws Exception
  {
    // Every tag ends up with "capacity" and "fullPolicy" overrides, which configImport then copies
    // to each import. Existing entries are left alone, so a value the user set survives a restart.
    // Only missing entries get the defaults (unlimited capacity, and the history config's default
    // full policy).
    BComponent overrides = getConfigOverrides();
    if (overrides.get("capacity") == null)
      overrides.add("capacity", BCapacity.UNLIMITED);
    if (overrides.get("fullPolicy") == null)
      overrides.add("fullPolicy", BHistoryConfig.fullPolicy.getDefaultValue());
  }
  
  /**
   * Import targets are placed in an archive folder type.
   */
  @Override
  protected Type getFolderType()
  {
    return BArchiveFolder.TYPE;
  }
  
  /**
   * Joins either the parent history config alone, when the parent is one, or every direct
   * BHistoryConfig child of the parent. One import is built, configured and executed per config.
   */
  @Override
  protected void doJoin(BINiagaraStation station, BJob job, Subscriber sub, BCategoryMask mask, Context cx) throws Exception
  {
    BHistoryService srv = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = srv.getDatabase();

    BComponent comp = (BComponent)getParent();
    sub.subscribe(comp);

    BHistoryConfig[] historyConfigs;
    
    if (comp instanceof BHistoryConfig)
      historyConfigs = new BHistoryConfig[] {(BHistoryConfig) comp};
    else
      historyConfigs = (BHistoryConfig[]) comp.getChildren(BHistoryConfig.class);

    sub.subscribe(historyConfigs, 0, null);    
    
    // Having no configs fails the whole join, before any import or local history is touched.
    if (historyConfigs.length <= 0)
      throw new ExportTagException("histImpExpTag.noHistoryConfigsFound");

    BCategoryService categoryService = (BCategoryService)Sys.getService(BCategoryService.TYPE);
    
    for(BHistoryConfig historyCfg : historyConfigs)
    {
      BHistoryId id = historyCfg.getId();
      // A config with an invalid id is logged as failed and skipped, and the remaining configs are
      // still processed.
      if (!id.isValid())
      {
        job.log().failed(getType().getModule().getModuleName(), "histImpExpTag.invalidHistoryConfig", historyCfg.toPathString());
        continue;
      }
      
      // This property is used in the fields of this object                    
      if (id.getDeviceName().equals(station.getStationName()))
      {
        // When the history's device is the station being joined, its device part is replaced by
        // "^" and the default name gets a "Remote_" prefix. Otherwise the default is
        // device_history. Example: device "N1", history "Temp" gives "N1_Temp" on another station
        // and "Remote_Temp" on station "N1".
        id = BHistoryId.make("^", id.getHistoryName());
        cachedHistoryImportName = "Remote_"+id.getHistoryName();
      }
      else
        cachedHistoryImportName = id.getDeviceName()+"_"+id.getHistoryName();

      // The default format "%defaultHistoryImportName%" reads cachedHistoryImportName through
      // getDefaultHistoryImportName, so the cache must be set before this call. Names that are not
      // valid slot names are escaped.
      String importName = getHistoryImportName().format(this);
      if (!SlotPath.isValidName(importName))
        importName = SlotPath.escape(importName);
      
      BNiagaraHistoryImport imp = (BNiagaraHistoryImport) NiagaraVirtualUtil.findInstance(getTargetParent(), importName, BNiagaraHistoryImport.TYPE);
      // The history id is set before configImport and addTarget, so the import refers to the
      // adjusted id.
      imp.set(BNiagaraHistoryImport.historyId, id, cx);
      sub.subscribe(getConfigOverrides());
      configImport(imp, cx);
      addTarget(importName, imp, cx);
      // create or reconfigure the local history before running the import
      final BHistoryConfig updatedConfig = imp.makeLocalConfig(historyCfg);
      // The connection is closed by try-with-resources even when create or reconfigure throws. The
      // local history must exist before the category mask is applied and the import executes.
      try(HistoryDatabaseConnection conn = db.getDbConnection(null))
      {
        if (conn.getHistory(updatedConfig.getId()) == null)
          conn.createHistory(updatedConfig);
        else
          conn.reconfigureHistory(updatedConfig);
      }
      
      // The ord map is replaced with an updated copy keyed by the local history ord, for example
      // "history:" followed by the local config id. This is skipped entirely when useCategoryMask
      // is false.
      if (getUseCategoryMask())
        categoryService.setOrdMap(categoryService.getOrdMap().setCategoryMask(BOrd.make("history:" + updatedConfig.getId()), mask));
      // Execute runs last, after the local history and mask are in place.
      imp.invoke(BNiagaraHistoryImport.execute, null, cx);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////
  
  protected final void configImport(BNiagaraHistoryImport imp, Context cx)
  {
    // The tag's trigger mode is written into the import's own execution time trigger.
    imp.getExecutionTime().set(BTimeTrigger.triggerMode, getExecutionTime().newCopy(true), cx);
    imp.setBoolean(BNiagaraHistoryImport.onDemandPollEnabled, getOnDemandPollEnabled(), cx);
    imp.set(BNiagaraHistoryImport.onDemandPollFrequency, getOnDemandPollFrequency(), cx);
    
    BComponent impOverrides = imp.getConfigOverrides();
    BComponent overrides = getConfigOverrides();
    Property p;
    // Every tag override is copied to the import as a new copy, so the two never share a value
    // instance. Names already on the import are set, and new names are added. Import overrides
    // with no counterpart on the tag are left as they are.
    for (Property prop : overrides.getPropertiesArray())
    {
      p = impOverrides.getProperty(prop.getName());
      if (p == null)
        impOverrides.add(prop.getName(), overrides.get(prop).newCopy(true), cx);
      else
        impOverrides.set(p, overrides.get(prop).newCopy(true), cx);
    }
  }

  /**
   * Returns the name computed for the config most recently joined. It is an empty string until
   * doJoin has run.
   */
  public String getDefaultHistoryImportName() { return cachedHistoryImportName; }
  
  private String cachedHistoryImportName = "";
}
