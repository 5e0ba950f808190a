package com.tridium.exporttags.tags.px;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.tags.BFileImportTag;
import com.tridium.exporttags.util.BJobNotification;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.exporttags.util.OrdVariableProcessor;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.file.BFileOverwritePolicy;
import com.tridium.nd.file.BNiagaraFileImport;
import com.tridium.nd.ui.px.BAbstractSubstitutePxView;
import com.tridium.nd.util.BSimpleMap;
import com.tridium.nv.NiagaraVirtualUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.agent.BPxView;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.category.BOrdToCategoryMap;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.file.BIFile;
import javax.baja.history.HistoryQuery;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.naming.ViewQuery;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.security.BPermissions;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.PxDecoder;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;

/**
 * BPxViewTag copies and modifies a view within the current station and all px files referenced by the view into a new import file.
 */
public final class BPxViewTag
  extends BNiagaraExportTag
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "pxView"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code pxView} property.
   * @see #getPxView
   * @see #setPxView
   */
  public static final Property pxView = newProperty(0, "", BFacets.make("fieldEditor", "wbutil:PxViewSelectFE"));
  
  /**
   * Get the {@code pxView} property.
   * @see #pxView
   */
  public String getPxView() { return getString(pxView); }
  
  /**
   * Set the {@code pxView} property.
   * @see #pxView
   */
  public void setPxView(String v) { setString(pxView, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "requiredPermissions"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code requiredPermissions} property.
   * @see #getRequiredPermissions
   * @see #setRequiredPermissions
   */
  public static final Property requiredPermissions = newProperty(0, BPermissions.operatorRead, null);
  
  /**
   * Get the {@code requiredPermissions} property.
   * @see #requiredPermissions
   */
  public BPermissions getRequiredPermissions() { return (BPermissions)get(requiredPermissions); }
  
  /**
   * Set the {@code requiredPermissions} property.
   * @see #requiredPermissions
   */
  public void setRequiredPermissions(BPermissions v) { set(requiredPermissions, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "orderNumber"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code orderNumber} property.
   * @see #getOrderNumber
   * @see #setOrderNumber
   */
  public static final Property orderNumber = newProperty(0, 0, null);
  
  /**
   * Get the {@code orderNumber} property.
   * @see #orderNumber
   */
  public int getOrderNumber() { return getInt(orderNumber); }
  
  /**
   * Set the {@code orderNumber} property.
   * @see #orderNumber
   */
  public void setOrderNumber(int v) { setInt(orderNumber, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "createFileImport"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code createFileImport} property.
   * @see #getCreateFileImport
   * @see #setCreateFileImport
   */
  public static final Property createFileImport = newProperty(0, true, null);
  
  /**
   * Get the {@code createFileImport} property.
   * @see #createFileImport
   */
  public boolean getCreateFileImport() { return getBoolean(createFileImport); }
  
  /**
   * Set the {@code createFileImport} property.
   * @see #createFileImport
   */
  public void setCreateFileImport(boolean v) { setBoolean(createFileImport, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "fileImportName"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code fileImportName} property.
   * @see #getFileImportName
   * @see #setFileImportName
   */
  public static final Property fileImportName = newProperty(0, BFormat.make("%defaultFileImportName%"), null);
  
  /**
   * Get the {@code fileImportName} property.
   * @see #fileImportName
   */
  public BFormat getFileImportName() { return (BFormat)get(fileImportName); }
  
  /**
   * Set the {@code fileImportName} property.
   * @see #fileImportName
   */
  public void setFileImportName(BFormat v) { set(fileImportName, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "fileImportOverwritePolicy"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code fileImportOverwritePolicy} property.
   * @see #getFileImportOverwritePolicy
   * @see #setFileImportOverwritePolicy
   */
  public static final Property fileImportOverwritePolicy = newProperty(0, BFileOverwritePolicy.checksum, null);
  
  /**
   * Get the {@code fileImportOverwritePolicy} property.
   * @see #fileImportOverwritePolicy
   */
  public BFileOverwritePolicy getFileImportOverwritePolicy() { return (BFileOverwritePolicy)get(fileImportOverwritePolicy); }
  
  /**
   * Set the {@code fileImportOverwritePolicy} property.
   * @see #fileImportOverwritePolicy
   */
  public void setFileImportOverwritePolicy(BFileOverwritePolicy v) { set(fileImportOverwritePolicy, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "fileImportExecutionTime"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code fileImportExecutionTime} property.
   * @see #getFileImportExecutionTime
   * @see #setFileImportExecutionTime
   */
  public static final Property fileImportExecutionTime = newProperty(0, BManualTriggerMode.make(), null);
  
  /**
   * Get the {@code fileImportExecutionTime} property.
   * @see #fileImportExecutionTime
   */
  public BTriggerMode getFileImportExecutionTime() { return (BTriggerMode)get(fileImportExecutionTime); }
  
  /**
   * Set the {@code fileImportExecutionTime} property.
   * @see #fileImportExecutionTime
   */
  public void setFileImportExecutionTime(BTriggerMode v) { set(fileImportExecutionTime, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "fileImportUseCategoryMask"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code fileImportUseCategoryMask} property.
   * @see #getFileImportUseCategoryMask
   * @see #setFileImportUseCategoryMask
   */
  public static final Property fileImportUseCategoryMask = newProperty(0, true, null);
  
  /**
   * Get the {@code fileImportUseCategoryMask} property.
   * @see #fileImportUseCategoryMask
   */
  public boolean getFileImportUseCategoryMask() { return getBoolean(fileImportUseCategoryMask); }
  
  /**
   * Set the {@code fileImportUseCategoryMask} property.
   * @see #fileImportUseCategoryMask
   */
  public void setFileImportUseCategoryMask(boolean v) { setBoolean(fileImportUseCategoryMask, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "supervisorPxFileDirectory"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code supervisorPxFileDirectory} property.
   * @see #getSupervisorPxFileDirectory
   * @see #setSupervisorPxFileDirectory
   */
  public static final Property supervisorPxFileDirectory = newProperty(0, BOrd.make("file:^nstations$(stationName)$(currentLocation)"), BFacets.make("fieldEditor", "exportTags:OrdVariableFE"));
  
  /**
   * Get the {@code supervisorPxFileDirectory} property.
   * @see #supervisorPxFileDirectory
   */
  public BOrd getSupervisorPxFileDirectory() { return (BOrd)get(supervisorPxFileDirectory); }
  
  /**
   * Set the {@code supervisorPxFileDirectory} property.
   * @see #supervisorPxFileDirectory
   */
  public void setSupervisorPxFileDirectory(BOrd v) { set(supervisorPxFileDirectory, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "supervisorPxFileMediaDirectory"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code supervisorPxFileMediaDirectory} property.
   * @see #getSupervisorPxFileMediaDirectory
   * @see #setSupervisorPxFileMediaDirectory
   */
  public static final Property supervisorPxFileMediaDirectory = newProperty(0, BOrd.make("file:^nstations$(stationName)$(currentLocation)"), BFacets.make("fieldEditor", "exportTags:OrdVariableFE"));
  
  /**
   * Get the {@code supervisorPxFileMediaDirectory} property.
   * @see #supervisorPxFileMediaDirectory
   */
  public BOrd getSupervisorPxFileMediaDirectory() { return (BOrd)get(supervisorPxFileMediaDirectory); }
  
  /**
   * Set the {@code supervisorPxFileMediaDirectory} property.
   * @see #supervisorPxFileMediaDirectory
   */
  public void setSupervisorPxFileMediaDirectory(BOrd v) { set(supervisorPxFileMediaDirectory, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "substituteOverrideOrds"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code substituteOverrideOrds} property.
   * @see #getSubstituteOverrideOrds
   * @see #setSubstituteOverrideOrds
   */
  public static final Property substituteOverrideOrds = newProperty(0, BSimpleMap.DEFAULT, BFacets.make("fieldEditor", "exportTags:SubstituteOrdsFE"));
  
  /**
   * Get the {@code substituteOverrideOrds} property.
   * @see #substituteOverrideOrds
   */
  public BSimpleMap getSubstituteOverrideOrds() { return (BSimpleMap)get(substituteOverrideOrds); }
  
  /**
   * Set the {@code substituteOverrideOrds} property.
   * @see #substituteOverrideOrds
   */
  public void setSubstituteOverrideOrds(BSimpleMap v) { set(substituteOverrideOrds, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "validate"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code validate} action.
   * @see #validate()
   */
  public static final Action validate = newAction(0, null);
  
  /**
   * Invoke the {@code validate} action.
   * @see #validate
   */
  public void validate() { invoke(validate, null, null); }

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxViewTag.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/  

  
  /**
   * Return slot facets for a given slot.
   */
  @Override
  public BFacets getSlotFacets(Slot slot)
  { 
    // The handleOrd facets need a mounted component, because unmounted components have no handle
    // ORD.
    if (isMounted()) 
    { 
      if (slot == pxView)
      {
        // The px view field editor is given the parent's handle, since the view names it lists are
        // slots on the parent.
        return BFacets.make(super.getSlotFacets(slot), "handleOrd", BString.make(((BComponent)getParent()).getHandleOrd().toString()));
      }
      if (slot == substituteOverrideOrds)
      {
        return BFacets.make(super.getSlotFacets(slot), "handleOrd", BString.make(getHandleOrd().toString()));
      }
    }
    return super.getSlotFacets(slot);
  }
  
  protected Type getFolderType()  
  { 
    return  BFolder.TYPE; 
  }
  
     
  protected void doJoin(final BINiagaraStation rawStation, final BJob job, Subscriber sub, final BCategoryMask mask, final Context cx) throws Exception
  {          
    // An empty view name stops the join before the station is changed in any way.
    if (getPxView().length() == 0)
    {
      throw new ExportTagException("pxViewExpTag.noPxViewSelected");
    }
    
    // subscribe to the view to find virtuals to update
    BNiagaraStation niagaraStation = (BNiagaraStation)rawStation;
    if (!niagaraStation.getVirtualsEnabled())
    {
      // Virtuals are switched on so that the view's component ORDs can be rewritten as client
      // virtual ORDs. A message is logged only when this tag changed the setting.
      niagaraStation.setBoolean(BNiagaraStation.virtualsEnabled, true, cx);
      job.log().message(getType().getModule().getModuleName(), "pxViewExpTag.enabledVirtuals");
    }
    BComponent base = (BComponent)getParent();
    // The parent is subscribed before the px file is walked, so that ORDs resolved against it
    // during the walk see live components.
    sub.subscribe(base);

    BOrd virtualBaseOrd = BOrd.make(niagaraStation.getHandleOrd(), "slot:virtual");
    String stationName = niagaraStation.getName();  
    PxOrdVisitor visitor = new PxOrdVisitor(virtualBaseOrd, job, stationName, base);
    BIFile sourcePxFile = startProcessPx(visitor);

    OrdVariableProcessor processor = new OrdVariableProcessor();
    processor.add(new OrdVariableProcessor.Replace("stationName", "/" + stationName));
    processor.add(new BFileImportTag.CurrentLocationHandler(sourcePxFile));
    // The destination is the supervisor px directory with $(stationName) replaced by "/" plus the
    // station name and $(currentLocation) resolved from the source file, followed by "/" and the
    // source file name.
    BOrd newPxFileOrd = BOrd.make(processor.process(getSupervisorPxFileDirectory()).toString() + "/" + sourcePxFile.getFileName());
    
    if (getCreateFileImport())
    {
      // The copied px file itself is added to the same destination-to-source map as the media
      // files. It is also covered by the category mask loop below, because getSupFileOrds reads
      // this map's keys.
      visitor.getOrdFileMap().put(newPxFileOrd, BOrd.make(sourcePxFile.getFilePath()));
      BSimpleMap fileImpMap = BSimpleMap.make(visitor.getOrdFileMap());
      String fileImpName = getFileImportName().format(this);
      // Import names that are not valid slot names are escaped rather than rejected, so a view
      // name containing spaces still produces a usable slot.
      if (!SlotPath.isValidName(fileImpName))
        fileImpName = SlotPath.escape(fileImpName);
      
      // add file import
      final BNiagaraFileImport imp = (BNiagaraFileImport)NiagaraVirtualUtil.findInstance(niagaraStation.getFiles(), fileImpName, BNiagaraFileImport.TYPE);
      imp.set(BNiagaraFileImport.fileOverwritePolicy, getFileImportOverwritePolicy(), cx);
      imp.getExecutionTime().set(BTimeTrigger.triggerMode, getFileImportExecutionTime().newCopy(true), cx);
      imp.set(BNiagaraFileImport.files, fileImpMap, cx);
      if (getFileImportUseCategoryMask())
      {
        // set category mask
        BCategoryService categoryService = (BCategoryService) Sys.getService(BCategoryService.TYPE);
        BOrdToCategoryMap map = categoryService.getOrdMap();
        BOrd[] supFileOrds = visitor.getSupFileOrds();
        for (int i = 0; i < supFileOrds.length; i++)
        {
          // Every supervisor-side file ORD, including the px file added above, is given the mask
          // passed into the join. The updated map is written back once after the loop.
          map = map.setCategoryMask(supFileOrds[i], mask);
        }
        categoryService.setOrdMap(map);
      }
      addTarget(niagaraStation.getFiles(), fileImpName, imp, cx);
      // The import runs immediately, whatever trigger mode was copied onto it on line 408.
      imp.doExecute();
    }
    else
    {
      job.log().message(getType().getModule().getModuleName(), "pxViewExpTag.noPxFilesCopied");
    }
    // This is the parent's slot path plus a view query for the selected view name. It must equal
    // the value stored on line 446, or the filter will not find the view on the next run.
    final BOrd slotPathOrd = BOrd.make(getParent().asComponent().getSlotPathOrd(), BOrd.make(new ViewQuery(getPxView())));
    // Find or create the substitute view for the selected view.
    IFilter filter = new IFilter()
    {
      public boolean accept(Object obj)
      {
        if (obj instanceof BSubstitutePxView)
        {
          BSubstitutePxView v = (BSubstitutePxView)obj;
          // A substitute view is matched to this tag only by its source slot path ORD. Rerunning
          // the join therefore updates the same view instead of adding a duplicate.
          if (v.getSourceSlotPathOrd().equals(slotPathOrd))
            return true;
        }
        return false;
      }
    };
    final BSubstitutePxView view = (BSubstitutePxView)NiagaraVirtualUtil.findInstance(getTargetParent(), filter, BSubstitutePxView.TYPE);
    BPxView sourceView = findPxView();
    view.set(BSubstitutePxView.sourceSlotPathOrd, slotPathOrd, cx);
    view.setInt(BSubstitutePxView.orderNumber, getOrderNumber(), cx);
    view.set(BSubstitutePxView.requiredPermissions, getRequiredPermissions(), cx);
    view.set(BSubstitutePxView.media, sourceView.getMedia(), cx);
    view.set(BSubstitutePxView.icon, sourceView.getIcon(), cx);
    view.set(BSubstitutePxView.pxFile, newPxFileOrd, cx);
    view.set(BSubstitutePxView.substituteOrds, BSimpleMap.make(visitor.getOrdMap()), cx);
    String name = view.getName();
    boolean addedNew = false;
    // A null name means findInstance created a fresh view that is not yet parented, so it gets a
    // unique name derived from the selected view name. The "added" message is only logged in this
    // case.
    if (name == null)
    {
      name = getUniqueName(getTargetParent(), getPxView());
      addedNew = true;
    }
    int originalFlags = sourceView.getParent().getFlags(sourceView.getPropertyInParent());
    // The new view keeps the source view's slot flags, with bit 1 ORed in on top. Passing a name
    // that already exists goes through addTarget with the view that findInstance returned.
    addTarget(name, view, originalFlags | 1, cx);
    
    if (addedNew)
      job.log().message(getType().getModule().getModuleName(), "pxViewExpTag.addedPxView", view.getName());
    // The failure count covers every ORD that could not be resolved or is unsupported. The join
    // still finishes when the count is non-zero.
    job.log().message(getType().getModule().getModuleName(), "pxViewExpTag.completedPxView", String.valueOf(visitor.failureCount));
    reorderPxViews(cx);
  }
  
  public void doValidate(Context cx)
  {
    // Validation runs as a separate job. Its result is reported through a notification instead of
    // being returned.
    BJobNotification notify = new BJobNotification(new BPxViewTagValidationJob(this).submit(cx));
    notify.raise(false);
  }


  public BIFile startProcessPx(BAbstractSubstitutePxView.IPxOrdVisitor visitor) throws Exception
  {
    BPxView currentView = findPxView();
    // The px file ORD is resolved relative to this tag.
    BIFile sourcePxFile = (BIFile)currentView.getPxFile().get(this);
    PxDecoder decoder = new PxDecoder(sourcePxFile);
    BWidget root;
    try
    {
      root = decoder.decodeDocument();
    }
    finally
    {
      // The decoder is closed once the widget tree is built, because processPx works only on the
      // decoded tree.
      decoder.close();
    }

    // The visitor collects rewritten ORDs and files to copy. User overrides from
    // substituteOverrideOrds are passed through to the walk.
    BAbstractSubstitutePxView.processPx(root, this, null, visitor, getSubstituteOverrideOrds(), null);
    return sourcePxFile;
  }
  
  private BPxView findPxView() throws Exception
  {
    if (getPxView().length() == 0)
    {
      throw new ExportTagException("pxViewExpTag.noPxViewSelected");
    }
    BComponent base = (BComponent)getParent();
    // The selected name is looked up as a slot on the parent. A missing slot and a slot of the
    // wrong type raise different errors.
    BValue val = base.get(getPxView());
    if (val != null)
    {
      if (!val.getType().is(BPxView.TYPE))
      {
        throw new ExportTagException("pxViewExpTag.pxViewPropNoType", val.getType().toString());
      }
      return (BPxView)val;
    }
    throw new ExportTagException("pxViewExpTag.noPxView", getPxView().toString());
  }
  
  private final class PxOrdVisitor implements BAbstractSubstitutePxView.IPxOrdVisitor
  {
    PxOrdVisitor(BOrd virtualBaseOrd, BJob job, String stationName, BComponent base)
    {
      this.virtualBaseOrd = virtualBaseOrd;
      this.job = job;
      this.stationName = stationName;
      this.base = base;
    }
    
    public boolean handlePreprocessOrd(BComplex clx, Property prop, BOrd ord) throws Exception
    {
      // An ORD that is already mapped is not processed again. This keeps the first mapping and
      // prevents a second failure from being counted for a repeated ORD.
      return ordMap.get(ord) == null;
    }

    public void handleVirtualOrd(BComplex clx, Property prop, BOrd ord) throws Exception
    {
      try
      {
        // The ORD is resolved against the parent component and re-rooted under the station's
        // "slot:virtual" ORD. Any resolve or conversion error is counted and logged, and the walk
        // continues.
        BOrd newOrd = BOrd.make(virtualBaseOrd, NiagaraVirtualUtil.convertOrdTargetToClientVirtual(ord.resolve(base)));
        ordMap.put(ord, newOrd);
      }
      catch(Exception e)
      {
        failureCount++;
        job.log().failed(getType().getModule().getModuleName(), "pxViewExpTag.couldNotResolveOrd", ord.toString(), e);
      }
      
    }
    
    public void handleHyperlinkOrd(BComplex clx, Property prop, BOrd ord) throws Exception
    {
      // Not supported
    }
    
    public void handleFileOrd(BComplex clx, Property prop, BOrd ord, OrdQuery[] queries, int queryIndex) throws Exception
    {
      try
      {
        // Make sure the target actually exists
        ord.resolve(base);
        // Only the query at queryIndex is treated as the file reference. The queries before and
        // after it are kept when the ORD is rebuilt.
        BIFile sourceFile = (BIFile)BOrd.make(queries[queryIndex]).get(base);
        
        OrdVariableProcessor processor = new OrdVariableProcessor();
        processor.add(new OrdVariableProcessor.Replace("stationName", "/" + stationName));
        processor.add(new BFileImportTag.CurrentLocationHandler(sourceFile));
        BOrd newFileOrd = BOrd.make(processor.process(getSupervisorPxFileMediaDirectory()).toString() + "/" + sourceFile.getFileName());
        // The file query is replaced in place inside the caller's array with the first query of
        // the new media ORD. The whole chain is then rebuilt from that array.
        queries[queryIndex] = newFileOrd.parse()[0];
        newFileOrd = BOrd.make(queries);
        // Destination maps to source file path. This map feeds both the file import and the
        // category mask step.
        ordFileMap.put(newFileOrd, BOrd.make(sourceFile.getFilePath()));
        if (!ord.equals(newFileOrd))
        {
          ordMap.put(ord, newFileOrd); // only put in the map if they aren't the same
        }
      }
      catch(Exception e)
      {
        failureCount++;
        job.log().failed(getType().getModule().getModuleName(), "pxViewExpTag.couldNotResolveFileOrd", ord.toString(), e);
      }
    }
    
    public void handleModuleOrd(BComplex clx, Property prop, BOrd ord, OrdQuery[] queries, int queryIndex) throws Exception
    {
      try
      {
        // Make sure the target actually exists
        ord.resolve();
      }
      catch(Exception e)
      {
        failureCount++;
        job.log().failed(getType().getModule().getModuleName(), "pxViewExpTag.couldNotResolveModuleOrd", ord.toString(), e);
      }
    }
    
    public void handleHistoryOrd(BComplex clx, Property prop, BOrd ord, OrdQuery[] queries, int queryIndex) throws Exception
    {
      try
      {
        // Make sure the target actually exists
        ord.resolve(base);
        HistoryQuery query = (HistoryQuery)queries[queryIndex];
        // Only histories addressed with "^" as the device are rewritten, to "@" plus the history
        // name. All other history ORDs are checked but left unmapped.
        if (query.getDeviceName().equals("^"))
        {
          queries[queryIndex] = new HistoryQuery("@" + query.getHistoryName());
          BOrd newHistoryOrd = BOrd.make(queries);
          if (!ord.equals(newHistoryOrd))
          {
            ordMap.put(ord, newHistoryOrd); // only put in the map if they aren't the same
          }
        }
      }
      catch(Exception e)
      {
        failureCount++;
        job.log().failed(getType().getModule().getModuleName(), "pxViewExpTag.couldNotResolveHistoryOrd", ord.toString(), e);
      }
    }
  
    public void handleUnknownOrd(BComplex clx, Property prop, BOrd ord) throws Exception
    {
      failureCount++;
      job.log().failed(getType().getModule().getModuleName(), "pxViewExpTag.ordNotSupported", ord.toString());
    }

    public void handleOverrideOrd(BComplex clx, Property prop, BOrd ord, BOrd overrideOrd) throws Exception
    {
      // A mapping made earlier by another handler takes precedence over the user's substitute
      // override.
      if (ordMap.get(ord) == null) // don't override ords already mapped
      {
        ordMap.put(ord, overrideOrd);
      }
    }

    private Map<BOrd, BOrd> getOrdMap()
    {
      return ordMap;
    }
    
    private Map<BOrd, BOrd> getOrdFileMap()
    {
      return ordFileMap;
    }
    
    private BOrd[] getSupFileOrds()
    {
      // The array follows the map's insertion order, because the map is a LinkedHashMap.
      return ordFileMap.keySet().toArray(new BOrd[ordFileMap.size()]);
    }

    private Map<BOrd, BOrd> ordMap = new LinkedHashMap<BOrd, BOrd>();
    private Map<BOrd, BOrd> ordFileMap = new LinkedHashMap<BOrd, BOrd>();
    private BOrd virtualBaseOrd;
    private BJob job;
    private String stationName;
    private BComponent base;
    private int failureCount = 0;
  }
  
  // Reorder all the views on order number
  private void reorderPxViews(Context cx)
  {
    Property[] dynProps = getTargetParent().getDynamicPropertiesArray();
    Array<Property> propArray = new Array<Property>(Property.class); // this is the final array of properties
    Array<Property> subPropArray = new Array<Property>(Property.class); // this is for sub px views
    for (int i = 0; i < dynProps.length; i++)
    {
      if (dynProps[i].getType().is(BSubstitutePxView.TYPE))
      {
        subPropArray.add(dynProps[i]);
      }
      else
      {
        propArray.add(dynProps[i]);
      }
    }
    // sort the sub px views
    subPropArray = subPropArray.sort(new ViewOrderComparator(getTargetParent()));
    // add them to the front of the array
    Iterator<Property> it = subPropArray.iterator();
    while (it.hasNext())
    {
      // Each sorted view is inserted at index 0, so the substitute views end up at the front in
      // reverse of the comparator's order. For example, order numbers 1, 2, 3 give a front of 3,
      // 2, 1, followed by all other dynamic properties in their original order.
      propArray.add(0, it.next());
    }
    try
    {
      // Any failure in the reorder is swallowed, so the join still completes and the views keep
      // their existing slot order.
      getTargetParent().reorder((Property[])propArray.trim(), cx);
    }
    catch(Exception e)
    {
       // reorder failures are ignored
    }
  }
  
  
  /**
   * Orders substitute px views by their order number.
   */
  private static class ViewOrderComparator implements Comparator<Property>
  {
    ViewOrderComparator(BComponent comp)
    {
      this.comp = comp;
    }

    @Override
    public int compare(Property arg1, Property arg2)
    {
      // The comparator is only valid for properties that hold BSubstitutePxView values on comp,
      // and it is only called on those properties.
      BSubstitutePxView view1 = (BSubstitutePxView)comp.get(arg1);
      BSubstitutePxView view2 = (BSubstitutePxView)comp.get(arg2);
      // The comparison is ascending by order number. Equal numbers return 0, which leaves their
      // relative order to the sort.
      if (view1.getOrderNumber() == view2.getOrderNumber())
      {
        return 0;
      }
      else if (view1.getOrderNumber() > view2.getOrderNumber())
      {
        return 1;
      }
      else
      {
        return -1;
      }
    }
    
    private BComponent comp;
  }

  
  /**
   * Returns the default file import name built from the parent name and the px view name.
   */
  public String getDefaultFileImportName()
  {
    // For example, a parent "AHU1" with view "Graphic" gives "AHU1_Graphic_Import". This is the
    // default value of fileImportName through %defaultFileImportName%.
    StringBuffer buff = new StringBuffer();
    buff.append(getParent().getName());
    buff.append("_");
    buff.append(getPxView());
    buff.append("_");
    buff.append("Import");
    return buff.toString();
  }

}
