/*
 * Turns a list of CCN point entries into control points and proxy extensions under one CCN table,
 * or updates the proxies already in the table. execute() walks the entries in order and looks up
 * existing proxies by field index with findCcnObjects. Each entry takes one of three routes: a FID
 * output proxy for forceable points on a FID table of type 1281, an output proxy for other
 * forceable points, or an input or non-forcable proxy for all remaining points. Every proxy it
 * builds or updates gets its fields copied from the entry and is then registered with the table
 * through updateObject and addToPointArrays. Polling, learn status and, in refresh or upload mode,
 * the table's overwrite flag are changed for the whole run and restored in the finally block.
 */
package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BFidPointConfig;
import com.tridium.ccn.point.BCcnFidOutputProxy;
import com.tridium.ccn.point.BCcnInputProxy;
import com.tridium.ccn.point.BCcnNonForcableProxy;
import com.tridium.ccn.point.BCcnOutputProxy;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnEnumsUtil;
import com.tridium.ccn.util.CcnUtil;
import com.tridium.ccn.util.TargetNameContainer;
import com.tridium.util.ObjectUtil;

import java.util.HashMap;
import java.util.Vector;

import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;

/**
 * Request that builds or refreshes proxy points for every entry of one table; all work happens in
 * execute(), and the object keeps its table, device, entry list and mode flags between
 * construction and that call.
 */
public class CcnCreatePointsRequest implements AsynchronousRequest, CcnMessageConst
{
  /**
   * Entries to process, in the order given; each is copied into point before it is used.
   */
  private BCcnPointEntry[] pointList;
  /**
   * Copy of the entry being processed; it is reassigned on every pass of the loop in execute().
   */
  private BCcnPointEntry point;
  /**
   * Device that owns the table; its status gates execute() and its PIC type decides whether an
   * extra index -1 lookup is done.
   */
  private BCcnDevice device;
  /**
   * Table that receives the new points and against which existing proxies are looked up and
   * registered.
   */
  private BCcnTable table;

  /**
   * Create a CcnCreatePointsRequest<p>
   *
   * @param table Target correspond table
   * @param pointList Point entry list
   * @param job Associated SimpleJob
   */
  public CcnCreatePointsRequest(BCcnTable table, BCcnPointEntry[] pointList, BSimpleJob job)
  {
    // The device is taken from the table, so a table must be supplied; a null table fails here
    // before any field is set.
    this.device = table.getCcnDevice();
    this.table = table;
    // Only PIC and data tables keep the job, so progress and cancellation apply to those tables
    // alone; FID and other tables run with a null job and no progress reporting.
    if ((table instanceof BCcnPicTable))
      this.job = job;
    else if ((table instanceof BCcnDataTable))
      this.job = job;
    else
      this.job = null;
    this.pointList = pointList;
    // With both flags false, entries that have no existing proxy are created as new points and the
    // overwrite flag is left unchanged.
    this.refresh = false;
    this.upload = false;
  }
  
  /**
   * Create a CcnCreatePointsRequest<p>
   *
   * @param table Target correspond table
   * @param pointList Point entry list
   * @param refresh Refresh mode?
   * @param upload Upload mode?
   */
  public CcnCreatePointsRequest(BCcnTable table, BCcnPointEntry[] pointList, boolean refresh, boolean upload)
  {
    // Constructor used for refresh and upload runs, which have no job and so report no progress
    // and can't be cancelled.
    this.device = table.getCcnDevice();
    this.table = table;
    this.pointList = pointList;
    // In refresh or upload mode execute() forces overwrite on, clears the point arrays first, and
    // skips any entry that has no existing proxy instead of creating one.
    this.refresh = refresh;
    this.upload = upload;
  }
  
  /**
   * Create point objects and links to corresponding tables
   */
  public void execute()
  {
    // Checked before any table state changes, so the exception leaves polling, status and the
    // overwrite flag untouched.
    if (!device.isDeviceStatusOk())
      throw new LocalizableRuntimeException("ccn", "CcnCreatePoint.add");

    boolean curOverwriteState = false;
    if (refresh || upload) {
      // The table's own overwrite setting is saved here and restored in the finally block, which
      // also only restores it when refresh or upload is set.
      curOverwriteState = table.getOverwriteExisting();
      table.setOverwriteExisting(true);
      // Passes null for each index from 0 to 63, so the point arrays hold only the proxies that
      // this run registers again below.
      for (int i=0;i<64; i++) 
        table.addToPointArrays(null,i);
    }

    int tableType = table.getTableType();
    int tableInstance = table.getTableInstance();
    String tableName = table.getTableName();
    table.setLearnStatus("Create: tableType:instance "+tableType+":"+tableInstance+" CcnObjects... ");
    ccnMessageLog.trace("<CcnCreatePointsRequest: tableName:tableType:instance "+tableName+":"+tableType+":"+tableInstance+" CcnObjects... >");
    // Polling is turned off while points are added and rewritten; the previous setting is put back
    // in the finally block, even when an error ends the loop early.
    boolean lastPollDisabled = table.getDisablePoll();
    table.setDisablePoll(true);
    String pointName;
    try
    {
      ccnMessageLog.trace("<CcnCreatePointsRequest: tableName:tableType:instance "+tableName+":"+tableType+":"+tableInstance+" CcnObjects... points "+pointList.length+" >");
      // The label lets the 64CC branch below skip straight to the next entry from inside nested
      // blocks.
      nextPoint:
      for (int i = 0; i < this.pointList.length; i++)
      {
        // Works on a new entry built from the list element, so the setters below read from that
        // copy and not from the caller's array element.
        point = new BCcnPointEntry(this.pointList[i]);
        ccnMessageLog.trace("<CcnCreatePointsRequest: tableName:point "+tableName+":"+point+" >");
        String nam = point.getFieldName().trim();
        int idx = point.getFieldIndex();
        String loLimit = point.getLoLimit();
        String hiLimit = point.getHiLimit();
        // Entries with a blank field name are skipped before progress is reported, so they are not
        // counted in the progress value.
        if ((nam == null) || (nam.length() == 0)) {
          ccnMessageLog.trace("<CcnCreatePointsRequest: skipping point create, name is null, table:point details are "+tableName+":"+point+" >");
          continue;
        }
        if (job != null)
          job.progress((100 * (i + 1)) / pointList.length);
        // The job is marked canceled and the loop stops; entries already handled stay in place,
        // and the finally block still restores the table state.
        if ((job != null) && ((!job.isAlive()) || (job.getJobState() == BJobState.canceled)))
        {
          job.setJobState(BJobState.canceled);
          break;
        }
        table.setLearnStatus("Create: tableName:tableType:instance "+tableName+":"+tableType+":"+tableInstance+" CcnObjects... PointEntry("+(idx+1)+")"+nam);
  
        // Derives a name from the field name that doesn't clash with the names checked by a
        // TargetNameContainer over this table, then escapes it below if it is not a valid slot
        // name.
        pointName = ObjectUtil.generateUniqueName(nam, new TargetNameContainer(table, new HashMap<>()));
        if (!SlotPath.isValidName(pointName))
          pointName = SlotPath.escape(pointName);
  
        /** ****************************************************************************************
         Check the tree for existing CCN proxy objects for this point;
         for 64CC devices, also look for proxies with a field index of -1
        ***************************************************************************************** */
        BCcnProxyExt[] existingObjects = findCcnObjects(table, idx);
        // A non-null result means at least one proxy in the table already carries this field
        // index; findCcnObjects never returns an empty array.
        if (existingObjects != null)
          ccnMessageLog.trace("<CcnCreatePointsRequest: existingObjects found = "+existingObjects.length+" >");
        boolean isNewPoint = false;
        // When nothing matches, 64CC devices get a second lookup for proxies stored with field
        // index -1; if that also finds nothing, the entry is skipped in refresh or upload mode and
        // becomes a new point otherwise.
        if (existingObjects == null)
        {
          String picType = device.getPicType();
          if (picType.equalsIgnoreCase("64CC"))
          {
            existingObjects = findCcnObjects(table,-1);
            if (existingObjects == null)
            {
              if ((upload) || (refresh))
                continue nextPoint;
              isNewPoint = true;
            }
          }
          else
          {
            // Any other device type skips unmatched entries in refresh or upload mode, so those
            // modes only update proxies that already exist.
            if ((upload) || (refresh))
              continue;
            isNewPoint = true;
          }
        }
        
        String controlPointType = "";
        // Forceable points get output proxies; all other points go to the input branch further
        // down.
        if (point.getForceableFlag())
        {
          /** ****************************************************************************************
           If the point is forceable, check and/or see if it a BCcnFidOutputProxy?
          ***************************************************************************************** */
          if ((table instanceof BCcnFidTable) && (table.getTableType() == 1281))
          {
            
            /* ----------------------------------------------------------------------------------------
             Find the the FidPointConfig for this point so it may be added to the FidOutput Proxy
            ----------------------------------------------------------------------------------------- */
            BCcnFidTable fidTable = (BCcnFidTable)table;
            // The FID table's point configuration list supplies the device type and control-sensor
            // type copied onto each FID output proxy below.
            BFidPointConfig[] pointConfigs = (BFidPointConfig[])fidTable.getFidPointList().getChildren(BFidPointConfig.class);
            BFidPointConfig pointConfig = findDsFidPointConfig(pointConfigs, idx);
            // With no configuration whose point index equals the field index, the entry is logged
            // and skipped, and it is not created or updated.
            if (pointConfig == null)
            {
              /* ----------------------------------------------------------------------------------------
               If it is not found, then skip this point, cannot add
              ----------------------------------------------------------------------------------------- */
              ccnMessageLog.trace("\n\n\n<CcnCreatePointsRequest CcnFidOutput: "+nam+" mismatch... fieldIndex="+idx+" does not have a matching pointConfigIndex... cannot create point >");
              ccnMessageLog.trace("\n<FidPointEntry: "+point);
              ccnMessageLog.trace("\n<FidPointConfig: "+pointConfig+"\n\n\n");
              continue;
            }
            BCcnFidOutputProxy[] foObj;
            // isNewPoint is only set when no proxy was found, so this test is true exactly when a
            // point has to be created.
            if ((existingObjects == null) && (isNewPoint))
            {
              /* ----------------------------------------------------------------------------------------
               Select the control point type according to the CCN point properties
              ----------------------------------------------------------------------------------------- */
              foObj = new BCcnFidOutputProxy[1];
              // Discrete points map through the whole entry and only type 5 gives a writable;
              // every other point is mapped by its data type alone.
              if (point.isDiscrete())
              {
                switch (CcnUtil.getControlPointType(point))
                {
                  case 5:
                  {
                    controlPointType = "ccn:CcnBooleanWritable";
                    foObj[0] = new BCcnFidOutputProxy(point);
                    break;
                  }
                  default:
                }
              }
              else
              {
                // Types 1 and 2 give a numeric writable, 5 a boolean writable and 9 a string
                // writable; any other value leaves the type name empty and the proxy slot null.
                switch (CcnUtil.getControlPointType(point.getPointDataType()))
                {
                    case 1:
                    case 2:
                    {
                      controlPointType = "ccn:CcnNumericWritable";
                      foObj[0] = new BCcnFidOutputProxy(point);
                      break;
                    }
                    case 5:
                    {
                      controlPointType = "ccn:CcnBooleanWritable";
                      foObj[0] = new BCcnFidOutputProxy(point);
                      break;
                    }
                    case 9:
                    {
                      controlPointType = "ccn:CcnStringWritable";
                      foObj[0] = new BCcnFidOutputProxy(point);
                      break;
                    }
                    default:
                    controlPointType = "";
                }
              }
              
              /* ----------------------------------------------------------------------------------------
               Create the control point
              ----------------------------------------------------------------------------------------- */
              TypeInfo pntType = Sys.getRegistry().getType(controlPointType);
              // The control point is created from the registry type chosen above and gets the new
              // proxy as its proxy extension before it is added to the table under the unique
              // name.
              pnt = (BControlPoint)pntType.getInstance();
              pnt.setProxyExt(foObj[0]);
              fidTable.add(pointName,pnt);
              if (pnt instanceof BNumericWritable)
                pnt.setFacets(BFacets.makeNumeric(null, 2, Double.parseDouble(loLimit), Double.parseDouble(hiLimit)));
              // The table's create counter goes up only when a point is actually added, not when
              // an existing one is updated.
              fidTable.setPointCreateCount(fidTable.getPointCreateCount() + 1);
            }
            else
            {
              /* ----------------------------------------------------------------------------------------
               Prepare to update existing point object
              ----------------------------------------------------------------------------------------- */
              foObj = new BCcnFidOutputProxy[existingObjects.length];
              // Each existing proxy is cast to a FID output proxy; a proxy of another kind throws,
              // and the outer catch ends the loop.
              for (int j=0; j<existingObjects.length; j++)
                foObj[j] = (BCcnFidOutputProxy)existingObjects[j];
            }
            ccnMessageLog.trace("<CcnCreatePointsRequest CcnFidOutput: "+nam+" isNewPoint="+isNewPoint+" isOverwriteEnabled="+table.getOverwriteExisting()+" number of Objects="+foObj.length+" >");
            // Unlike the output and input branches, this update runs whatever the overwrite flag
            // is, so existing FID output proxies are always rewritten from the entry.
            for (int j=0; j<foObj.length; j++) 
            {
              foObj[j].setFieldIndex(idx);
              foObj[j].setFieldName(point.getFieldName());
              foObj[j].setPointDataType(point.getPointDataType());
              foObj[j].setDataTypeEnum(point.getDataTypeEnum());
              foObj[j].setDisplayType(   point.getDisplayType());
              foObj[j].setDisplayDigits(point.getDisplayDigits());
              foObj[j].setFieldByteCount(point.getFieldByteCount());
              foObj[j].setDiscreteTextOffset(point.getDiscreteTextOffset());
              foObj[j].setConfigFlags(point.getConfigFlags());
              foObj[j].setUnits(point.getUnits());
              foObj[j].setUnitsEnum(CcnEnumsUtil.setProperUnitsMappingEnum(point.getUnits()));
              foObj[j].setValueBlock(point.getValueBlock());
              foObj[j].setValueBlockOffset(point.getValueBlockOffset());
              // The force level tag from the entry is converted through CcnEnumsUtil before it is
              // stored on the proxy.
              foObj[j].setForceLevel(CcnEnumsUtil.setProperForceLevel(point.getForceLevel().getTag()));
              foObj[j].setLoLimit(point.getLoLimit());
              foObj[j].setLoLimitBlock(point.getLoLimitBlock());
              foObj[j].setLoLimitBlockOffset(point.getLoLimitBlockOffset());
              foObj[j].setHiLimit(point.getHiLimit());
              foObj[j].setHiLimitBlock(point.getHiLimitBlock());
              foObj[j].setHiLimitBlockOffset(point.getHiLimitBlockOffset());
              foObj[j].setVariableNo(point.getVariableNo());
              foObj[j].setDescription(   point.getDescription());
              foObj[j].setForceableFlag(point.getForceableFlag());
              foObj[j].setEUC(point.getEUC());
              // These two fields come from the matching FID point configuration rather than from
              // the point entry.
              foObj[j].setDeviceType(pointConfig.getDeviceType());
              foObj[j].setCtrlSensType(pointConfig.getCtrlSensType());
              // Called without the point entry, as in the input branch; only the output branch
              // passes the entry to updateObject.
              table.updateObject(null,0,0,foObj[j]);
              // Registers the proxy under the entry's field index, refilling the slot that refresh
              // or upload mode cleared at the start.
              table.addToPointArrays(foObj[j],idx);
            }
            ccnMessageLog.trace("<CcnCreatePointsRequest: 0 finished point "+i+" of "+pointList.length+" >");
          }
          else
          {
            /* ----------------------------------------------------------------------------------------
             Prepare BCcnOutput objects if they don't already exist
            ----------------------------------------------------------------------------------------- */
            BCcnOutputProxy[] oObj;
            // Plain output proxies are created here for forceable points on PIC tables, data
            // tables and FID tables other than type 1281.
            if ((existingObjects == null) && (isNewPoint))
            {
              /* ----------------------------------------------------------------------------------------
               Select the control point type according to the CCN point properties
              ----------------------------------------------------------------------------------------- */
              oObj = new BCcnOutputProxy[1];
                
              // Changes only nam, which from here on is used for trace and status text; the slot
              // name was already fixed in pointName above.
              if(nam.length() == 0)
                nam = "P";
              if(!Character.isLetter(nam.charAt(0)))
                nam = "P_" + nam;
  
              // Same mapping as the FID output route: discrete type 5, or data types 1, 2, 5 and
              // 9, pick a writable type, and any other value leaves the type name empty.
              if (point.isDiscrete())
              {
                switch (CcnUtil.getControlPointType(point))
                {
                  case 5:
                  {
                    controlPointType = "ccn:CcnBooleanWritable";
                    oObj[0] = new BCcnOutputProxy(point);
                    break;
                  }
                  default:
                }
              }
              else
              {
                switch (CcnUtil.getControlPointType(point.getPointDataType()))
                {
                  case 1:
                  case 2:
                  {
                    controlPointType = "ccn:CcnNumericWritable";
                    oObj[0] = new BCcnOutputProxy(point);
                    break;
                  }
                  case 5:
                  {
                    controlPointType = "ccn:CcnBooleanWritable";
                    oObj[0] = new BCcnOutputProxy(point);
                    break;
                   }
                  case 9:
                  {
                    controlPointType = "ccn:CcnStringWritable";
                    oObj[0] = new BCcnOutputProxy(point);
                    break;
                   }
                  default:
                    controlPointType = "";
                }
              }
                
              // The point is created on whichever table type this is.
              if (table instanceof BCcnPicTable)
              {
                /* ----------------------------------------------------------------------------------------
                 Create the control point
                ----------------------------------------------------------------------------------------- */
                BCcnPicTable picTable = (BCcnPicTable)table;
                TypeInfo pntType = Sys.getRegistry().getType(controlPointType);
                pnt = (BControlPoint)pntType.getInstance();
                pnt.setProxyExt(oObj[0]);
                picTable.add(pointName,pnt);
                if (pnt instanceof BNumericWritable)
                  pnt.setFacets(BFacets.makeNumeric(null, 2, Double.parseDouble(loLimit), Double.parseDouble(hiLimit)));
                picTable.setPointCreateCount(picTable.getPointCreateCount() + 1);
              }
              else if (table instanceof BCcnDataTable)
              {
                /* ----------------------------------------------------------------------------------------
                 Create the control point
                ----------------------------------------------------------------------------------------- */
                BCcnDataTable dataTable = (BCcnDataTable)table;
                TypeInfo pntType = Sys.getRegistry().getType(controlPointType);
                pnt = (BControlPoint)pntType.getInstance();
                pnt.setProxyExt(oObj[0]);
                dataTable.add(pointName,pnt);
                if (pnt instanceof BNumericWritable)
                  pnt.setFacets(BFacets.makeNumeric(null, 2, Double.parseDouble(loLimit), Double.parseDouble(hiLimit)));
                dataTable.setPointCreateCount(dataTable.getPointCreateCount() + 1);
              }
              else if (table instanceof BCcnFidTable)
              {
                /* ----------------------------------------------------------------------------------------
                 Create the control point
                ----------------------------------------------------------------------------------------- */
                BCcnFidTable fidTable = (BCcnFidTable)table;
                TypeInfo pntType = Sys.getRegistry().getType(controlPointType);
                pnt = (BControlPoint)pntType.getInstance();
                pnt.setProxyExt(oObj[0]);
                fidTable.add(pointName,pnt);
                if (pnt instanceof BNumericWritable)
                  pnt.setFacets(BFacets.makeNumeric(null, 2, Double.parseDouble(loLimit), Double.parseDouble(hiLimit)));
                fidTable.setPointCreateCount(fidTable.getPointCreateCount() + 1);
              }
            } 
            else 
            {
              /* ----------------------------------------------------------------------------------------
               Prepare to update existing point object
              ----------------------------------------------------------------------------------------- */
              oObj = new BCcnOutputProxy[existingObjects.length];
              // Existing proxies must be output proxies for this cast to succeed; any failure is
              // caught by the outer catch and ends the loop.
              for (int j=0; j<existingObjects.length; j++)
                oObj[j] = (BCcnOutputProxy)existingObjects[j];
            }
            // New points are always filled in; existing proxies are rewritten only when overwrite
            // is on, and refresh and upload mode force it on.
            if ((table.getOverwriteExisting()) || (isNewPoint))
            {
              ccnMessageLog.trace("<CcnCreatePointsRequest CcnOutput: "+nam+" isNewPoint="+isNewPoint+" isOverwriteEnabled="+table.getOverwriteExisting()+" number of Objects="+oObj.length+" >");
              for (int j=0; j<oObj.length; j++) 
              {
                oObj[j].setFieldIndex(point.getFieldIndex());
                // The trimmed name is stored, matching the name that was checked for blank at the
                // top of the loop.
                oObj[j].setFieldName(point.getFieldName().trim());
                oObj[j].setPointDataType(point.getPointDataType());
                oObj[j].setDataTypeEnum(point.getDataTypeEnum());
                oObj[j].setDisplayType(   point.getDisplayType());
                oObj[j].setDisplayDigits(point.getDisplayDigits());
                oObj[j].setFieldByteCount(point.getFieldByteCount());
                oObj[j].setDiscreteTextOffset(point.getDiscreteTextOffset());
                oObj[j].setConfigFlags(point.getConfigFlags());
                oObj[j].setUnits(point.getUnits());
                oObj[j].setUnitsEnum(point.getUnitsEnum());
                oObj[j].setValue(point.getPointValue());
                oObj[j].setValueBlock(point.getValueBlock());
                oObj[j].setValueBlockOffset(point.getValueBlockOffset());
                String alarmStatus;
                // The alarm tag is turned into display text: normal gives an empty string,
                // hardwareCommError gives "COMM...", and any other tag is shown as it stands.
                if(point.getAlrmStatus().getTag().equalsIgnoreCase("normal"))
                  alarmStatus = "";
                else if(point.getAlrmStatus().getTag().equalsIgnoreCase("hardwareCommError"))
                  alarmStatus = "COMM...";
                else
                  alarmStatus = point.getAlrmStatus().getTag();
                oObj[j].setFieldStatus(alarmStatus);
                oObj[j].setForceLevel(CcnEnumsUtil.setProperForceLevel(point.getForceLevel().getTag()));
                oObj[j].setLoLimit(point.getLoLimit());
                oObj[j].setLoLimitBlock(point.getLoLimitBlock());
                oObj[j].setLoLimitBlockOffset(point.getLoLimitBlockOffset());
                oObj[j].setHiLimit(point.getHiLimit());
                oObj[j].setHiLimitBlock(point.getHiLimitBlock());
                oObj[j].setHiLimitBlockOffset(point.getHiLimitBlockOffset());
                oObj[j].setVariableNo(point.getVariableNo());
                oObj[j].setDescription(   point.getDescription());
                oObj[j].setForceableFlag(point.getForceableFlag());
                // The value is set a second time here, after the limits and flags have been
                // copied.
                oObj[j].setValue(point.getPointValue());
                oObj[j].setEUC(point.getEUC());
                // Only this branch passes the point entry to updateObject; the FID output and
                // input branches pass null.
                table.updateObject(point,0,0,oObj[j]);
                // Uses the proxy's field index, which was just copied from the entry, to choose
                // the point array slot.
                table.addToPointArrays(oObj[j], oObj[j].getFieldIndex());
              }
            }
          }
        }
        else
        {
          BCcnInputProxy[] iObj;
          // Non-forceable points are created here; since BCcnNonForcableProxy instances are stored
          // in this array, that class must be a subtype of BCcnInputProxy.
          if ((existingObjects == null) && (isNewPoint))
          {
            iObj = new BCcnInputProxy[1];
            /* ----------------------------------------------------------------------------------------
             Select the control point type according to the CCN point properties
            ----------------------------------------------------------------------------------------- */
            if (table.isConfigurationType() || table.isSetpointType())
            {
              if (point.isDiscrete())
              {
                switch (CcnUtil.getControlPointType(point))
                {
                  case 5:
                  {
                    controlPointType = "ccn:CcnBooleanWritable";
                    iObj[0] = new BCcnNonForcableProxy(point);
                    break;
                  }
                  default:
                }
              }
              else
              {
                switch (CcnUtil.getControlPointType(point.getPointDataType()))
                {
                  case 1:
                  case 2:
                  {
                    controlPointType = "ccn:CcnNumericWritable";
                    iObj[0] = new BCcnNonForcableProxy(point);
                    break;
                  }
                  case 5:
                  {
                    controlPointType = "ccn:CcnBooleanWritable";
                    iObj[0] = new BCcnNonForcableProxy(point);
                    break;
                   }
                  case 9:
                  {
                    controlPointType = "ccn:CcnStringWritable";
                    iObj[0] = new BCcnNonForcableProxy(point);
                    break;
                   }
                  case 10:
                  case 11:
                  {
                    controlPointType = "control:NumericPoint";
                    iObj[0] = new BCcnNonForcableProxy(point);
                    break;
                  }
                  case 14:
                  {
                    controlPointType = "control:BooleanPoint";
                    iObj[0] = new BCcnNonForcableProxy(point);
                    break;
                  }
                  case 18:
                  {
                    controlPointType = "control:StringPoint";
                    iObj[0] = new BCcnNonForcableProxy(point);
                    break;
                  }
                  default:
                    controlPointType = "";
                }
              }
            }
            else
            {
              // Other tables mostly get read-only points: discrete types 5 and 14 become a boolean
              // point with a non-forcable proxy, while non-discrete types use an input proxy,
              // where 1, 2, 10 and 11 are numeric, 9 and 18 are string, 14 is boolean and 5 is a
              // boolean writable.
              if (point.isDiscrete())
              {
                switch (CcnUtil.getControlPointType(point))
                {
                  case 5:
                  case 14:
                  {
                    controlPointType = "control:BooleanPoint";
                    iObj[0] = new BCcnNonForcableProxy(point);
                    break;
                  }
                  default:
                }
              }
              else
              {
                switch (CcnUtil.getControlPointType(point.getPointDataType()))
                {
                  case 1:
                  case 2:
                  case 10:
                  case 11:
                  {
                    controlPointType = "control:NumericPoint";
                    iObj[0] = new BCcnInputProxy(point);
                    break;
                  }
                  case 5:
                  {
                    controlPointType = "ccn:CcnBooleanWritable";
                    iObj[0] = new BCcnInputProxy(point);
                    break;
                  }
                  case 9:
                  case 18:
                  {
                    controlPointType = "control:StringPoint";
                    iObj[0] = new BCcnInputProxy(point);
                    break;
                   }
                  case 14:
                  {
                    controlPointType = "control:BooleanPoint";
                    iObj[0] = new BCcnInputProxy(point);
                    break;
                  }
                  default:
                   {
                    controlPointType = "";
                }  }
              }
            }
                
            // As in the output branch, this only changes the nam text used in later trace and
            // status messages.
            if(nam.length() == 0)
              nam = "P";
            if(!Character.isLetter(nam.charAt(0)))
              nam = "P_" + nam;
             
            // Adds the point to whichever of the three table classes this is and updates that
            // table's create counter; any other table class gets no point.
            if (table instanceof BCcnPicTable) 
            {
              /* ----------------------------------------------------------------------------------------
               Create the control point
              ----------------------------------------------------------------------------------------- */
              BCcnPicTable picTable = (BCcnPicTable)table;
              TypeInfo pntType = Sys.getRegistry().getType(controlPointType);
              pnt = (BControlPoint)pntType.getInstance();
              pnt.setProxyExt(iObj[0]);
              picTable.add(pointName,pnt);
              if (pnt instanceof BNumericWritable)
                pnt.setFacets(BFacets.makeNumeric(null, BInteger.make(2), BDouble.make(loLimit), BDouble.make(hiLimit)));
              picTable.setPointCreateCount(picTable.getPointCreateCount() + 1);
            }
            else if (table instanceof BCcnDataTable) 
            {
              /* ----------------------------------------------------------------------------------------
               Create the control point
              ----------------------------------------------------------------------------------------- */
              BCcnDataTable dataTable = (BCcnDataTable)table;
              TypeInfo pntType = Sys.getRegistry().getType(controlPointType);
              pnt = (BControlPoint)pntType.getInstance();
              pnt.setProxyExt(iObj[0]);
              dataTable.add(pointName,pnt);
              if (pnt instanceof BNumericWritable)
                pnt.setFacets(BFacets.makeNumeric(null, 2, Double.parseDouble(loLimit), Double.parseDouble(hiLimit)));
              dataTable.setPointCreateCount(dataTable.getPointCreateCount() + 1);
            }
            else if (table instanceof BCcnFidTable) 
            {
              /* ----------------------------------------------------------------------------------------
               Create the control point
              ----------------------------------------------------------------------------------------- */
              BCcnFidTable fidTable = (BCcnFidTable)table;
              TypeInfo pntType = Sys.getRegistry().getType(controlPointType);
              pnt = (BControlPoint)pntType.getInstance();
              pnt.setProxyExt(iObj[0]);
              fidTable.add(pointName,pnt);
              if (pnt instanceof BNumericWritable)
                pnt.setFacets(BFacets.makeNumeric(null, 2, Double.parseDouble(loLimit), Double.parseDouble(hiLimit)));
              fidTable.setPointCreateCount(fidTable.getPointCreateCount() + 1);
            }
          } 
          else 
          {
            /* ----------------------------------------------------------------------------------------
             Prepare to update existing point object
            ----------------------------------------------------------------------------------------- */
            iObj = new BCcnInputProxy[existingObjects.length];
            // Existing proxies must be input proxies, which includes non-forcable ones, for this
            // cast to succeed.
            for (int j=0; j<existingObjects.length; j++)
              iObj[j] = (BCcnInputProxy)existingObjects[j];
          }
          // The same overwrite rule as for output proxies applies: new points are always filled
          // in, and existing ones only when overwrite is on.
          if ((table.getOverwriteExisting()) || (isNewPoint))
          {
            ccnMessageLog.trace("<CcnCreatePointsRequest CcnInput: "+nam+" isNewPoint="+isNewPoint+" isOverwriteEnabled="+table.getOverwriteExisting()+" number of Objects="+iObj.length+" >");
            for (int j=0; j<iObj.length; j++) 
            {
              iObj[j].setFieldIndex(point.getFieldIndex());
              iObj[j].setFieldName(point.getFieldName().trim());
              iObj[j].setDescription(   point.getDescription());
              iObj[j].setPointDataType(point.getPointDataType());
              iObj[j].setDataTypeEnum(point.getDataTypeEnum());
              iObj[j].setDisplayType(   point.getDisplayType());
              iObj[j].setDisplayDigits(point.getDisplayDigits());
              iObj[j].setFieldByteCount(point.getFieldByteCount());
              iObj[j].setDiscreteTextOffset(point.getDiscreteTextOffset());
              iObj[j].setConfigFlags(point.getConfigFlags());
              iObj[j].setUnits(point.getUnits());
              iObj[j].setUnitsEnum(point.getUnitsEnum());
              iObj[j].setValue(point.getPointValue());
              iObj[j].setValueBlock(point.getValueBlock());
              iObj[j].setValueBlockOffset(point.getValueBlockOffset());
              String alarmStatus;
              // Same alarm text mapping as the output branch; the comparison ignores case, so
              // "Normal" and "normal" both match.
              if(point.getAlrmStatus().getTag().equalsIgnoreCase("Normal"))
                alarmStatus = "";
              else if(point.getAlrmStatus().getTag().equalsIgnoreCase("hardwareCommError"))
                alarmStatus = "COMM...";
              else
                alarmStatus = point.getAlrmStatus().getTag();
              iObj[j].setFieldStatus(alarmStatus);
              iObj[j].setForceLevel(CcnEnumsUtil.setProperForceLevel(point.getForceLevel().getTag()));
              iObj[j].setLoLimit(point.getLoLimit());
              iObj[j].setLoLimitBlock(point.getLoLimitBlock());
              iObj[j].setLoLimitBlockOffset(point.getLoLimitBlockOffset());
              iObj[j].setHiLimit(point.getHiLimit());
              iObj[j].setHiLimitBlock(point.getHiLimitBlock());
              iObj[j].setHiLimitBlockOffset(point.getHiLimitBlockOffset());
              iObj[j].setVariableNo(point.getVariableNo());
              iObj[j].setForceableFlag(point.getForceableFlag());
              iObj[j].setValue(point.getPointValue());
              iObj[j].setEUC(point.getEUC());
              table.updateObject(null,0,0,iObj[j]);
              // Fills the point array slot for this field index, as in the output branch.
              table.addToPointArrays(iObj[j], iObj[j].getFieldIndex());
            }
          }
        }
        // The status shows the 1-based entry number, so an entry with field index 0 appears as
        // PointEntry(1).
        table.setLearnStatus("Create: tableType:instance "+tableType+":"+tableInstance+" CcnObjects... PointEntry("+(idx+1)+")"+nam+" complete");
      }
    }
    catch (Exception e)
    {
      // Any exception, including a parse or cast failure on one entry, ends processing of all
      // remaining entries; it is logged and not passed on to the caller.
      ccnMessageLog.error("<CcnCreatePointsRequest: Exception "+e+" >");
      e.printStackTrace();
    }
    catch (Throwable t)
    {
      ccnMessageLog.error("<CcnCreatePointsRequest: Throwable "+t+" >");
    }
    finally 
    {
      // Runs after normal completion, a cancel, or a caught error, and leaves the table in the
      // Idle state with its earlier polling setting.
      table.setLearnStatus("Create: tableType:instance "+tableType+":"+tableInstance+" CcnObjects... complete");
      table.setDisablePoll(lastPollDisabled);
      table.setLearnStatus("Idle");
      // The overwrite flag is restored only in the modes that forced it on, so a normal create run
      // never touches it.
      if ((refresh) || (upload))
        table.setOverwriteExisting(curOverwriteState);
    }
  }
  
  /**
   * Rescursively search and find CcnProxy objects associated to this point
   *
   * @param _tab Component
   * @param _index Field Index
   * @return CcnProxy object list, or null if none found
   */
  private BCcnProxyExt[] findCcnObjects(BComponent _tab, int _index)
  {
    // Search that collects every proxy in the component tree below _tab whose field index equals
    // _index, descending depth-first through children that are not proxies.
    Vector<BCcnProxyExt> objV = new Vector<BCcnProxyExt>();

    BComponent[] childrenHandles = _tab.getChildComponents();
    for (int i=0; i<childrenHandles.length; i++)
    {
      BComponent nextChild = childrenHandles[i];
      // A proxy of one of the three listed kinds ends descent on that branch, so any components
      // under a proxy are never searched.
      if ((nextChild instanceof BCcnOutputProxy) || (nextChild instanceof BCcnInputProxy) || (nextChild instanceof BCcnNonForcableProxy))
      {
        BCcnProxyExt obj = (BCcnProxyExt)nextChild;
        // Proxies with a different field index are simply passed over; for example, a search with
        // _index -1 matches only proxies stored with index -1.
        int index = obj.getFieldIndex();
        if (index == _index)
          objV.addElement(obj);
      }
      else
      {
        BCcnProxyExt[] recursObj = findCcnObjects(nextChild, _index);
        if (recursObj != null)
          for (int j=0; j<recursObj.length; j++)
            objV.addElement(recursObj[j]);
      }
    }
    // Returns null rather than an empty array when nothing matches; execute() relies on null to
    // decide that a point is new.
    if (objV.size() == 0) 
      return null;
    BCcnProxyExt[] mObjA = new BCcnProxyExt[objV.size()];  objV.copyInto(mObjA);
    return mObjA;
  }
  
  /**
   * Search and find specify BFidPointConfig object by FieldIndex
   *
   * @param pointConfigs BFidPointConfig list
   * @param fieldIndex Field index
   * @return a copy of the matching BFidPointConfig, or null if none matches
   */
  public BFidPointConfig findDsFidPointConfig(BFidPointConfig[] pointConfigs, int fieldIndex)
  {
    // Linear search that returns the first configuration whose point index equals the field index;
    // when several match, later ones are ignored.
    for (int i=0; i<pointConfigs.length; i++)
    {
      if (pointConfigs[i].getPointIndex() == fieldIndex)
        return new BFidPointConfig(pointConfigs[i]);
    }
    return null;
  }
    
  /**
   * Mode flags set only by the constructors; either one being true switches execute() into
   * update-only behaviour with overwrite forced on.
   */
  private boolean refresh = false;
  private boolean upload = false;
  /**
   * Null for tables other than PIC and data tables and for refresh or upload runs; execute()
   * checks for null before every use.
   */
  private BSimpleJob job;
  /**
   * Holds the last control point created; it is reassigned for each new point and not read again
   * after that point is set up.
   */
  BControlPoint pnt;
  /**
   * Every trace and error message from this request goes to this named log.
   */
  Log ccnMessageLog = Log.getLog("CCNMessagesLog");
}
