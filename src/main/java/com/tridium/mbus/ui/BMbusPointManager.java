/*
 * Provides the workbench point manager for M-Bus devices. The database table lists control points
 * and shows the fields of their BMbusProxyExt as columns. The learn table lists BMbusPointEntry
 * rows found by discovery. Discover opens a wizard and then submits either a database point scan
 * on the network or a live point search on the device; when a live search finishes,
 * Learn.jobComplete follows it with a point discovery job over its results. Each learn entry is
 * mapped by its number type to an MbusMgrTypeInfo, which builds a control point of that type with
 * a proxy extension copied from the entry. The inner classes share the manager's column objects,
 * the cached network, the device field and the wholeName field.
 */
package com.tridium.mbus.ui;

import com.tridium.mbus.BAbstractMbusNetwork;
import com.tridium.mbus.BMbusDevice;
import com.tridium.mbus.enums.BMbusFunction;
import com.tridium.mbus.enums.BMbusNumberType;
import com.tridium.mbus.enums.BMbusOrthogonalDescription;
import com.tridium.mbus.enums.BMbusUnit;
import com.tridium.mbus.jobs.BMbusLivePointSearchDiscoveryJob;
import com.tridium.mbus.learn.BMbusPointEntry;
import com.tridium.mbus.point.BMbusPointFolder;
import com.tridium.mbus.point.BMbusProxyExt;
import com.tridium.mbus.utils.MbusToolkit;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.wizard.BWizard;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Point manager for M-Bus devices, with discovery of
 * database and live points.
 */
public final class BMbusPointManager
  extends BPointManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusPointManager.class);                

    /**
     * The database model's columns are the cols array declared at the end of the class.
     */
    protected MgrModel makeModel()
  { 
    return new Model(this); 
  }

  /** Used to build the LEARN Model. */
  protected MgrLearn makeLearn()
  { 
    // Learn is an inner class, so it reads the manager's column objects, device field and
    // wholeName directly.
    return new Learn(this); 
  }

  protected MgrController makeController()
  { 
    return new Controller(this); 
  }
  
  /**
   * Override load value to set our device reference.
   *
   */
  public void doLoadValue(BObject obj, Context cx) 
  {  
    // The superclass load runs first; the device is then taken from whichever container was
    // loaded, either a point device extension or an M-Bus point folder.
    super.doLoadValue(obj, cx); 
    // get the device for this point manager
    if (obj instanceof BPointDeviceExt)
    {
      device = ((BPointDeviceExt)obj).getDevice();
    }
    else if (obj instanceof BMbusPointFolder)
    {
      device = ((BMbusPointFolder)obj).getDevice();
    }
    
    // Leases the device resolved above; the live search follow-up in Learn.jobComplete reads this
    // same field.
    device.lease();
  }  
  
  class Model
  extends PointModel
  {
    Model(BPointManager manager) { super(manager); }
  
    protected MgrColumn[] makeColumns()
    {
      // Returns the shared cols array itself, so the order there is the database table's column
      // order.
      return cols;
    }
   
    /**
     * Builds a point for the New command: the chosen type gives the point class, and a fresh
     * BMbusProxyExt gets fixed defaults (unit none, description "None", orthogonal description
     * none, slot 0, mode 0) rather than being left null.
     */
    public BComponent newInstance(MgrTypeInfo type) throws Exception
    {
      BControlPoint pt = null;
      BMbusProxyExt ext = new BMbusProxyExt();
      // defaults instead of nulls
      ext.setMbusUnit(BMbusUnit.none);
      ext.setDescription("None");
      ext.setOrthogonalDescription(BMbusOrthogonalDescription.none);
      ext.setMessageSlotNumber(0);
      ext.setDeviceMode(0);
      
      // The cast assumes the chosen type is a control point type.
      pt = (BControlPoint) type.newInstance();
      // The device facets start as a copy of the new point's own facets, so the extension does not
      // hold the point's facets instance.
      BFacets deviceFacets = (BFacets)pt.getFacets().newCopy();
      ((BProxyExt)ext).setDeviceFacets( deviceFacets );
              
      pt.setProxyExt(ext);
           
      return (BComponent)pt;
    }
  }
  
  class Controller
    extends PointController
  {
    Controller(BPointManager mgr) { super(mgr); }

    protected MgrController.IMgrCommand[] makeCommands()
    { 
      // Adds the discover and add commands to the usual new, folder, descendants, edit and learn
      // mode commands.
      return new MgrController.IMgrCommand[] {  newCommand, newFolder, allDescendants, edit, learnMode, discover, add };
    }
    
    /**
     * After the learn pane is opened, a wizard chooses the scan kind; the method returns null in
     * every case, so nothing is offered for undo.
     */
    public CommandArtifact doDiscover(javax.baja.sys.Context context) throws Exception
    {      
      // Open the learn table
      super.doDiscover(context);
    
      PointDiscoveryWizardModel model = new PointDiscoveryWizardModel();
      BMbusDevice device = BMbusPointManager.this.getDevice();
      // With no device above the current value, the wizard opens without a default device.
      if (device != null)
        model.setDevice(device.getAbsoluteOrd()); //sets default device
      BWizard.open(getManager(),model);
      
      // If the wizard is cancelled, no job is submitted.
      if (!model.isUserFinished()) 
      { 
        return null;
      }
  
      if (model.isDatabasePointScan())
      {
        // A database scan runs on the network with an ord list of the device's slot path and
        // BOrd.NULL; the follow-up after a live search passes that search job's slot path in the
        // second place instead.
        BMbusPointManager.this.getLearn().setJob(BMbusPointManager.this.getNetwork().submitPointDiscoveryJob(BOrdList.make(new BOrd[] { device.getSlotPathOrd(), BOrd.NULL })));
      }
      else if (model.isLivePointScan())
      {
        // A live search runs on the device with the wizard's options, and its completion is
        // handled in Learn.jobComplete.
        BMbusPointManager.this.getLearn().setJob(device.submitLivePointsDiscoveryJob(model.getPointDiscoverOptions()));
      }
      
      return null;
    }    
    
    
    public void updateCommands()
    {
      super.updateCommands();
      // Add is enabled only while a learn row is selected; the table may still be null before the
      // learn pane is built.
      if ( BMbusPointManager.this.getLearn().getTable() != null )
        add.setEnabled( BMbusPointManager.this.getLearn().getTable().getSelectedObject() != null );
    }  
  }

/**
 * Learn rows are BMbusPointEntry components.
 *
 */  
  private class Learn 
    extends MgrLearn
  {
    Learn(BMbusPointManager mgr) { super(mgr); }

    protected MgrColumn[] makeColumns() 
    {
      // Learn columns read the entry's properties directly, in this order, unlike the database
      // columns that reach through the proxy extension.
      return new MgrColumn[] {
        new MgrColumn.Prop(BMbusPointEntry.description),
        new MgrColumn.Prop(BMbusPointEntry.orthogonalDescription),
        new MgrColumn.Prop(BMbusPointEntry.function),
        new MgrColumn.Prop(BMbusPointEntry.mbusUnit),
        new MgrColumn.Prop(BMbusPointEntry.exponent),
        new MgrColumn.Prop(BMbusPointEntry.numberType),
        new MgrColumn.Prop(BMbusPointEntry.deviceMode),
        new MgrColumn.Prop(BMbusPointEntry.recordNumber),
        new MgrColumn.Prop(BMbusPointEntry.cycleNumber),
        new MgrColumn.Prop(BMbusPointEntry.messageSlotNumber),
        new MgrColumn.Prop(BMbusPointEntry.storageNumber)
      };
    }

    /**
      * Return true if the discovery object is matchable to the
      * specified database component.  This is called by match
      * when attempting to match discovered rows to existing points.
      *
      **/
     public boolean isMatchable(Object dis, BComponent db)
     {
         // Returns false for every pair, so no discovered row is matchable to a database point;
         // isExisting below decides whether a row is shown as already present.
         return false;
     }
    
     public BImage getIcon(Object dis) 
     { 
       // Uses the first type info from toTypes, which holds at most one.
       MgrTypeInfo[] infos = toTypes(dis);
       if (infos.length > 0)
       {
         // icon of the point type the entry maps to
         BIcon icon = ((MbusMgrTypeInfo)infos[0]).getPointTypeInfo().getInstance().getIcon();
         return BImage.make(icon);
       }
       
       // The manager's numeric point icon is used when toTypes returns nothing, that is, for a
       // number type outside the handled ones.
       return defaultIcon; 
     }

     /**
      * Maps an entry to a single type info chosen by number type: numeric, boolean and enum map to
      * their matching points, and date and string both map to StringPoint. Every branch passes the
      * same entry fields; only the point type differs. Any other number type gives an empty array.
      */
     public MgrTypeInfo[] toTypes(Object dis)
     {
       BMbusPointEntry entry = (BMbusPointEntry)dis;
       Array<MgrTypeInfo> typeInfoArray = new Array<MgrTypeInfo>(MgrTypeInfo.class);
       
       if ( entry.getNumberType().equals(BMbusNumberType.numericIp) )
       {
         typeInfoArray.add(new MbusMgrTypeInfo(entry.getMbusUnit(), entry.getDescription(), Sys.getRegistry().getType("control:NumericPoint"), 
                                               entry.getOrthogonalDescription(), 
                                               entry.getMessageSlotNumber(), entry.getStorageNumber(),  entry.getRecordNumber(), 
                                               entry.getCycleNumber(), entry.getExponent(), entry.getFunction(), entry.getDeviceMode()));
       }
       else if ( entry.getNumberType().equals(BMbusNumberType.booleanIp) )
       {
         typeInfoArray.add(new MbusMgrTypeInfo(entry.getMbusUnit(), entry.getDescription(), Sys.getRegistry().getType("control:BooleanPoint"), 
                                               entry.getOrthogonalDescription(), 
                                               entry.getMessageSlotNumber(), entry.getStorageNumber(),  entry.getRecordNumber(), 
                                               entry.getCycleNumber(), entry.getExponent(), entry.getFunction(), entry.getDeviceMode())); 
       }
       else if ( entry.getNumberType().equals(BMbusNumberType.enumIp) )
       {
         typeInfoArray.add(new MbusMgrTypeInfo(entry.getMbusUnit(), entry.getDescription(), Sys.getRegistry().getType("control:EnumPoint"), 
                                               entry.getOrthogonalDescription(), 
                                               entry.getMessageSlotNumber(), entry.getStorageNumber(),  entry.getRecordNumber(), 
                                               entry.getCycleNumber(), entry.getExponent(), entry.getFunction(), entry.getDeviceMode())); 
       }
       else if ( entry.getNumberType().equals(BMbusNumberType.dateIp) ||
                 entry.getNumberType().equals(BMbusNumberType.stringIp))
       {
         typeInfoArray.add(new MbusMgrTypeInfo(entry.getMbusUnit(), entry.getDescription(), Sys.getRegistry().getType("control:StringPoint"), 
                                               entry.getOrthogonalDescription(), 
                                               entry.getMessageSlotNumber(), entry.getStorageNumber(),  entry.getRecordNumber(), 
                                               entry.getCycleNumber(), entry.getExponent(), entry.getFunction(), entry.getDeviceMode())); 
       }
        // trim gives an array holding exactly the added elements, here zero or one.
        return (MgrTypeInfo[])typeInfoArray.trim();
     }
     
     /**
      * Fills the M-Bus cells of a row being added and builds its default name from description,
      * orthogonal description, record, cycle and slot or storage. Example: description "Energy",
      * orthogonal none, record 3, cycle 2, slot 4, storage 0 gives "Energy2_R2_CSL4"; with storage
      * 5 the ending is "ST5" instead.
      */
     public void toRow(Object dis, MgrEditRow row) throws Exception
     {
       // The name is kept in the manager field, reset here so the previous row's name does not
       // carry over.
       wholeName = "";
       BMbusPointEntry entry = (BMbusPointEntry)dis;

       row.setCell(colMbusUnit, entry.getMbusUnit());
       row.setCell(colDescription, BString.make(entry.getDescription()));
       row.setCell(colOrthoDescription, entry.getOrthogonalDescription());
       row.setCell(colFunction, entry.getFunction());
       row.setCell(colExponent, BInteger.make(entry.getExponent()));
       row.setCell(colNumberType, entry.getNumberType());
       row.setCell(colRecordNumber, BInteger.make(entry.getRecordNumber()));
       row.setCell(colCycleNumber, BInteger.make(entry.getCycleNumber()));
       row.setCell(colMsgSlotNumber, BInteger.make(entry.getMessageSlotNumber()));
       row.setCell(colStorageNumber, BInteger.make(entry.getStorageNumber()));
       row.setCell(colMode, BInteger.make(entry.getDeviceMode()));
       
       
       // The orthogonal description is appended after a space unless it is none; the space later
       // becomes an underscore.
       if ( !entry.getOrthogonalDescription().equals(BMbusOrthogonalDescription.none) )
           wholeName = entry.getDescription().toString() + " " + entry.getOrthogonalDescription().toString();
       else
           wholeName = entry.getDescription();
       
       String recordNumberHold = "";
       
       // Record numbers above 1 are written reduced by one, so record 3 adds "2_R"; record 1 or
       // lower adds nothing.
       if ( entry.getRecordNumber() > 1 )
       {
         recordNumberHold = ( new Integer(entry.getRecordNumber()-1) ).toString();
         wholeName = wholeName + recordNumberHold + "_R";
       }
       
       String cycleNumberHold = "";
       
       // Any positive cycle number is appended as it is, so cycle 2 adds "2_C".
       if ( entry.getCycleNumber() > 0 )
       {
         cycleNumberHold = ( new Integer(entry.getCycleNumber()) ).toString();
         wholeName = wholeName + cycleNumberHold + "_C";
       }
       
       // The slot number is used only when storage is below 1; otherwise a nonzero storage number
       // is used, and when both are zero nothing is added.
       if ( (entry.getMessageSlotNumber() != 0 ) &  entry.getStorageNumber() < 1 )
       {
           wholeName = wholeName + "SL" + ( new Integer(entry.getMessageSlotNumber()).toString() );
       }
       else if ( entry.getStorageNumber() != 0 )
       {
         wholeName = wholeName +  "ST" + ( new Integer(entry.getStorageNumber()).toString() );
       }
       
       // Spaces become underscores first, so the trim only strips other leading or trailing
       // control characters.
       wholeName = wholeName.replace(' ', '_');
       wholeName = wholeName.trim();
       
       // Becomes the suggested name for the new point.
       row.setDefaultName(wholeName);

     }

     /**
      * Return true if the discovery object already matches
      * an existing component in the tree.  This method is called
      * when a node is linked to see if the icon is plain or
      * has the plus glyph.
      */
     public boolean isExisting(Object discovery, BComponent component)
     {
       try
       { 
         BMbusPointEntry entry = ((BMbusPointEntry)discovery);
         // The entry itself decides whether it corresponds to the component.
         return entry.is(component);
       }
       catch(Throwable e)
       {
         // Any throwable, including a failed cast when the discovery object is not an entry, is
         // logged and treated as not existing.
         MbusToolkit.error("Error asking is point existing");
         return false;
       }
     }
     
     public void jobComplete(BJob job)
     {
       // The superclass handling runs first for every job.
       super.jobComplete(job);
       
       // A finished live search is not shown directly; its results feed a database point discovery
       // job, while every other job's results become learn rows.
       if ( job instanceof BMbusLivePointSearchDiscoveryJob )
       {
         try
         {
           // follow a live search with a point discovery job over its results
           new Thread(new Runnable()
           {
             public void run()
             {
               try
               {
                 // The follow-up job uses the device field set in doLoadValue together with the
                 // finished search job's slot path.
                 BMbusPointManager.this.getLearn().setJob(BMbusPointManager.this.getNetwork().submitPointDiscoveryJob(BOrdList.make(new BOrd[] { BMbusPointManager.this.device.getSlotPathOrd(), job.getSlotPathOrd() })));
                 // update the discovery commands
                 BMbusPointManager.this.getController().updateCommands();
               }
               catch (Exception e)
               {
                 // A failed submission is logged with the device manager's discovery error text.
                 MbusToolkit.error(MbusToolkit.getText("MbusDeviceManager.discoveryError"), e);
               }
              
             }
           }).start();
         }
         catch (Exception e)
         {
           // This handler covers only creating and starting the thread; failures inside run are
           // caught there.
           e.printStackTrace();
         }
       
         BMbusPointManager.this.getController().updateCommands();
       }
       else
       {
         // Other jobs have their BMbusPointEntry children loaded into the learn table.
         updateDiscoveryRows(job);
       }
     }
  }
  
    /**
     * MgrTypeInfo for a discovered M-Bus point entry.
     */   
  public static class MbusMgrTypeInfo
    extends MgrTypeInfo
  {
    /**
     * Stores the entry fields and builds the display name from description, orthogonal description
     * and either slot or storage, using the same precedence as toRow but without prefixes or
     * record and cycle parts. Example: "Volume", orthogonal none, slot 0, storage 2 gives
     * "Volume2".
     */
    public MbusMgrTypeInfo(BMbusUnit mbusUnit, String description, TypeInfo pntType, BMbusOrthogonalDescription orthoDesc,
                           int msgSlotNumber, int storageNumber,  int recordNumber, int cycleNumber, int exponent, BMbusFunction function,
                        int mode) 
    { 
      this.mbusUnit = mbusUnit;
      this.description = description;
      this.orthoDesc = orthoDesc;
      this.pntType = pntType;
      this.exponent = exponent;
      this.msgSlotNumber = msgSlotNumber;
      this.recordNumber = recordNumber;
      this.cycleNumber = cycleNumber;
      this.storageNumber = storageNumber;
      this.function = function;
      this.mode = mode;
      
      // If building the name throws, displayName keeps "Invalid" or the part built so far.
      try { 
       if ( !orthoDesc.equals(BMbusOrthogonalDescription.none) )
         displayName = description.toString() + " " + orthoDesc.toString();
       else
         displayName = description.toString();
          
       if ( (msgSlotNumber != 0) & storageNumber < 1 )
       {
           displayName = displayName + new Integer(msgSlotNumber).toString();
       }
       else if (storageNumber != 0) 
       {
           displayName = displayName + new Integer(storageNumber).toString();
       }
    
     } catch (Exception e) 
     {
         // The error is logged only when a logger exists; otherwise it is dropped.
         if (MbusToolkit.getLogger() != null)
       MbusToolkit.error("Error Point Manager MbusMgrTypeInfo", e);
     }
    }
    
    public String getDisplayName() { return displayName; }
    
    public TypeInfo getPointTypeInfo() { return pntType; }

    /**
     * Every discovered point uses the default proxy conversion.
     */
    public BProxyConversion getConverter() { return BDefaultProxyConversion.DEFAULT; }

    /**
     * Returns this class's status icon; Learn.getIcon shows the point type's icon instead.
     */
    public BImage getIcon() { return defaultIcon; }


    /**
     * Creates a point of the stored type and gives it a proxy extension carrying every stored
     * entry field.
     */
    public BComponent newInstance()
    {      
      BControlPoint pnt = null;
      pnt = (BControlPoint)pntType.getInstance();

      BMbusProxyExt ext = new BMbusProxyExt();

      ext.setMbusUnit(mbusUnit);
      ext.setDescription( description );
      ext.setOrthogonalDescription(orthoDesc);
      ext.setRecordNumber(recordNumber);
      ext.setCycleNumber( cycleNumber);
      ext.setMessageSlotNumber( msgSlotNumber );
      ext.setStorageNumber( storageNumber );
      ext.setFunction( function );
      ext.setExponent( exponent );
      ext.setDeviceMode( mode );
      
      // a negative exponent gives the number of decimal places
      int precision = 0;
      // Example: exponent -3 gives precision 3, while exponent 0 or 2 gives precision 0.
      if ( exponent < 0 )
        precision = -exponent;
      
      // The M-Bus unit is converted to a framework unit for the facets.
      BUnit unitHold = BMbusUnit.getNiagaraUnits( mbusUnit );

      // Numeric facets are built for every point type, including boolean, enum and string points.
      BFacets facetHold = BFacets.makeNumeric( unitHold, precision );
      
      ext.setDeviceFacets( facetHold );
      
      pnt.setProxyExt(ext);
      
      // The same facets object is set as the extension's device facets and as the point's facets.
      pnt.setFacets( facetHold ); 
      
      return pnt;
    }
    
    public boolean isMatchable(BComponent db)
    {
     // Never matchable, the same as Learn.isMatchable.
     return false;
    }
    
    private TypeInfo pntType = null;
    private BMbusUnit mbusUnit = null;
    private String description = null;
    private int msgSlotNumber = 0;
    /**
     * Overwritten by the constructor; this starting value is never seen by callers.
     */
    private BMbusFunction function = BMbusFunction.instantaneous;
    private int storageNumber = 0;
    private int recordNumber = 0;
    private int cycleNumber = 0;
    /**
     * Stays "Invalid" only when the constructor throws before the first name assignment.
     */
    private String displayName = "Invalid";
    private BMbusOrthogonalDescription orthoDesc = null;
    private int exponent = 0;
    private int mode = 0;
    
    

    private static final BImage defaultIcon = BImage.make("module://icons/x16/statusNumeric.png");
  }
  
  private void updateDiscoveryRows(BComponent event)
  {
    // The parameter is the finished job; its BMbusPointEntry children are the discovered rows.
    BMbusPointEntry[] rows = (BMbusPointEntry[])event.getChildren(BMbusPointEntry.class);
    
    for (int i = 0; i < rows.length; i++)
    {
      // load the slots in the discovered instance requested
      rows[i].loadSlots();
    }
    // update the discovery rows in the table
    getLearn().updateRoots(rows);
    
  }
  
  public BAbstractMbusNetwork getNetwork()
  {
    // The network is found once by walking up from the current value and then cached; while none
    // is found the cache stays null, so each later call searches again.
    if (net == null)
      net = findNetwork((BComponent)getCurrentValue());
    return net;
  }
  
  public BMbusDevice getDevice()
  {
    // Not cached: every call walks up from the current value, which may itself be the device, and
    // returns null when no device is above it.
    BComponent currentItem = (BComponent)this.getCurrentValue();
    while (!(currentItem instanceof com.tridium.mbus.BMbusDevice) && (currentItem != null))
    {
      currentItem = (BComponent)currentItem.getParent();
    }
    return (BMbusDevice)currentItem;
  }
  
  private BAbstractMbusNetwork findNetwork(BComponent comp)
  {
    // Recurses through parents until it finds an M-Bus network or runs out of parents, then
    // returns null.
    if (comp == null)
      return null;
    else if (comp instanceof BAbstractMbusNetwork)
      return (BAbstractMbusNetwork)comp;
    else
      return findNetwork((BComponent)comp.getParent());
  }

   static Lexicon lex = Lexicon.make(BMbusPointManager.class);

  /**
   * Working buffer for the default name that Learn.toRow builds for each row.
   */
  String wholeName = "";
  
  ////////////////////////////////////////////////////////////////
  // Columns
  ////////////////////////////////////////////////////////////////
    
  MgrColumn colPath       = new MgrColumn.Path(2);
  MgrColumn colName       = new MgrColumn.Name();
  MgrColumn colType       = new MgrColumn.Type(4);
  MgrColumn colToString   = new MgrColumn.ToString("Out", 4);

  /**
   * Columns that reach into the proxy extension use a property path from the point through
   * proxyExt.
   */
  MgrColumn colEnabled   = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.enabled }, 3);
  MgrColumn colFacets    = new MgrColumn.PropPath(new Property[] { BControlPoint.facets }, 1);

  MgrColumn colTuning     = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.tuningPolicyName }, 1);

  MgrColumn colDeviceFacets = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.deviceFacets }, 3);
  MgrColumn colConversion = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.conversion }, 3);

  MgrColumn colFaultCause    = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.faultCause }, 2);
  
  /**
   * M-Bus columns read the proxy extension's fields; Learn.toRow fills these same column objects
   * when a discovered row is added.
   */
  private MgrColumn colDescription =  new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BMbusProxyExt.description }, 5);

  private MgrColumn colOrthoDescription =  new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BMbusProxyExt.orthogonalDescription }, 5);

  private MgrColumn colFunction =  new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BMbusProxyExt.function }, 5);
  
  private MgrColumn colMbusUnit =  new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BMbusProxyExt.mbusUnit }, 5);
  
  private MgrColumn colExponent =  new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BMbusProxyExt.exponent }, 5);
  
  private MgrColumn colNumberType =  new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BMbusProxyExt.numberType }, 5);
  
  private MgrColumn colRecordNumber =  new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BMbusProxyExt.recordNumber }, 1);
  
  private MgrColumn colMsgSlotNumber =  new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BMbusProxyExt.messageSlotNumber }, 5);
  
  private MgrColumn colStorageNumber =  new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BMbusProxyExt.storageNumber }, 5);
  
  private MgrColumn colCycleNumber =  new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BMbusProxyExt.cycleNumber }, 5);
  
  private MgrColumn colMode =  new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BMbusProxyExt.deviceMode }, 5);
    
  /**
   * Sets the database table's column order; the learn table has its own columns in
   * Learn.makeColumns.
   */
  MgrColumn[] cols    = {
    colName,
    colDescription,
    colOrthoDescription,
    colFunction,
    colMbusUnit,
    colExponent,
    colToString,
    colMode,
    colRecordNumber,
    colCycleNumber,
    colFacets,
    colStorageNumber,
    colTuning,
    colConversion,
    colFaultCause,
    colPath,
    colType,
    colEnabled,
    colNumberType,
    colMsgSlotNumber
  }; 

  /** Last set of learn objects. */
  BMbusPointEntry[] lastLearn         = null;

  /**
   * Set in doLoadValue from the loaded container; read by the follow-up job after a live search.
   */
  private BDevice device = null;
  

  /**
   * Cache filled lazily by getNetwork.
   */
  private BAbstractMbusNetwork net = null;

  /**
   * Fallback learn icon for entries that map to no point type.
   */
  private static final BImage defaultIcon = BImage.make("module://icons/x16/control/numericPoint.png");
}
