package com.tridium.exporttags.tags;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.exporttags.util.OrdVariableProcessor;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.file.BFileOverwritePolicy;
import com.tridium.nd.file.BNiagaraFileDeviceExt;
import com.tridium.nd.file.BNiagaraFileImport;
import com.tridium.nd.util.BSimpleMap;
import com.tridium.nv.NiagaraVirtualUtil;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Represents a file resource in the remote station.
 *
 */
public final class BFileImportTag
  extends BNiagaraExportTag
{
  
/*+------------------------------------------------------------------------+
  | BFileImportTag PROPERTIES                                                   |
  +------------------------------------------------------------------------+*/

  /**
   * The slotPath of the station where the file should be placed.
   */
  public static final Property stationSlotPath = newProperty(0, BOrd.make("slot:files"), makeStationSlotPathFacets());

  /**
   * The name that should be give to the imported component.
   */
  public static final Property fileImportName = newProperty(0, BFormat.make("%defaultFileImportName%"), null);
  public BFormat getFileImportName() { return (BFormat)get(fileImportName); }
  public void setFileImportName(BFormat v) { set(fileImportName, v, null); }

  /**
   * Ord to the file(s) that should be imported.
   */
  public static final Property file = newProperty(0, BOrd.make("file:^"), null);
  public BOrd getFile() { return (BOrd)get(file); }
  public void setFile(BOrd v) { set(file, v, null); }

  /**
   * The file directory on the supervisor station where the file(s)
   * should be copied.
   * 
   * Some variable strings that can be used are:
   * <ul>
   *  <li><code>$(stationName)</code> - will be the supervisor unique station name. i.e. /station123</li>
   *  <li><code>$(currentLocation)</code> - Location on the supervisor file(s) should be copied</li>
   * </ul> 
   */
  public static final Property supervisorDirectory = newProperty(0, 
      BOrd.make("file:^nstations$(stationName)$(currentLocation)"), 
      BFacets.make("fieldEditor", "exportTags:OrdVariableFE"));
  public BOrd getSupervisorDirectory() { return (BOrd)get(supervisorDirectory); }
  public void setSupervisorDirectory(BOrd v) { set(supervisorDirectory, v, null); }

  /**
   * Directs the importer how to handle conflicts with existing files.
   */
  public static final Property fileOverwritePolicy = newProperty(0, BFileOverwritePolicy.checksum, null);
  public BFileOverwritePolicy getFileOverwritePolicy() { return (BFileOverwritePolicy)get(fileOverwritePolicy); }
  public void setFileOverwritePolicy(BFileOverwritePolicy v) { set(fileOverwritePolicy, v, null); }

  /**
   * Optionally specify when to enact the import.
   */
  public static final Property executionTime = newProperty(0, BManualTriggerMode.make(), null);
  public BTriggerMode getExecutionTime() { return (BTriggerMode)get(executionTime); }
  public void setExecutionTime(BTriggerMode v) { set(executionTime, v, null); }

  /**
   * Denotes whether or not the mask of the import job should be applied to all
   * files that are being imported.
   */
  public static final Property useCategoryMask = newProperty(0, true, null);
  public boolean getUseCategoryMask() { return getBoolean(useCategoryMask); }
  public void setUseCategoryMask(boolean v) { setBoolean(useCategoryMask, v, null); }
  
/*+------------------------------------------------------------------------+
  | BFileImportTag CLASS LITERALS                                               |
  +------------------------------------------------------------------------+*/
    
  /**
   * @return TYPE.
   */
  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileImportTag.class);

/*+------------------------------------------------------------------------+
  | IMPLEMENTATION METHODS                                                          |
  +------------------------------------------------------------------------+*/
  
  /**
   * Performs the join operation including copying the target's property values and subscribing to the target.
   */
  protected void doJoin(BINiagaraStation remote, BJob job, Subscriber subscriber, BCategoryMask mask, Context cx)
    throws Exception
  {
    //Ensure that we have a file to import.
    if(getFile().isNull())
      throw new ExportTagException("fileImpExpTag.noFileOrd");
    
    //Ensure the ord references a filepath.
    OrdQuery[] fromQueries = getFile().parse();
    // Only an ord made of a single file-path query is accepted, such as "file:^docs/a.txt";
    // anything with a second query is rejected.
    if(fromQueries.length > 1 || !(fromQueries[0] instanceof FilePath))
      throw new ExportTagException("fileImpExpTag.invalidFileOrd", getFile().toString());

    //Get the base name for the imported file(s) so we can build a default name for the import.
    BIFile file = (BIFile)getFile().get(this);
    // Must be set before getFileImportName is formatted below, since the default name
    // "%defaultFileImportName%" reads it. For "report.csv" the base is "report" and the default
    // name is "reportImport"; before any join it is just "Import".
    cachedDefaultFileName = FileUtil.getBase(file.getFileName());
    
    //Ensure that we have a file directory to import the file(s) to.
    if(getSupervisorDirectory().isNull())
      throw new ExportTagException("fileImpExpTag.noSupOrd");
    
    //Build the full file queries to build the file import name.
    BNiagaraStation station = (BNiagaraStation)remote;
    OrdVariableProcessor var = new OrdVariableProcessor();
    // The slash is part of the replacement, so "file:^nstations$(stationName)$(currentLocation)"
    // for station "s1" and a file under "^docs" becomes "file:^nstations/s1/docs".
    var.add(new OrdVariableProcessor.Replace("stationName", "/" + station.getName()));
    var.add(new CurrentLocationHandler(file));
    // The substituted text is parsed again as a new ord, so the checks below test the result
    // rather than the configured template.
    BOrd newSupOrd = BOrd.make(var.process(getSupervisorDirectory()).toString());
    
    //Verify that the ord is valid.
    OrdQuery[] supOrdQueries = newSupOrd.parse();
    // After substitution the supervisor ord must still be exactly one query, and that query must
    // be a file path.
    if(supOrdQueries.length != 1)
      throw new ExportTagException("fileImpExpTag.invalidSupDirOrd", newSupOrd.toString());
    
    //Verify that the supervisor directory is a file path.
    if(!(supOrdQueries[0] instanceof FilePath)) 
      throw new ExportTagException("fileImpExpTag.invalidSupDirOrd", newSupOrd.toString());
    
    //If the original import target is one file, append the file name onto the end of the supervisor ord.
    if(!file.isDirectory())
      newSupOrd = BOrd.make(((FilePath)supOrdQueries[0]).merge(file.getFileName()));
    
    //Build the worker object.
    BNiagaraFileDeviceExt files = station.getFiles();
    // The remote file extension is subscribed before the import component under it is found or
    // created.
    subscriber.subscribe(files);
   
    //Search for the existing file import.
    String fileImpName = getFileImportName().format(this);
    // Formatted names may contain characters not allowed in slot names, so they are escaped rather
    // than rejected.
    if(!SlotPath.isValidName(fileImpName))
      fileImpName = SlotPath.escape(fileImpName);
    // Reuses the import component with this name when it exists, so a repeated join updates one
    // component instead of adding another.
    BNiagaraFileImport register = (BNiagaraFileImport)NiagaraVirtualUtil.findInstance(files, fileImpName, BNiagaraFileImport.TYPE);
    // Only the trigger mode of the existing execution-time trigger is replaced.
    register.getExecutionTime().set(BTimeTrigger.triggerMode, getExecutionTime().newCopy(true), cx);
    // A one-entry map from the supervisor destination ord to the remote source ord; any earlier
    // mapping on the component is replaced.
    register.set(BNiagaraFileImport.files, BSimpleMap.make(BSimpleMap.DEFAULT, newSupOrd, getFile()), cx);
    register.set(BNiagaraFileImport.fileOverwritePolicy, getFileOverwritePolicy(), cx);
    
    //If we're supposed to use the mask, set it on the file.
    if(getUseCategoryMask())
    {
      BCategoryService srv = (BCategoryService)Sys.getService(BCategoryService.TYPE);
      // The mask is keyed by the destination ord, and the updated ord map is set back on the
      // service so the change takes effect.
      srv.setOrdMap(srv.getOrdMap().setCategoryMask(newSupOrd, mask));
    }
    
    //Add the target.
    addTarget(fileImpName, register, cx);
    
    //Run the register.
    register.doExecute();
  }
  
  /**
   * Handler to retrieve the current location in the run-time context.
   */
  public final static class CurrentLocationHandler implements OrdVariableProcessor.IVarHandler
  {
    /**
     * Sets the source file.
     * @param sourceFile The source file that is about to be imported.
     */
    public CurrentLocationHandler(BIFile sourceFile) { this.sourceFile = sourceFile; }
    
    /**
     * Accepts the variable call.
     */
    public boolean accept(String varName) { return varName.equals("currentLocation"); }
    
    /**
     * Builds the replacement method.
     */
    public BFacets get()
    {
      //Build the directory path for the file.
      FilePath path = sourceFile.getFilePath().getParent();
      // A path with no parent uses the file's own path as its location.
      if(path == null) 
        path = sourceFile.getFilePath();
      // The prefixes are stripped in this order, one of each at most. For "^docs/sub/a.txt" the
      // parent body "^docs/sub" becomes "docs/sub" and then "/docs/sub".
      String pathStr = path.getBody();
      
      //Strip out unneeded directory information.
      if(pathStr.startsWith("^"))
        pathStr = pathStr.substring(1, pathStr.length());
      if(pathStr.startsWith("!"))
        pathStr = pathStr.substring(1, pathStr.length());
      if(pathStr.startsWith("/"))
        pathStr = pathStr.substring(1, pathStr.length());
      
      //Return the formatted path.
      if(pathStr.length() > 0) pathStr = "/" + pathStr;
      // An empty location stays empty, so $(currentLocation) adds nothing rather than a trailing
      // slash.
      return BFacets.make("currentLocation", BString.make(pathStr));
    }
    
    private BIFile sourceFile;
  }
  
  /**
   * Returns the default name computed in the doJoin method.
   */
  public String getDefaultFileImportName() { return cachedDefaultFileName + "Import"; }
  
  //Stores the default name for the import.
  private String cachedDefaultFileName = "";
}
