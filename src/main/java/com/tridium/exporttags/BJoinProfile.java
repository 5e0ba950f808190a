package com.tridium.exporttags;

import com.tridium.exporttags.util.BJoinInfo;
import com.tridium.exporttags.util.BStationInformation;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.exporttags.util.ExportTagUtil;
import com.tridium.exporttags.util.OrdVariableProcessor;
import com.tridium.nd.BNiagaraStation;

import java.io.IOException;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPassword;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BUnrestrictedFolder;
import javax.baja.util.Lexicon;

/**
 * Join profile of a station.
 * Note: only accepts a BNiagaraStation as parent.
 */
public final class BJoinProfile
  extends BComponent
  implements BIStatus, BIMixIn
{

  /**
   * Derived from the subordinate network extension's status plus the enabled flag; see
   * updateStatus().
   */
  public static final Property status = newProperty(3, BStatus.ok, null);
  public   BStatus  getStatus() { return (BStatus)get(status); }
  public   void   setStatus(BStatus v) { set(status, v, null); }

  public static final Property enabled = newProperty(0, false, null);
  public   boolean  getEnabled() { return getBoolean(enabled); }
  public   void   setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property lastJoin = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getLastJoin()             { return (BAbsTime) get(lastJoin); }
  public void setLastJoin(BAbsTime v)       { set(lastJoin, v, null); }

  //Display name of the station, passed on with the join information
  public static final Property stationDisplayName = newProperty(0, BFormat.DEFAULT, null);
  public BFormat getStationDisplayName()         { return (BFormat) get(stationDisplayName); }
  public void setStationDisplayName(BFormat v)   { set(stationDisplayName, v, null); }

  public static final Property defaultUser = newProperty(0, "",
      BFacets.make("fieldEditor", "exportTags:UserNamePickerFE"));
  public String getDefaultUser()         { return getString(defaultUser); }
  public void setDefaultUser(String v)   { setString(defaultUser, v, null); }

  public static final Property defaultUserPassword = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getDefaultUserPassword()         { return (BPassword) get(defaultUserPassword); }
  public void setDefaultUserPassword(BPassword v)   { set(defaultUserPassword, v, null); }

  public static final Property defaultIpAddress = newProperty(0, BFormat.DEFAULT, null);
  public BFormat getDefaultIpAddress()         { return (BFormat) get(defaultIpAddress); }
  public void setDefaultIpAddress(BFormat v)   { set(defaultIpAddress, v, null); }

  /**
   * Defaults to a %...% format naming the fox service's public server port, resolved when
   * formatted.
   */
  public static final Property defaultPort = newProperty(0,
      BFormat.make("%foxService.foxPort.publicServerPort%"), null);
  public BFormat getDefaultPort()         { return (BFormat) get(defaultPort); }
  public void setDefaultPort(BFormat v)   { set(defaultPort, v, null); }

  public static final Property defaultUseFoxs = newProperty(0, false, null);
  public boolean getDefaultUseFoxs()         { return getBoolean(defaultUseFoxs); }
  public void setDefaultUseFoxs(boolean v)   { setBoolean(defaultUseFoxs, v, null); }

  public static final Property defaultFoxsPort = newProperty(0,
      BFormat.make("%foxService.foxsPort.publicServerPort%"), null);
  public BFormat getDefaultFoxsPort()         { return (BFormat) get(defaultFoxsPort); }
  public void setDefaultFoxsPort(BFormat v)   { set(defaultFoxsPort, v, null); }

  /**
   * $(defaultStationFileName) is replaced with "/" plus the station name and "_profile", e.g.
   * "/Sup1_profile".
   */
  public static final Property stationFile = newProperty(0,
      BOrd.make("file:^joinProfiles$(defaultStationFileName).bog"),
      BFacets.make(
        BFacets.make("fieldEditor", "exportTags:OrdVariableFE"),
        BFacets.make("showLink", BBoolean.TRUE)));
  public BOrd getStationFile() { return (BOrd)get(stationFile); }
  public void setStationFile(BOrd v) { set(stationFile, v, null); }

  public static final Property stationInfo = newProperty(0, new BStationInformation(), null);
  public BStationInformation getStationInfo() { return (BStationInformation)get(stationInfo); }
  public void setStationInfo(BStationInformation v) { set(stationInfo, v, null); }

  public static final Action join = newAction(8, null);
  public BOrd join() { return (BOrd)invoke(join, null, null); }

  public static final Action joinCompleted = newAction(4, null);
  public void joinCompleted() { invoke(joinCompleted, null, null); }

  @Override
  public Type getType() { return TYPE; }
  public final static Type  TYPE = Sys.loadType(BJoinProfile.class);

  /**
   * Updates the status and makes sure the station file exists
   */
  public void started()
      throws Exception
  {
    // Status must be set first, since checkStationFileOrd skips work while disabled.
    updateStatus();
    checkStationFileOrd();
  }

  /**
   * Special changed (for enabled) handler
   *
   * @param property changed property
   * @param context
   */
  @Override
  public void changed(Property property, Context context)
  {
    // Only enabled changes on a running component refresh status and may create the station file;
    // all other changes go to the superclass.
    if (isRunning() && property == enabled)
    {
      updateStatus();
      checkStationFileOrd();
    }
    else
      super.changed(property, context);
  }

  /**
   * IsLegalParent
   *
   * @param parent
   */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BNiagaraStation;
  }

  public BIcon getIcon() { return icon; }

  /**
   * Inserts default file name for default of StationFile slot
   * @param slot
   */
  public BFacets getSlotFacets(Slot slot)
  {
    if( slot == stationFile )
    {
      try
      {
        // Tells the ord field editor the value of the defaultStationFileName variable; the leading
        // "/" matches getProcessedStationFileOrd().
        BString str = BString.make("defaultStationFileName;/" + getDefaultStationFileName());
        return BFacets.make( super.getSlotFacets(slot), "ordVariables", str );
      }
      catch(Exception exc)
      {
        // On failure the plain slot facets are returned without the ord variable.
        ExportTagUtil.log.error("Generating Station File facets",exc);
      }
    }
    return super.getSlotFacets(slot);
  }

  /**
   * Collects the JoinInfo class that only holds information about the station once it has
   * been collected for the join process.
   *
   * @return the collected join information
   */
  BJoinInfo getJoinInfo(BOrd stationFolderPath, Context cx)
    throws Exception
  {
    BJoinInfo info = new BJoinInfo();
    //resolves the station file into the ord
    BOrd stationFileOrd = getProcessedStationFileOrd();
    // A null ord after processing means no station file was chosen; the join aborts.
    if( stationFileOrd.isNull() )
      throw new ExportTagException("noStationFileSelected");
    //Resolves the station information variables in the station folder path
    OrdVariableProcessor processor = new OrdVariableProcessor(
      new StationInfoHandler(getStationInfo()));
    //Set information into joininfo
    info.setStationFolderPath(processor.process(stationFolderPath) );
    info.setStationDisplayName(getStationDisplayName().format(this));
    // Requires the parent to be a BNiagaraStation, as getSupervisorStation casts it.
    info.setSupervisorStation(getSupervisorStation().getSlotPathOrd());
    info.setStationFile(stationFileOrd);
    return info;
  }

  /**
   * Simple helper to get the associated supervisor station
   * @return the parent station
   */
  public BNiagaraStation getSupervisorStation()
  {
    // Throws ClassCastException if the profile is under any other parent.
    return (BNiagaraStation) getParent();
  }

  /**
   * Creates an empty default station file if the station file does not exist
   */
  private void checkStationFileOrd()
  {
    // Nothing to do while disabled
    if (getStatus().isDisabled())
    {
      return;
    }
    try
    {
      BOrd fileOrd = getProcessedStationFileOrd();
      //Does the file exist?
      boolean exist = false;
      try
      {
        // Resolving the ord is the existence test; any exception counts as missing.
        fileOrd.get(this);
        exist = true;
      }
      catch (Exception e)
      {
        // file does not exist
      }
      //No file, create one
      if (!exist)
      {
        // Only the first FilePath query in the ord is used to create the file.
        OrdQuery[] queries = fileOrd.parse();
        //process order until we find the filepath
        for( int i=0; i<queries.length; ++i )
        {
          if( queries[i] instanceof FilePath)
          {
            //Set the file space
            BIFile baseFile = (BIFile)BOrd.make("file:^").get(this);
            BFileSpace space = baseFile.getFileSpace();
            //If we can't make it, log it
            try
            {
              //Create the container
              BUnrestrictedFolder parent = new BUnrestrictedFolder();
              // The new file holds a folder with one empty BNiagaraStation, written as a zipped
              // value document.
              parent.add("niagaraStation", new BNiagaraStation());
              BIFile file = space.makeFile((FilePath)queries[i]);
              //Encode the information into a file
              ValueDocEncoder encoder = new ValueDocEncoder(file.getOutputStream());
              encoder.setZipped(true);
              encoder.encodeDocument(parent);
              encoder.close();
            }
            catch (IOException e)
            {
              ExportTagUtil.log.error("Creating default Station BOG file", e);
            }
            break;
          }
        }
      }
    }
    catch (Exception x)
    {
      // Errors are logged, never thrown, so started() and changed() continue.
      ExportTagUtil.log.error("Could not create Station BOG file for Profile: " + toPathString(), x);
    }
  }

  /**
   * Called by service to set status, or internally to set status
   */
  void updateStatus()
  {
    // Assumes the subordinate extension service is installed; without it ext is null and this
    // throws.
    BSubordinateExportTagNetworkExt ext = (BSubordinateExportTagNetworkExt)
        Sys.getService(BSubordinateExportTagNetworkExt.TYPE);
    BStatus st = ext.getStatus();
    // A disabled profile reports disabled on top of the extension's status; enabling clears only
    // that bit.
    st = BStatus.makeDisabled(st, !getEnabled());
    setStatus(st);
  }

  /**
   * Simple method to process the station file ord and return it, can be run without the file existing
   * @return the processed station file ord
   */
  public BOrd getProcessedStationFileOrd()
    throws Exception
  {
    // Only substitutes the variable; the file need not exist.
    return (new OrdVariableProcessor(
      new OrdVariableProcessor.Replace("defaultStationFileName", "/" + getDefaultStationFileName()))).
      process(getStationFile());
  }

  /**
   * Simple handler for station information variables during ordvariableprocessor
   */
  private static class StationInfoHandler
    implements OrdVariableProcessor.IVarHandler
  {
    private StationInfoHandler(BStationInformation info)
    {
      this.info = info;
    }
    /**
     * Accepts a variable that names a value of the station information.
     *
     * @param var to look for
     * @return true if the station information has the variable
     */
    public boolean accept(String var)
    {
      // Also stores the value for get(), so get() is only meaningful after accept returned true.
      value = info.get(var);
      if( value != null )
      {
        this.var = var;
        return true;
      }
      return false;
    }

    /**
     * Only return facet, name pair with the properly escaped string value of the station info
     * @return facet of the accepted variable
     */
    public BFacets get()
    {
      // Escaped so the value is a valid slot path name; a non-empty value gets a leading "/", an
      // empty one adds nothing to the path.
      String s = SlotPath.escape(value.toString());
      if( s.length() > 0 )
        s = "/" + s;
      return BFacets.make(var, BString.make(s));
    }

    private BValue value = null;
    private String var = "";
    private BStationInformation info;

  }

  /**
   * Default station file name, based on the station name
   */
  private String getDefaultStationFileName()
  {
    // E.g. a parent station named "Sup1" gives "Sup1_profile".
    return getSupervisorStation().getName() + "_profile";
  }

  ////////////////////////////////////////////////////////////////
  // Action Capture
  ////////////////////////////////////////////////////////////////
  public BOrd doJoin(Context cx)
      throws Exception
  {
    // If disabled, return a null ord
    if (getStatus().isDisabled())
      return BOrd.NULL;
    // Get SubordinateExportTagNetworkExt, submit a BSubordinateJoinJob for it
    BSubordinateExportTagNetworkExt ext =
        (BSubordinateExportTagNetworkExt)
            Sys.getService(BSubordinateExportTagNetworkExt.TYPE);
    // Submit, return ord
    return (new BSubordinateJoinJob(ext, this)).submit(cx);
  }
  /**
   * Records the time of the completed join
   */
  public void doJoinCompleted(Context cx)
    throws Exception
  {
    // Time is taken when this action runs.
    setLastJoin(BAbsTime.now());
  }

  ////////////////////////////////////////////////////////////////
  // Description
  ////////////////////////////////////////////////////////////////
  public String getDisplayNameInParent(Context cx)
  {
    Lexicon lex = Lexicon.make(getType().getModule(), cx);
    return lex.get("joinProfile");
  }


/* ----------------------------------------------------------------
 * Private fields
 * ---------------------------------------------------------------- */

  private static final BIcon icon = BIcon.make(BIcon.std("sync.png"), BIcon.std("badges/add.png"));
}
