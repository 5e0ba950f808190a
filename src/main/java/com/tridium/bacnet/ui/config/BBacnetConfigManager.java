/*
 * Workbench folder manager that lists and edits the BACnet objects held under a device's config
 * extension, and learns new ones through a discovery job. The manager builds four helpers: a Model
 * that supplies the table columns and the creatable types, a Learn that fills the discovery pane
 * from the job's BDiscoveryConfig children, a Controller that submits that job, and a State that
 * carries the last learn results across navigation. doLoadValue caches the config extension in
 * deviceExt, and getNewTypes and doDiscover read it from there. Learned entries become new
 * components through toTypes and toRow, and isExisting pairs them with existing objects by object
 * id.
 */
package com.tridium.bacnet.ui.config;

import com.tridium.bacnet.job.BBacnetDiscoverConfigJob;
import com.tridium.bacnet.job.BDiscoveryConfig;
import com.tridium.bacnet.ui.col.PropName;
import com.tridium.driver.util.StringUtil;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetObject;
import javax.baja.bacnet.BacnetConst;
import javax.baja.bacnet.config.BBacnetConfigDeviceExt;
import javax.baja.bacnet.config.BBacnetConfigFolder;
import javax.baja.bacnet.config.BIBacnetConfigFolder;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderController;
import javax.baja.workbench.mgr.folder.FolderModel;
import javax.baja.workbench.mgr.folder.FolderState;

/**
 * Folder manager for the BACnet objects of a device's config extension.
 */
public class BBacnetConfigManager extends BFolderManager implements BacnetConst
{  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetConfigManager.class);

  public BBacnetConfigManager() {}

  ///////////////////////////////////////////////////////////////////////////
  // MgrModel handling
  ///////////////////////////////////////////////////////////////////////////

  protected MgrModel makeModel() { return new Model(this); }

  ///////////////////////////////////////////////////////////////////////////
  // MgrLearn handling
  ///////////////////////////////////////////////////////////////////////////

  protected MgrLearn makeLearn() { return new Learn(this); }

  ///////////////////////////////////////////////////////////////////////////
  // MgrController handling
  ///////////////////////////////////////////////////////////////////////////

  protected MgrController makeController() { return new Controller(this); }

  ///////////////////////////////////////////////////////////////////////////
  // MgrState handling
  ///////////////////////////////////////////////////////////////////////////

  protected MgrState makeState() { return new State(); }


  public void doLoadValue(BObject newValue, Context cx)
  {
    // The extension is cached before super.doLoadValue so that anything run during the load reads
    // the new value's extension rather than one cached from an earlier value.
    deviceExt = ((BIBacnetConfigFolder)newValue).getConfig();
    super.doLoadValue(newValue, cx);
  }

  public BBacnetConfigDeviceExt getDeviceExt()
  {
    // Lazy fallback for calls made before doLoadValue. The current value must implement
    // BIBacnetConfigFolder or the cast throws ClassCastException.
    if (deviceExt == null)
    {
      deviceExt = ((BIBacnetConfigFolder)getCurrentValue()).getConfig();
    }
    return deviceExt;
  }
  public BBacnetDevice getDevice()
  {
    // Assumes the extension's device is a BBacnetDevice; any other device type fails the cast.
    return (BBacnetDevice)getDeviceExt().getDevice();
  }

  ////////////////////////////////////////////////////////////////
  // Model
  ////////////////////////////////////////////////////////////////

  protected class Model extends FolderModel
  {
    protected Model(BBacnetConfigManager mgr) { super(mgr); }

    /**
     * Get the Type of the root folder in this model.
     */
    public Type getFolderType()
    {
      return BBacnetConfigFolder.TYPE;
    }

    /** Create the array of columns for this panel. */
    protected MgrColumn[] makeColumns()
    {
      return cols;
    }

    /**
     * Provide the set of MgrTypeInfos which should
     * be provided to the new context menu.  The device
     * object type is left out.
     */
    public MgrTypeInfo[] getNewTypes()
    {
      // configTypes is a semicolon-separated list of type specs. For
      // "x:A;bacnet:BacnetDeviceObject;x:B", only x:A and x:B become new-menu entries, because the
      // device object entry is skipped.
      Array<TypeInfo> ret = new Array(TypeInfo.class);
      BString blist = getDeviceExt().getConfigTypes();
      String[] infos = StringUtil.getStringArray(blist.getString(),";");

      for (int i=0; i<infos.length; i++)
      {
        if (!infos[i].equals("bacnet:BacnetDeviceObject"))
          ret.add(BTypeSpec.make(infos[i]).getTypeInfo());
      }

        // trim returns an array sized to the added count. The cast works because the Array was
        // built with TypeInfo.class as its element type.
        return MgrTypeInfo.makeArray((TypeInfo[])ret.trim());
    }

    public BComponent newInstance(MgrTypeInfo type) throws Exception
    {
      // A type whose instance is not a BBacnetObject fails here with ClassCastException.
      return (BBacnetObject)type.newInstance();
    }

  }

  ////////////////////////////////////////////////////////////////
  // Learn
  ////////////////////////////////////////////////////////////////

  class Learn extends MgrLearn
  {

    Learn(BBacnetConfigManager mgr) { super(mgr); }

    protected BDiscoveryConfig lr(Object o) { return (BDiscoveryConfig)o; }
    BBacnetDiscoverConfigJob getDiscoveryJob()
    { return (BBacnetDiscoverConfigJob)getJob(); }

    protected MgrColumn[] makeColumns() { return dcols; }

    public void jobComplete(BJob job)
    {

      // The job is leased to depth one so that its children are loaded before getChildren reads
      // them.
      job.lease(1);
      // The results are kept in lastLearn so that State can save them and restore them later.
      lastLearn = (BDiscoveryConfig[])job.getChildren(BDiscoveryConfig.class);
      updateRoots(lastLearn);
    }

    public BImage getIcon(Object dis) { return bacnetObjectIcon; }

    public MgrTypeInfo[] toTypes(Object dis)
    {
      BDiscoveryConfig lr = lr(dis);
      // Each discovered entry may offer several semicolon-separated type specs. Each spec becomes
      // one type choice, in the order given.
      String[] infos = StringUtil.getStringArray(lr.getTypeSpecs(),";");
      TypeInfo[] ti = new TypeInfo[infos.length];
      for (int i=0; i<ti.length; i++)
      {
        ti[i] = BTypeSpec.make(infos[i]).getTypeInfo();
      }
      return MgrTypeInfo.makeArray(ti);

    }

    public boolean isExisting(Object dis, BComponent comp)
    {

      BDiscoveryConfig lr = lr(dis);
      // A match needs a BBacnetObject with an equal object id. Names and other properties are not
      // compared, so a renamed object still counts as existing.
      if (comp.getType().is(BBacnetObject.TYPE) && ((BBacnetObject)comp).getObjectId().equals(lr.getObjectId()))
        return true;
      return false;
    }

    public void toRow(Object dis, MgrEditRow row)
      throws Exception
    {
      BDiscoveryConfig lr = lr(dis);
      // The BACnet object name is escaped into a legal slot name; for example "Zone Temp" becomes
      // "Zone$20Temp".
      row.setName(SlotPath.escape(lr.getObjectName()));
      // Only the object id is copied here, which is why colObjId must stay a column of the main
      // table.
      row.setCell(colObjId, lr.getObjectId());
      // other properties set using manager column edit capabilities
    }

    BDiscoveryConfig[] lastLearn;

  }

  public class Controller extends FolderController
  {
    public Controller(BBacnetConfigManager manager)
    {
      super(manager);
      // keep cancel usable at all times
      cancel.setFlags(7);
    }

    public CommandArtifact doDiscover(Context cx) throws Exception
    {
      // The superclass step runs first, and then the extension submits the discovery job. A null
      // or default ord means no job was submitted, so the learn pane keeps its earlier job.
      super.doDiscover(cx);
      BOrd jobOrd = getDeviceExt().submitConfigDiscoveryJob();
      if (jobOrd != null &&
          !jobOrd.equals(BOrd.DEFAULT))
      {
        getLearn().setJob(jobOrd);
      }
      return null;
    }

  }

/**
 * Holds the Learn's last results between saveForOrd and restoreForOrd, so discovered entries
 * reappear when the view is reopened for the same ord.
 */
class State extends FolderState
{
  protected void saveForOrd(BAbstractManager m)
  {
    super.saveForOrd(m);
    BBacnetConfigManager mgr = (BBacnetConfigManager)m;
    Learn lrn = (Learn)mgr.getLearn();
    // Shares the Learn's array rather than copying it; it stays null if no discovery has
    // completed.
    lastLearn = lrn.lastLearn;
  }

    /**
     * Now restore the last learn results (if any).
     */
    protected void restoreForOrd(BAbstractManager m)
    {
        // The superclass restore runs first, so the learn pane is rebuilt before its roots are
        // refilled.
        super.restoreForOrd(m);

        // now we can update the learn roots (if any)
        BBacnetConfigManager mgr = (BBacnetConfigManager)m;
        Learn lrn = (Learn)mgr.getLearn();

        // With no saved results the pane is left as the superclass restored it.
        if (lastLearn != null)
          lrn.updateRoots(lastLearn);
    }
    
  Object[] lastLearn;
}



  /**
   * Supplies the localized column headings used below.
   */
  static final UiLexicon lex = UiLexicon.makeUiLexicon(BBacnetConfigManager.class);
  static BImage bacnetObjectIcon = BImage.make("module://bacnet/com/tridium/bacnet/ui/icons/bacObject.png");

  MgrColumn  colPath =
    new MgrColumn.Path(2);
                      
  MgrColumn  colName = new MgrColumn.Name();

  MgrColumn  colType = new MgrColumn.Type(3);

  MgrColumn  colValue = new MgrColumn.ToString(lex.getText("configManager.value"), 0);

  MgrColumn  colObjId = new MgrColumn.Prop(lex.getText("learn.objectId"), BBacnetObject.objectId,
                                           1);
  
  MgrColumn  colOName = new MgrColumn.Prop(lex.getText("configManager.objectName"), BBacnetObject.objectName,
                                           0);
  
  MgrColumn  colPollFreq = new MgrColumn.Prop(BBacnetObject.pollFrequency,
                       3); 
  
  /**
   * This column is addressed by the property name "description" rather than by a slot constant,
   * unlike the Prop columns around it.
   */
  MgrColumn  colDesc = new PropName(lex.getText("configManager.description"), "description",
                       0); 

  /**
   * The array order is the display order of the main table. Model.makeColumns returns this array
   * itself, not a copy.
   */
  protected MgrColumn[] cols = {
    colPath, 
    colName, 
    colType, 
    colValue,
    colObjId, 
    colOName, 
    colDesc, 
    colPollFreq,
  };

// for discovery pane
  MgrColumn  dcolName = new MgrColumn.Prop(lex.getText("configManager.objectName"), BDiscoveryConfig.objectName, 0);
  
  MgrColumn  dcolObjectId = new MgrColumn.Prop(lex.getText("learn.objectId"), BDiscoveryConfig.objectId, 
                                              0);
  MgrColumn  dcolValue = new MgrColumn.Prop(lex.getText("configManager.value"), BDiscoveryConfig.value, 0);
  
  MgrColumn  dcolDesc = new MgrColumn.Prop(lex.getText("configManager.description"), BDiscoveryConfig.description, 0); 

  /**
   * The discovery pane columns read fields of BDiscoveryConfig results and are returned by
   * Learn.makeColumns.
   */
  MgrColumn[] dcols = {
    dcolName,
    dcolObjectId,
    dcolValue,
    dcolDesc,
  };
  /**
   * Set by doLoadValue, or filled in lazily by getDeviceExt from the current value.
   */
  private BBacnetConfigDeviceExt deviceExt;
}
