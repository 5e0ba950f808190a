/*
 * Supplies the Workbench manager view for BACnet history imports under a device's history
 * extension, plugging in its own model, learn, controller and state. Discover asks the extension
 * to start a trend-log discovery job and gives that job to the learn, whose results become new
 * rows typed by the discovered BACnet object type. The model lists existing imports with
 * BACnet-specific columns and offers new types from the extension's import type list. The state
 * copies the learn's last results out when the view is left and back in on return, so discovery
 * results survive navigation.
 */
package com.tridium.bacnet.ui.history;

import com.tridium.bacnet.history.BAbstractBacnetHistory;
import com.tridium.bacnet.history.BBacnetHistoryDeviceExt;
import com.tridium.bacnet.history.BBacnetHistoryImport;
import com.tridium.bacnet.history.BBacnetTrendLogMultipleImport;
import com.tridium.bacnet.job.BDiscoveryLog;
import com.tridium.driver.util.StringUtil;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.ui.history.ArchiveManagerController;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BBacnetHistoryImportManager extends BHistoryImportManager
{

    public javax.baja.sys.Type getType() { return TYPE; }
    public static final javax.baja.sys.Type TYPE = Sys.loadType(BBacnetHistoryImportManager.class);

    public void doLoadValue(BObject value, Context cx)
    {   
        super.doLoadValue(value, cx);    
    }
    
    public MgrController makeController()
    {
        return new Controller(this);
    }
    
    protected MgrLearn makeLearn()
    {
        return new Learn(this);
    } 

    protected ImportModel makeImportModel()
    {
        return new Model(this);
    }

    protected MgrState makeState()
    {
        return new State();
    }   

    /**
     * Returns the cached extension when one is set; otherwise it casts the value loaded into the
     * view, so the view has to be loaded on a BBacnetHistoryDeviceExt.
     */
    public BBacnetHistoryDeviceExt getDeviceExt()
    {
      if (deviceExt != null) return deviceExt;

        return (BBacnetHistoryDeviceExt) getCurrentValue();
    }

    /**
     * The cast assumes the extension's device is a BBacnetDevice.
     */
    public BBacnetDevice getDevice()
    {
      return (BBacnetDevice)getDeviceExt().getDevice();
    }
    
    //...............................................................
    // Model
    //...............................................................
    
    class Model extends ImportModel
    {
        public Model(BBacnetHistoryImportManager manager) 
        { 
            super(manager);
        }
        
        public javax.baja.sys.Type[] getIncludeTypes()
        {
            return new javax.baja.sys.Type[] { BAbstractBacnetHistory.TYPE };
        }
    
        public MgrTypeInfo[] getNewTypes()
        {     
            Array<TypeInfo> ret = new Array<TypeInfo>(TypeInfo.class);
                
            // The extension keeps its import types as one semicolon-separated string of type
            // specs; each piece is resolved through BTypeSpec, and the list's order is the order
            // in which new types are offered.
            BString blist = getDeviceExt().getImportTypes();
            String[] infos = StringUtil.getStringArray(blist.getString(), ";");    
            for (int i = 0; i<infos.length; i++)
                ret.add(BTypeSpec.make(infos[i]).getTypeInfo());
                
            return MgrTypeInfo.makeArray((TypeInfo[])ret.trim());
        }

        protected MgrColumn[] makeColumns()
        {
            // Starts from the parent's columns and widens the array by eight: a Type column at
            // index 1 and seven fixed columns at the end.
            MgrColumn[] cols = super.makeColumns();
            MgrColumn[] result = new MgrColumn[cols.length + 8];
            result[0] = cols[0];
            result[1] = new MgrColumn.Type();

            // Shifts the parent columns after the first along by one to make room for Type;
            // cols[1] lands at index 2 and is then replaced by objectIdCol. With five parent
            // columns the result has thirteen: cols[0], Type, object id, cols[2] to cols[4] at 3
            // to 5, and the seven fixed columns at 6 to 12. Every slot is filled because length-7
            // equals cols.length+1.
            System.arraycopy(cols, 1, result, 2, cols.length - 1);

            result[2] = objectIdCol;
            result[result.length-7] = onDemandPollEnabledCol;
            result[result.length-6] = onDemandPollFrequencyCol;
            // Built on each call; this column edits through TimeZoneConfigColumn's field editor
            // instead of a plain property editor.
            result[result.length-5] = 
                new TimeZoneConfigColumn("timeZone", lexDriver.getText("HistoryConfig.timeZone"),
                    3, BTimeZone.DEFAULT);
            result[result.length-4] = localHistoryNameFormatCol;
            result[result.length-3] = localHistoryNameCol;
            result[result.length-2] = discHistTypeCol;
            result[result.length-1] = alwaysByTimeCol;                
            
            return result;
        }          
            
    }
    
    //...............................................................
    // Learn
    //...............................................................

    class Learn extends TrendLogLearn
    {
        public Learn(BBacnetHistoryImportManager manager)
        { 
          super(manager);
        }
        
        public boolean isExisting(Object dis, BComponent db)  
        { 
            // A database history and a discovered log count as the same object when their BACnet
            // object ids are equal; the casts mean only BAbstractBacnetHistory components and
            // BDiscoveryLog items may reach here.
            return ((BAbstractBacnetHistory)db).getObjectId().equals( disc(dis).getObjectId() ); 
        }
        
        public boolean isMatchable(Object dis, BComponent db)  
        { 
          return true; 
        }
        
        public MgrTypeInfo[] toTypes(Object dis)
        {
          return myTypes(dis);
        }

        public void toRow(Object dis, MgrEditRow row)
            throws Exception
        {
          // The discovered object name may hold characters not allowed in slot names, so it is
          // escaped before it becomes the new component's name.
          row.setName(SlotPath.escape( disc(dis).getObjectName() ) );
          row.setCell(objectIdCol, disc(dis).getObjectId());

          // New rows take the property's default name format instead of a discovered value, and
          // the discovered data type goes in as plain text.
          BValue fmt = BAbstractBacnetHistory.localHistoryNameFormat.getDefaultValue();
          row.setCell(localHistoryNameFormatCol, fmt);

          row.setCell(discHistTypeCol, BString.make(disc(dis).getDataType()));
        }
    }
    
    /**
     * Picks the import type for one discovered log: BBacnetTrendLogMultipleImport for object type
     * 27 and BBacnetHistoryImport for any other. The loop that moves the default type to the front
     * starts at index 1, so with the one-element arrays built here it swaps nothing and the array
     * comes back as built.
     */
    protected MgrTypeInfo[] myTypes(Object dis)
    {
      MgrTypeInfo[] types = null;

      // 27 is the BACnet trend-log-multiple object type
      if ( ( (BDiscoveryLog)dis ).getObjectId().getObjectType() == 27)
      {
        types = MgrTypeInfo.makeArray (BBacnetTrendLogMultipleImport.TYPE);       
      }
      else types = MgrTypeInfo.makeArray (BBacnetHistoryImport.TYPE);

      String defaultType = MgrTypeInfo.make(getDefaultType()).toString();
      if(types.length > 0)
      {
      for(int i = 1; i < types.length; i++)
        if(types[i].toString().equalsIgnoreCase(defaultType))
        {
          swap(types, 0, i);
          return types;
        }
      }
      return types;
    }

    //...............................................................
    // State
    //...............................................................
    
    class State extends MgrState
    {     
      /**
       * Copies the learn's last discovery results into this state when the view is left, so
       * restoreForOrd can hand them back.
       */
      protected void saveForOrd(BAbstractManager m)
      {
        super.saveForOrd(m);
        BBacnetHistoryImportManager mgr = (BBacnetHistoryImportManager)m;
        Learn lrn = (Learn)(mgr).getLearn();
        lastLearn = lrn.lastLearn;
        
      }
      
      protected void restoreForOrd(BAbstractManager m)
      {
        super.restoreForOrd(m);
        BBacnetHistoryImportManager mgr = (BBacnetHistoryImportManager)m;
        Learn lrn = (Learn)mgr.getLearn();
        // Results are replayed only when a discovery had completed before saving; otherwise the
        // learn keeps its current roots.
        if (lastLearn != null)
        {
          lrn.updateRoots(lastLearn);
        }
      }

      Object[] lastLearn;
    }
    
    protected javax.baja.sys.Type getDefaultType()
    {
        return BBacnetHistoryImport.TYPE;
    }


    private void swap(Object[] types, int i, int j)
    {
      Object temp = types[i];
      types[i] = types[j];
      types[j] = temp;
    }
    
    //...............................................................
    // Controller
    //...............................................................
 
    class Controller extends ArchiveManagerController
    {    
        public Controller(BBacnetHistoryImportManager manager)
        {
          super(manager);
          cancel.setFlags(7);
        }
        
        public CommandArtifact doDiscover(Context cx) throws Exception
        {
          super.doDiscover(cx);

          BOrd jobOrd = getDeviceExt().submitTrendLogDiscoveryJob();
          
          // Only a real job ord goes to the learn; a null or default ord means no job was started.
          // When a job does finish, the learn's jobComplete turns its BDiscoveryLog children into
          // discovery rows.
          if ((jobOrd != null) && !jobOrd.equals(BOrd.DEFAULT))
          {
            BBacnetHistoryImportManager.this.getLearn().setJob(jobOrd);
          }
                 
          return null;
        }
    }
 
    //...............................................................
    // Columns
    //...............................................................
          
    public static class LocalHistoryNameCol extends MgrColumn.Prop
    {
    	   public LocalHistoryNameCol(Property prop, int flags)
       	{
       		super(prop.getDefaultDisplayName(null), prop, flags);
       		this.prop = prop;
       	}
    	   
       	public Object get(Object row)
       	{
       		// Rows must be components holding the property; the value is unescaped with SlotPath
       		// rules, so a name stored in escaped form reads back in plain form.
       		BComplex complex = (BComplex)row; 
       		
       		return SlotPath.unescape(complex.get(prop).toString());
       	}

        public String toDisplayString(Object row, Object value, Context cx)
        {
            String s = value.toString();
            return SlotPath.unescape(s);
        }	   
        
        Property prop;
    }

	 /**
	  * Config column for the time zone, edited through the driver's time zone selection field
	  * editor instead of the default editor for the value.
	  */
	 private static class TimeZoneConfigColumn extends ImportModel.ConfigColumn
	 {
	   public TimeZoneConfigColumn(String propName, String displayName, int flags, BValue defaultValue)
	   {
	     super(propName, displayName, flags, defaultValue);
	   }	   
	   
		public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
	    throws Exception
	  {
	    // Only the first selected row's value is edited, so rows must not be empty.
	    BValue val = rows[0].getCell(colIndex);
	    BFacets facets = BFacets.make("fieldEditor", BString.make("driver:TimeZoneSelectionFE"));
	    
	    
	    BWbFieldEditor editor = BWbFieldEditor.makeFor(val, facets);

	    // Reuses the editor already on screen when it has the same class, so moving between rows
	    // reloads the value into it instead of building a new widget.
	    if ((currentEditor != null) && (currentEditor.getClass() == editor.getClass()))
	    {
	      editor = (BWbFieldEditor)currentEditor;           
	    }
	    editor.loadValue(val, facets); 

	    return editor;      
	  }   

	  }   
    
    //...............................................................
    // Attributes
    //...............................................................

    private BBacnetHistoryDeviceExt deviceExt;
    private static Lexicon lexDriver = Lexicon.make("driver");
    
    /**
     * These same column instances serve as headers in Model.makeColumns and as cell keys in
     * Learn.toRow, so both must use the identical objects.
     */
    MgrColumn objectIdCol               = new MgrColumn.Prop(BAbstractBacnetHistory.objectId,                  1);  
    MgrColumn onDemandPollEnabledCol    = new MgrColumn.Prop(BHistoryImport.onDemandPollEnabled,               1);  
    MgrColumn onDemandPollFrequencyCol  = new MgrColumn.Prop(BHistoryImport.onDemandPollFrequency,             1);  
    MgrColumn localHistoryNameFormatCol = new MgrColumn.Prop(BAbstractBacnetHistory.localHistoryNameFormat,    3 );  
    MgrColumn localHistoryNameCol       = new LocalHistoryNameCol(BAbstractBacnetHistory.localHistoryName,     0);
    MgrColumn discHistTypeCol           = new MgrColumn.Prop(BAbstractBacnetHistory.discoveryHistoryType,      7); 
    MgrColumn alwaysByTimeCol           = new MgrColumn.Prop(BAbstractBacnetHistory.alwaysRequestByReferenceTime, 3 );    

}
