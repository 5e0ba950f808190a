package com.tridium.ccn.tables;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.components.BCcnPointList;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.job.BCcnAddDataPointsJob;
import com.tridium.ccn.job.BCcnLearnDataPointsJob;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.util.CcnRspDataUtil;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

//***************************************************************************
// BCcnDataTable
//***************************************************************************
/**
 * The CcnDataTable class contains an image of a data table.
 */
public class BCcnDataTable extends BCcnTable
{

///////////////////////////////////////////////////////////////
// Property: pocTableType
///////////////////////////////////////////////////////////////

/* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>pocTableType</code> property.
   * The tableType of the parent CcnPocTable.
   * @see #getPocTableType
   * @see #setPocTableType
   */
  public static final Property pocTableType = newProperty(Flags.READONLY, 0, null);
  
  
  /**
   * Get the <code>pocTableType</code> property.
   */
  public int getPocTableType() {return getInt(pocTableType);}
  
  public void setPocTableType(int v) {setInt(pocTableType, v, null);}
/* </editor-fold> */

///////////////////////////////////////////////////////////////
// Property: dataBlock
///////////////////////////////////////////////////////////////
  
/* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>dataBlock</code> property.
   * The available slot to display dataBlock
   * @see #getDataBlock
   * @see #setDataBlock
   */
  public static final Property dataBlock = newProperty(0, 0, null);  
  
  
  /**
   * Get the <code>dataBlock</code> property.
   */
  public int getDataBlock() {return getInt(dataBlock);}
  
  /**
   * Block number read by pollForData for this table's values.
   */
  public void setDataBlock(int v) {setInt(dataBlock, v, null);}
/* </editor-fold> */
  
///////////////////////////////////////////////////////////////
// Property: pointList
///////////////////////////////////////////////////////////////

  /* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>pointList</code> property.  
   * @see #getPointList
   * @see #setPointList
   */
  public static final Property pointList = newProperty(Flags.HIDDEN, new BCcnPointList(), null);
  
  @Override
  public BCcnPointList getPointList() {
    return ((BCcnPointList)  get(pointList));
  }
  
  @Override
  public void setPointList(BCcnPointList v)                 
  { 
    set(pointList,v,null); 
  } 

  /* </editor-fold> */


  ///////////////////////////////////////////////////////////////
  // Property: pointLearnCount
  ///////////////////////////////////////////////////////////////
  
/* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>pointLearnCount</code> property.
   * The available slot to display learned point count
   * @see #getPointLearnCount
   */
  public static final Property pointLearnCount = newProperty(Flags.READONLY, 0, null);

  
  /**
   * Get the <code>pointLearnCount</code> property.
   */
  public int getPointLearnCount() {return getInt(pointLearnCount);}
  
  @Override
  public void setPointLearnCount(int v) {setInt(pointLearnCount, v, null);}
  
/* </editor-fold> */
  
  
///////////////////////////////////////////////////////////////
// Property: pointCreateCount
///////////////////////////////////////////////////////////////

/* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>pointCreateCount</code> property.
   * The available slot to display created point count
   * @see #getPointCreateCount
   */
  public static final Property pointCreateCount = newProperty(Flags.READONLY, 0, null);
  
  
  /**
   * Get the <code>pointCreateCount</code> property.
   */
  public int getPointCreateCount() {return getInt(pointCreateCount);}
  
  public void setPointCreateCount(int v) {setInt(pointCreateCount, v, null);}
  
/* </editor-fold> */
 
  
///////////////////////////////////////////////////////////////
// Property learnedTimeSchedules
///////////////////////////////////////////////////////////////

/* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>learnedTimeSchedules</code> property.
   * CCN Time Schedule list learned from the module table.
   * @see #getLearnedTimeSchedules
   * @see #setLearnedTimeSchedules
   */
  public static final Property  learnedTimeSchedules = 
    newProperty(Flags.HIDDEN, new BFolder(), null);              
  
  public BFolder getLearnedTimeSchedules() 
                  { return (BFolder)get(learnedTimeSchedules); }  
  public void setLearnedTimeSchedules(BFolder v) { set(learnedTimeSchedules, v,null); } 
/* </editor-fold> */

///////////////////////////////////////////////////////////////
// Action submitDataPointDiscoveryJob 
///////////////////////////////////////////////////////////////
  
/* <editor-fold desc="Niagara property management"> */
  /** 
   * Slot for the <code>submitDataPointDiscoveryJob</code> action.
   */
  public static final Action submitDataPointDiscoveryJob
                               = newAction(Flags.HIDDEN,null);
  /**
   * Invokes the <code>doSubmitDataPointDiscoveryJob</code> method. 
   */
  public BOrd submitDataPointDiscoveryJob() 
                 { return (BOrd)invoke(submitDataPointDiscoveryJob, null,null); }   
/* </editor-fold> */
  

///////////////////////////////////////////////////////////////
// Action submitAddDataPointsJob 
///////////////////////////////////////////////////////////////
  
/* <editor-fold desc="Niagara property management"> */
  /** 
   * Slot for the <code>submitAddDataPointsJob</code> action.
   */
  public static final Action submitAddDataPointsJob
                               = newAction(Flags.HIDDEN,new BCcnPointList(),null);
  /**
   * Invokes the <code>doSubmitAddDataPointsJob</code> method. 
   */
  public BOrd submitAddDataPointsJob(BCcnPointList parameters) 
                 { return (BOrd)invoke(submitAddDataPointsJob, parameters,null); }   
/* </editor-fold> */
  
///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

@Override public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BCcnDataTable.class);


///////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////
  
  public BCcnDataTable() {}
  /**
   * Unlike the alarm header table, this constructor does not call the entry-taking superclass
   * constructor; it only copies the entry's values into this table's properties.
   */
  public BCcnDataTable(BCcnTableEntry entry) 
  {     
    this.entry = entry;
    this.setTableBlockCount(entry.getBlockCount());
    this.setTableType(entry.getTableType());
    this.setTableTypeString(entry.getTableTypeString());
    this.setTableInstance(entry.getTableInstance());
    this.setTableNum(entry.getTableNum());
    this.setTableName(entry.getTableName());
  }  
  
///////////////////////////////////////////////////////////////
// Component Methods
///////////////////////////////////////////////////////////////


  /**
   * Records the parent CcnPocTable's tableType before the
   * table is started.
   */
  @Override
  public void started() throws Exception
  {
    // Copy the PocTableType from the parent CcnPocTable.
    recordPocTableType();
    
    // The POC table type is recorded before the superclass starts, so anything started by the
    // superclass that asks about restrictions or configuration type already sees the parent's
    // value.
    super.started();
  }

  @Override
  public void stopped() throws Exception
  {
    // Each running data table is counted on its parent POC; stopping takes one away. This relies
    // on a parent POC existing, since getParentPoc may return null.
    BCcnPocTable pocTable = getParentPoc();
    pocTable.setDataTableCreateCount(pocTable.getDataTableCreateCount() - 1);
    
    super.stopped();
  }
  
  /**
   * Handler for the discovery action; the learn job runs against this table and the returned ord
   * names the submitted job.
   */
  public BOrd doSubmitDataPointDiscoveryJob() 
  { 
    BCcnLearnDataPointsJob job = new BCcnLearnDataPointsJob(this);
    return job.submit(null);
  }
  
  /**
   * Handler for the add action; the chosen points are passed to the job, which creates their
   * proxies under this table.
   */
  public BOrd doSubmitAddDataPointsJob(BCcnPointList pointList)
  {
    BCcnAddDataPointsJob job = new BCcnAddDataPointsJob(this, pointList);
    return job.submit(null);
  }
  
  /**
   * Copies the tableType of the parent CcnPocTable into the
   * pocTableType property; called from started().
   */
  private void recordPocTableType()
  {
    // Needs a BCcnPocTable somewhere above this table; without one getParentPoc returns null and
    // this throws, which started() lets propagate.
    int pocTableType = getParentPoc().getTableType();
    setPocTableType(pocTableType);
  }
  
  /**
   * Validates whether a proposed parent component is legal.  This method
   * is called before the component is actually added or re-parented.
   * The CcnDataTable may only be added below a PocTable.
   */
  @Override
  public boolean isParentLegal(BComponent parent) throws LocalizableRuntimeException
  {
    // Data tables are only legal directly under a POC table; any other parent is refused by
    // throwing a localized error.
    if (parent instanceof BCcnPocTable)
    {
      return true;
    }
    else
    {
      throw new LocalizableRuntimeException("ccn", "CcnDataTable.Drop");
    }
  }

  /**
   * Validates whether a proposed child component is legal.  This method
   * is called before the component is actually added or re-parented.
   * A CcnDataTable may not be the parent to a CcnPicTable or CcnPocTable. 
   */
  @Override
  public boolean isChildLegal(BComponent child) throws LocalizableRuntimeException
  {
    
    // PIC and POC tables may not be nested under a data table; every other child is accepted.
    if (child instanceof BCcnPicTable ||  child instanceof BCcnPocTable)
    {
      throw new LocalizableRuntimeException("ccn", "CcnPicTable and CcnPocTable nodes may not be under a CcnDataTable node");
    }
    else
    {
      return true;
    }
  }
  
  /*
   * Convenience function for getting the parent CCN Table when it is
   *   needed.  Warning: No error checking is done here.
   */
  public BCcnPocTable getParentPoc()
  {
    // If we haven't cached it yet, go get it.
    if (tParent == null)
    {

      // Walks up through all ancestors, not just the immediate parent, and stops at the first POC
      // table found.
      for (BComplex parent = getParent(); parent != null; parent = parent.getParent())
      {
        if (parent instanceof BCcnPocTable)
        {
          // The result is cached for the life of this object, so a later move under a different
          // POC still returns the old one; a failed search is not cached and is retried next call.
          tParent = (BCcnPocTable)parent;
          break;
        }
      }
    }
    return tParent;
  }

///////////////////////////////////////////////////////////////
// Table restrictions
///////////////////////////////////////////////////////////////

  /*
   * The parent POC's tableType (and for POC type 20 the data
   * tableType) decides whether this table is restricted.
   */
  @Override
  protected boolean isTableTypeRestricted()
  {
    int pocTableType = getPocTableType();
    int dataTableType = getTableType();
    
    // POC types 21 and 22 are always restricted; type 20 is restricted except when this data
    // table's own type is 1556.
    return (  pocTableType == 21 ||
          ( pocTableType == 22 ) ||
              (pocTableType == 20  && dataTableType != 1556 ) );
  }

  /**
   * True if the parent POC's tableType is one of the configuration
   * table types.
   */
  @Override
  public boolean isConfigurationType()
  {
    int pocTableType = getPocTableType();
	
    // Type 20 and 22 count as configuration types and are also restricted above.
    return (
    		pocTableType == 16   ||
            pocTableType == 19   ||
            pocTableType == 20   ||
            pocTableType == 22);
  }
  
  /**
   * True if the parent POC's tableType is one of the setpoint
   * table types.
   */
  @Override
    public boolean isSetpointType()
  {
    int pocTableType = getPocTableType();
 
    // Only POC types 23 and 24 count as setpoint tables.
    return (	pocTableType == 23   ||
            pocTableType == 24);
  }
  
///////////////////////////////////////////////////////////////
// Polling for data
///////////////////////////////////////////////////////////////
  
  @Override
  public void pollForData()
  {
    BCcnDevice device = getCcnDevice();
    // Polling is skipped while discovery or a display change is running, when the device is
    // stopped, or when no points have been created from this table.
    if( ( getCCNNetwork().isDiscoveryInProgress()) || (!device.isRunning()) || (getCCNNetwork().isChangingDisplay()) ||  this.getPointCreateCount() == 0 )
      return;
 
    // Only time of day is used, so a poll spanning midnight logs a negative time.
    long startTime = BAbsTime.now().getTimeOfDayMillis();
    // With nothing subscribed there is nothing to update, so no table read is sent.
    if (vPollAttributeProxyExts.size() == 0) return;
    ccnSubscribedPointLog.trace("Number of subscribed points-->::Device::"+device.getDeviceName() 
    		                    +"::Table-->" + this.getTableName() 
    		                    + " are::" + vPollAttributeProxyExts.size());
    // Reads only the block stored in dataBlock; each subscribed proxy is then filled from its own
    // offset within that one response.
    CcnResponseMessage rsp = getReadTableResponse(getDataBlock());
	ccnTablesLog.trace( this.getTableName()+" Poll Resposne for tabletype::"+tableType+"is"+rsp);


      // A missing response leaves proxy values unchanged and does not report comm success.
      if (rsp==null) 
      {
    	return;
      }
      // Comm success is reported once per good read, before any per-proxy decoding.
      commSuccess(true);
    
      for (int i=0; i < vPollAttributeProxyExts.size() ; i++)
      {
        BCcnProxyExt proxy = vPollAttributeProxyExts.get(i);
    	  // A failure decoding one proxy is logged and the loop continues, so the remaining
    	  // proxies are still updated.
    	  if(proxy != null)
    	  {
    		  try
    		  {
    			  CcnRspDataUtil.setProxyReadValue(rsp, proxy.getValueBlockOffset(), proxy);
    		  }
    		  catch(Exception ex)
    		  {
    			  ccnTablesLog.error("CcnDataTable poll for data exception::"+ex.getMessage());
    		  }
    	  }
      }
    long endTime = BAbsTime.now().getTimeOfDayMillis();    
    ccnTimeLog.trace("Data Table PollForData Device->"+device.getName()+", table->"+this.getTableName()+", polltime::"+(endTime -startTime)+"milli seconds");
  }

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////  

@Override
public BIcon getIcon()
{
  return icon;
}
  /** Image for the Data Table. */
  BIcon icon = 
  BIcon.std( "editPolygon.png" );
 
///////////////////////////////////////////////////////////////
// Instance Fields
///////////////////////////////////////////////////////////////
  
  BCcnTableEntry entry;
  private BCcnPocTable tParent;
}
