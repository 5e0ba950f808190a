/*
 * Serves as the abstract base for a controller table that sits under a table group, keeps the
 * point proxy extensions made from its fields, and reaches the controller through its device's
 * network. Proxy extensions that register for polling subscribe the table to the network poll
 * scheduler. The scheduler's poll() calls end in pollForData(), which is empty here and left to
 * subclasses. A point write checks the range and the block access rights, reads the whole block,
 * merges the new value, writes the block back and reads it again to confirm. Editing tableName
 * sends a rename request and sets duplicateTableName only if the request succeeds.
 */
package com.tridium.ccn.tables;

import com.tridium.basicdriver.util.BIBasicPollable;
import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnByteEntry;
import com.tridium.ccn.components.BCcnByteList;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnPointList;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BCcnTimeScheduleEntry;
import com.tridium.ccn.components.BCcnTimeScheduleList;
import com.tridium.ccn.enums.BCcnUnitMappingEnum;
import com.tridium.ccn.exceptions.CcnRuntimeException;
import com.tridium.ccn.messages.CcnChangeTableNameRequest;
import com.tridium.ccn.messages.CcnFetchTableDataRequest;
import com.tridium.ccn.messages.CcnReadTableRequest;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.messages.CcnWriteTableRequest;
import com.tridium.ccn.objects.BCcnBaseObject;
import com.tridium.ccn.point.BCcnInputProxy;
import com.tridium.ccn.point.BCcnNumericWritable;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.util.CcnEnumsUtil;
import com.tridium.ccn.util.CcnRspDataUtil;
import com.tridium.ccn.util.CcnRspFidUtil;
import com.tridium.ccn.util.CcnRspPicPocUtil;
import com.tridium.ccn.util.CcnRspPicUtil;
import com.tridium.ccn.util.CcnRspTableUtil;
import com.tridium.ccn.util.CcnStringNumberConverter;
import com.tridium.ccn.util.CcnUtil;
import com.tridium.platCcn.CcnTableDef;

import java.util.Vector;

import javax.baja.control.BNumericWritable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Is abstract, so only subclasses are created. The instanceof checks below against BCcnPicTable,
 * BCcnDataTable and BCcnFidTable choose the per-kind behaviour: merging values, reading them back
 * and reaching the point list. The BIBasicPollable interface is what lets the poll scheduler
 * subscribe this table and call poll() on it.
 */
public abstract class BCcnTable
    extends BCcnBaseObject
    implements BIBasicPollable
{
  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ccn.tables.BCcnTable(524909743)1.0$ @*/

  //region Property "debugOn"

  /**
   * Slot for the {@code debugOn} property.
   * @see com.tridium.ccn.tables.BCcnTable#getDebugOn
   * @see com.tridium.ccn.tables.BCcnTable#setDebugOn
   */
  public static final Property debugOn = newProperty(0, false,null);

  /**
   * Get the {@code debugOn} property.
   * @see com.tridium.ccn.tables.BCcnTable#debugOn
   */
  public boolean getDebugOn() { return getBoolean(debugOn); }

  /**
   * Set the {@code debugOn} property.
   * @see com.tridium.ccn.tables.BCcnTable#debugOn
   */
  public void setDebugOn(boolean v) { setBoolean(debugOn,v,null); }

  //endregion Property "debugOn"

  //region Property "tableType"

  /**
   * Slot for the {@code tableType} property.
   * @see com.tridium.ccn.tables.BCcnTable#getTableType
   * @see com.tridium.ccn.tables.BCcnTable#setTableType
   */
  public static final Property tableType = newProperty(0, 0,null);

  /**
   * Get the {@code tableType} property.
   * @see com.tridium.ccn.tables.BCcnTable#tableType
   */
  public int getTableType() { return getInt(tableType); }

  /**
   * Set the {@code tableType} property.
   * @see com.tridium.ccn.tables.BCcnTable#tableType
   */
  public void setTableType(int v) { setInt(tableType,v,null); }

  //endregion Property "tableType"

  //region Property "tableTypeString"

  /**
   * Slot for the {@code tableTypeString} property.
   * @see com.tridium.ccn.tables.BCcnTable#getTableTypeString
   * @see com.tridium.ccn.tables.BCcnTable#setTableTypeString
   */
  public static final Property tableTypeString = newProperty(0, "",null);

  /**
   * Get the {@code tableTypeString} property.
   * @see com.tridium.ccn.tables.BCcnTable#tableTypeString
   */
  public String getTableTypeString() { return getString(tableTypeString); }

  /**
   * Set the {@code tableTypeString} property.
   * @see com.tridium.ccn.tables.BCcnTable#tableTypeString
   */
  public void setTableTypeString(String v) { setString(tableTypeString,v,null); }

  //endregion Property "tableTypeString"

  //region Property "tableInstance"

  /**
   * Slot for the {@code tableInstance} property.
   * @see com.tridium.ccn.tables.BCcnTable#getTableInstance
   * @see com.tridium.ccn.tables.BCcnTable#setTableInstance
   */
  public static final Property tableInstance = newProperty(0, 0,null);

  /**
   * Get the {@code tableInstance} property.
   * @see com.tridium.ccn.tables.BCcnTable#tableInstance
   */
  public int getTableInstance() { return getInt(tableInstance); }

  /**
   * Set the {@code tableInstance} property.
   * @see com.tridium.ccn.tables.BCcnTable#tableInstance
   */
  public void setTableInstance(int v) { setInt(tableInstance,v,null); }

  //endregion Property "tableInstance"

  //region Property "tableNum"

  /**
   * Slot for the {@code tableNum} property.
   * @see com.tridium.ccn.tables.BCcnTable#getTableNum
   * @see com.tridium.ccn.tables.BCcnTable#setTableNum
   */
  public static final Property tableNum = newProperty(0, 0,null);

  /**
   * Get the {@code tableNum} property.
   * @see com.tridium.ccn.tables.BCcnTable#tableNum
   */
  public int getTableNum() { return getInt(tableNum); }

  /**
   * Set the {@code tableNum} property.
   * @see com.tridium.ccn.tables.BCcnTable#tableNum
   */
  public void setTableNum(int v) { setInt(tableNum,v,null); }

  //endregion Property "tableNum"

  //region Property "tableName"

  /**
   * Slot for the {@code tableName} property.
   * @see com.tridium.ccn.tables.BCcnTable#getTableName
   * @see com.tridium.ccn.tables.BCcnTable#setTableName
   */
  public static final Property tableName = newProperty(0, " ",null);

  /**
   * Get the {@code tableName} property.
   * @see com.tridium.ccn.tables.BCcnTable#tableName
   */
  public String getTableName() { return getString(tableName); }

  /**
   * Set the {@code tableName} property.
   * @see com.tridium.ccn.tables.BCcnTable#tableName
   */
  public void setTableName(String v) { setString(tableName,v,null); }

  //endregion Property "tableName"

  //region Property "duplicateTableName"

  /**
   * Slot for the {@code duplicateTableName} property.
   * @see com.tridium.ccn.tables.BCcnTable#getDuplicateTableName
   * @see com.tridium.ccn.tables.BCcnTable#setDuplicateTableName
   */
  public static final Property duplicateTableName = newProperty(4, "",null);

  /**
   * Get the {@code duplicateTableName} property.
   * @see com.tridium.ccn.tables.BCcnTable#duplicateTableName
   */
  public String getDuplicateTableName() { return getString(duplicateTableName); }

  /**
   * Set the {@code duplicateTableName} property.
   * @see com.tridium.ccn.tables.BCcnTable#duplicateTableName
   */
  public void setDuplicateTableName(String v) { setString(duplicateTableName,v,null); }

  //endregion Property "duplicateTableName"

  //region Property "tableBlockCount"

  /**
   * Slot for the {@code tableBlockCount} property.
   * @see com.tridium.ccn.tables.BCcnTable#getTableBlockCount
   * @see com.tridium.ccn.tables.BCcnTable#setTableBlockCount
   */
  public static final Property tableBlockCount = newProperty(0, 0,null);

  /**
   * Get the {@code tableBlockCount} property.
   * @see com.tridium.ccn.tables.BCcnTable#tableBlockCount
   */
  public int getTableBlockCount() { return getInt(tableBlockCount); }

  /**
   * Set the {@code tableBlockCount} property.
   * @see com.tridium.ccn.tables.BCcnTable#tableBlockCount
   */
  public void setTableBlockCount(int v) { setInt(tableBlockCount,v,null); }

  //endregion Property "tableBlockCount"

  //region Property "disablePoll"

  /**
   * Slot for the {@code disablePoll} property.
   * @see com.tridium.ccn.tables.BCcnTable#getDisablePoll
   * @see com.tridium.ccn.tables.BCcnTable#setDisablePoll
   */
  public static final Property disablePoll = newProperty(4, false,null);

  /**
   * Get the {@code disablePoll} property.
   * @see com.tridium.ccn.tables.BCcnTable#disablePoll
   */
  public boolean getDisablePoll() { return getBoolean(disablePoll); }

  /**
   * Set the {@code disablePoll} property.
   * @see com.tridium.ccn.tables.BCcnTable#disablePoll
   */
  public void setDisablePoll(boolean v) { setBoolean(disablePoll,v,null); }

  //endregion Property "disablePoll"

  //region Property "learnStatus"

  /**
   * Slot for the {@code learnStatus} property.
   * @see com.tridium.ccn.tables.BCcnTable#getLearnStatus
   * @see com.tridium.ccn.tables.BCcnTable#setLearnStatus
   */
  public static final Property learnStatus = newProperty(2, "Idle",null);

  /**
   * Get the {@code learnStatus} property.
   * @see com.tridium.ccn.tables.BCcnTable#learnStatus
   */
  public String getLearnStatus() { return getString(learnStatus); }

  /**
   * Set the {@code learnStatus} property.
   * @see com.tridium.ccn.tables.BCcnTable#learnStatus
   */
  public void setLearnStatus(String v) { setString(learnStatus,v,null); }

  //endregion Property "learnStatus"

  //region Property "overwriteExisting"

  /**
   * Slot for the {@code overwriteExisting} property.
   * @see com.tridium.ccn.tables.BCcnTable#getOverwriteExisting
   * @see com.tridium.ccn.tables.BCcnTable#setOverwriteExisting
   */
  public static final Property overwriteExisting = newProperty(4, false,null);

  /**
   * Get the {@code overwriteExisting} property.
   * @see com.tridium.ccn.tables.BCcnTable#overwriteExisting
   */
  public boolean getOverwriteExisting() { return getBoolean(overwriteExisting); }

  /**
   * Set the {@code overwriteExisting} property.
   * @see com.tridium.ccn.tables.BCcnTable#overwriteExisting
   */
  public void setOverwriteExisting(boolean v) { setBoolean(overwriteExisting,v,null); }

  //endregion Property "overwriteExisting"

  //region Property "preMetricDisplay"

  /**
   * Slot for the {@code preMetricDisplay} property.
   * @see com.tridium.ccn.tables.BCcnTable#getPreMetricDisplay
   * @see com.tridium.ccn.tables.BCcnTable#setPreMetricDisplay
   */
  public static final Property preMetricDisplay = newProperty(4, false,null);

  /**
   * Get the {@code preMetricDisplay} property.
   * @see com.tridium.ccn.tables.BCcnTable#preMetricDisplay
   */
  public boolean getPreMetricDisplay() { return getBoolean(preMetricDisplay); }

  /**
   * Set the {@code preMetricDisplay} property.
   * @see com.tridium.ccn.tables.BCcnTable#preMetricDisplay
   */
  public void setPreMetricDisplay(boolean v) { setBoolean(preMetricDisplay,v,null); }

  //endregion Property "preMetricDisplay"

  //region Property "curMetricDisplay"

  /**
   * Slot for the {@code curMetricDisplay} property.
   * @see com.tridium.ccn.tables.BCcnTable#getCurMetricDisplay
   * @see com.tridium.ccn.tables.BCcnTable#setCurMetricDisplay
   */
  public static final Property curMetricDisplay = newProperty(4, false,null);

  /**
   * Get the {@code curMetricDisplay} property.
   * @see com.tridium.ccn.tables.BCcnTable#curMetricDisplay
   */
  public boolean getCurMetricDisplay() { return getBoolean(curMetricDisplay); }

  /**
   * Set the {@code curMetricDisplay} property.
   * @see com.tridium.ccn.tables.BCcnTable#curMetricDisplay
   */
  public void setCurMetricDisplay(boolean v) { setBoolean(curMetricDisplay,v,null); }

  //endregion Property "curMetricDisplay"

  //region Property "isEnhancedVersion"

  /**
   * Slot for the {@code isEnhancedVersion} property.
   * @see com.tridium.ccn.tables.BCcnTable#getIsEnhancedVersion
   * @see com.tridium.ccn.tables.BCcnTable#setIsEnhancedVersion
   */
  public static final Property isEnhancedVersion = newProperty(6, false,null);

  /**
   * Get the {@code isEnhancedVersion} property.
   * @see com.tridium.ccn.tables.BCcnTable#isEnhancedVersion
   */
  public boolean getIsEnhancedVersion() { return getBoolean(isEnhancedVersion); }

  /**
   * Set the {@code isEnhancedVersion} property.
   * @see com.tridium.ccn.tables.BCcnTable#isEnhancedVersion
   */
  public void setIsEnhancedVersion(boolean v) { setBoolean(isEnhancedVersion,v,null); }

  //endregion Property "isEnhancedVersion"

  //region Property "pollFrequency"

  /**
   * Slot for the {@code pollFrequency} property.
   * @see com.tridium.ccn.tables.BCcnTable#getPollFrequency
   * @see com.tridium.ccn.tables.BCcnTable#setPollFrequency
   */
  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal,null);

  /**
   * Get the {@code pollFrequency} property.
   * @see com.tridium.ccn.tables.BCcnTable#pollFrequency
   */
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }

  /**
   * Set the {@code pollFrequency} property.
   * @see com.tridium.ccn.tables.BCcnTable#pollFrequency
   */
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency,v,null); }

  //endregion Property "pollFrequency"

  //region Action "fetch"

  /**
   * Slot for the {@code fetch} action.
   * @see com.tridium.ccn.tables.BCcnTable#fetch()
   */
  public static final Action fetch = newAction(0,null);

  /**
   * Invoke the {@code fetch} action.
   * @see com.tridium.ccn.tables.BCcnTable#fetch
   */
  public void fetch() { invoke(fetch,null,null); }

  //endregion Action "fetch"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Is the registered framework type for this class. getType() returns it, and getSummaryString()
   * prints it as the first part of every log prefix.
   */
  public static final Type TYPE = Sys.loadType(BCcnTable.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////

  /**
   * No parameter constructor public so it can be accessed by subclasses
   *
   **/
  public BCcnTable()
  {
  }

  /**
   * Construct a table object using data object
   *
   * @param ccnTable
   */
  public BCcnTable(BCcnTableEntry ccnTable)
  {
      // Records the entry's name as the name last known on the controller. changed() later reads
      // this value for the SPSCHPOC check, and it is overwritten only after a rename succeeds.
      setDuplicateTableName(ccnTable.getTableName());
  }

  /**
   * Invoked when table started
   *
   **/
  public void started()
      throws Exception
  {
      // Sets isEnhancedVersion before the component starts, so the licence checks in
      // isFullAccessPermittedByLicense already see the right flag when polling or writes begin.
      reviewLicense();
      super.started();
  }

  /**
   * Invoked when table stopped
   *
   **/
  public void stopped()
      throws Exception
  {
      super.stopped();
  }

  //////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////

  @Override
  public void changed(Property changedProp, Context cx)
  {
      // Runs the framework's own change handling first, even when the table is not running.
      super.changed(changedProp, cx);

      // Stops here before start-up. Property values loaded while the station starts therefore
      // never send a rename request to the controller.
      if (!isRunning()) return;

      // The slot name is compared without regard to case, so only the tableName property triggers
      // a rename. Every other property change ends after the super call.
      if (changedProp.getName().equalsIgnoreCase("tablename"))
      {
          String newValue = getTableName();
          String curName = getDuplicateTableName();
          // Compares the last committed name, not the new value. A table whose controller name is
          // SPSCHPOC therefore never gets a rename request, whatever the user types.
          if (curName.equalsIgnoreCase("SPSCHPOC"))
          {
              ccnTablesLog.trace(getSummaryString() + "<CcnTable: asyncPropertyChange CcnChangeTableNameRequest... change name not allowed for this table: ");
              return;
          }

          // An empty or blank name, or one that starts with anything other than a letter, is
          // replaced with the single letter "T". For example "9ZONE", " AHU" and "   " all become
          // "T".
          if ((newValue.trim().length() == 0) || (!Character.isLetter(newValue.charAt(0))))
          {
              newValue = "T";
          }

          // Truncates the name to the first 8 characters, so "AIRHANDLER1" is sent as "AIRHANDL".
          // The tableName property keeps what the user typed; only the value sent to the
          // controller and stored as the duplicate is shortened.
          if (newValue.length() > 8)
          {
              newValue = newValue.substring(0, 8);
          }

          // only if we can change the name will we reset the duplicate
          if (writeTableName(newValue))
          {
              ccnTablesLog.trace(getSummaryString() + "<CcnTable: asyncPropertyChange CcnChangeTableNameRequest name commit : " + newValue);
              // The duplicate changes only after the controller accepts the name. When the request
              // fails, duplicateTableName keeps the previous committed name.
              setDuplicateTableName(newValue);
          }
      }
  }

  /**
   * Register a poll proxy ext for polling.
   */
  public void registerPollProxyExt(BCcnProxyExt proxyExt)
  {
      // Guards the add with the vector's own lock, the same lock used for removal, so concurrent
      // register and unregister calls cannot interleave inside the vector.
      synchronized(vPollAttributeProxyExts)
      {
          // add proxy to list
          vPollAttributeProxyExts.addElement(proxyExt);
      }

      // register now
      if (vPollAttributeProxyExts.size() > 0)
      {
          // Subscribes after every registration. register() returns at once when already
          // registered, so only the first successful call actually subscribes. Registering the
          // same extension twice stores it twice in the vector.
          register();
      }
  }

  /**
   * Unregister a poll proxy ext for polling.
   */
  public void unregisterPollProxyExt(BCcnProxyExt proxyExt)
  {
      // removeElement drops only the first matching occurrence. An extension registered twice must
      // be unregistered twice before the count can reach zero.
      synchronized(vPollAttributeProxyExts)
      {
          vPollAttributeProxyExts.removeElement(proxyExt);
      }

      // unregister now
      if (vPollAttributeProxyExts.size() == 0)
      {
          // Unsubscribes only when no proxy extension is left, so the table stays polled while any
          // registered extension remains.
          unregister();
      }
  }

  /**
   * Method to register with PollScheduler.
   */
  protected void register()
  {
      // Register to PollScheduler
      if (registered) return;
      // The registered flag makes repeated calls cheap. A failed subscribe leaves the flag false,
      // so the next registerPollProxyExt call tries again.
      try
      {
          if (vPollAttributeProxyExts.size() > 0)
          {
              // Looks up the poll scheduler through the device and network each time. An exception
              // here, for example from a table not yet under a device, is printed and the table
              // stays unsubscribed.
              getCcnDevice().getCcnNetwork().getPollScheduler().subscribe(this);
          }
      }
      catch (Exception e)
      {
          e.printStackTrace();
          return;
      }

      // Is reached only when no exception was thrown. It also sets the flag when the vector was
      // empty and no subscribe happened.
      registered = true;
  }

  /**
   * Method to unregister from PollScheduler.
   */
  protected void unregister()
  {
      // Logs the flag's value before it is cleared, which shows whether an unsubscribe was
      // actually due.
      ccnTablesLog.trace( getSummaryString() + ": table:unregister=" + registered);

      // Unregister from PollScheduler
      try
      {
          // Exceptions from the scheduler lookup or the unsubscribe are swallowed, so unregister
          // always finishes.
          getCcnDevice().getCcnNetwork().getPollScheduler().unsubscribe(this);
      }
      catch (Exception e)
      {}

      // Is cleared even if the unsubscribe failed, so a later register() will subscribe again.
      registered = false;
  }

  /**
   * Parent constraint.
   *
   */
  public boolean isParentLegal(BComponent parent)
      throws IllegalChildException
  {
      // Only a table group may be the direct parent. getGroup() therefore normally finds the group
      // at the first step.
      if (parent instanceof BCcnTableGroup) return true;

      // Any other parent is refused by throwing a localized exception from the ccn lexicon with
      // the key CcnTable.Drop, instead of returning false.
      throw new LocalizableRuntimeException("ccn", "CcnTable.Drop");
  }

  /**
   * @param child
   * @throws LocalizableRuntimeException
   */
  public boolean isChildLegal(BComponent child)
      throws LocalizableRuntimeException
  {
      // Blocks nesting one table inside another by throwing. The message is passed as the lexicon
      // key, so it shows as given when the lexicon has no such entry.
      if ( child instanceof BCcnTable )
          throw new LocalizableRuntimeException("ccn", "CcnTable nodes may not be under other CcnTable nodes");

      // Every other kind of child is allowed, including points and folders that hold proxy
      // extensions.
      return true;
  }

  //////////////////////////////////////////////////////////////////
  // Action
  //////////////////////////////////////////////////////////////////

  public void doFetch()
  {
      try
      {
          ccnTablesLog.trace( getSummaryString() + "CcnTable:doFetch()");
          // Builds a fetch request for this table and its device and hands it to the network's
          // asynchronous request queue. The method does not wait for the data.
          CcnFetchTableDataRequest req = new CcnFetchTableDataRequest(this, getCcnDevice());
          // submitRequest only queues the request. Any result comes back through the request
          // object, not through doFetch, and exceptions here are only printed.
          getCcnDevice().getCcnNetwork().getCcnComm().ccnAsyncRequest().submitRequest(req);
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
  }

  /**
  * Set either enhanced or limited version of the table based on the ccn/ccnl licenses
  *
  */
  private void reviewLicense()
  {
          try
          {
              // Checks the ccn feature first. If it is licensed under that name, the table is
              // marked enhanced. A feature returned under a different name leaves the flag
              // unchanged.
              if (Sys.getLicenseManager().getFeature("Tridium", "ccn").getFeatureName().equalsIgnoreCase("ccn"))
              {
                  setIsEnhancedVersion(true);
              }
          }
          catch (FeatureNotLicensedException exp)
          {
              // Is reached only when the ccn feature is not licensed. The ccnl feature is then
              // looked up, but either way the table ends up not enhanced.
              if (Sys.getLicenseManager().getFeature("Tridium", "ccnl").getFeatureName().equalsIgnoreCase("ccnl"))
              {
                  setIsEnhancedVersion(false);
                  return;
              }
              setIsEnhancedVersion(false);
          }
  }

  /**
      *Throws exception if action or data exchange is not permitted by licensing.
      *@param operation used in the error text if thrown.
      */
  public void checkFullAccessPermitted(String operation)
  {
      // Returns quietly when allowed. Otherwise it throws a CcnRuntimeException, so callers can
      // guard an operation with one line.
      if (isFullAccessPermittedByLicense()) return;
      String runtimeExceptionText = "Cannot " + operation + " because table not licensed.";
      // The text is built from the caller's word. For example, checkFullAccessPermitted("write")
      // gives "Cannot write because table not licensed.".
      throw new CcnRuntimeException(6488275, runtimeExceptionText);
  }

  //Recalculate .createdPointsCount
  public void recalcCreatedPointsCount()
  {
      // Counts the occupied slots of points again from scratch instead of adjusting a counter. For
      // example, slots 0, 5 and 9 filled gives 3, however many add and remove calls came before.
      int newPointCount = 0;
      for (int i = 0; i < points.length; i++)
      {
          if (points[i] != null) newPointCount++;
      }

      // Pushes the count into the matching property of each table kind that has one. Other
      // subclasses only get the protected field updated.
      if (this instanceof BCcnPicTable)
      {
          ((BCcnPicTable)this).setPointCreateCount(newPointCount);
      }
      else
      if (this instanceof BCcnDataTable)
      {
          ((BCcnDataTable)this).setPointCreateCount(newPointCount);
      }
      else
      if (this instanceof BCcnFidTable)
      {
          ((BCcnFidTable)this).setPointCreateCount(newPointCount);
      }

      // Keeps the protected field in step with the property set just above.
      createdPointsCount = newPointCount;
  }

  //Poll the table for data.
  public void poll()
  {
      //Make sure device status is OK
      if (!CcnUtil.isNetworkDeviceStatusOk(getCcnDevice()))
      {
          // Skips the whole poll while the device's network status is not OK, so no requests are
          // queued for an unreachable controller.
          return;  //Don't poll table
      }

      // is polling enabled
      if (!getCcnDevice().getCcnNetwork().getPollScheduler().getPollEnabled())
      {
          // Honours the scheduler's global switch. When polling is turned off, subscribed tables
          // stay subscribed but fetch nothing.
          return;
      }

      // Hands off to the subclass. In this base class the call does nothing.
      pollForData();
  }

  /*
  * Not defined in base class
  */
  public void pollForData()
  {
  }

  /*
   * Write changed table name to CCN controller
   *
   */

  public boolean writeTableName(String name)
  {
      // Also sends a rename request for the table. It returns true unless the controller gives no
      // response or response command 21.
      ccnTablesLog.trace( "<CcnTable: asyncPropertyChange CcnChangeTableNameRequest name: " + name);

      // Turns the name into bytes with the platform default charset. Callers such as changed()
      // have already limited it to 8 characters starting with a letter.
      byte[] newName = name.getBytes();

      // we need table def info for read table name
      int busNum = getCcnDevice().getBusNo();
      int localAddr = getCcnDevice().getElemNo();
      int tableType = getTableType();
      int tableInstance = getTableInstance();
      // A rename names no block, offset or length, so all three are sent as zero in the table
      // definition.
      int blockNo = 0;
      int offset = 0;
      int len = 0;

      // The device's element and bus numbers identify the controller, and the type and instance
      // identify the table to rename.
      CcnTableDef tblDef = new CcnTableDef( (byte) localAddr, (byte) busNum, newName, (short) (byte) tableType,
                                            (byte) tableInstance, (byte) blockNo, (byte) offset, (byte) len);
      CcnChangeTableNameRequest req = new CcnChangeTableNameRequest(tblDef);
      // Blocks until the asynchronous request returns a response or null.
      CcnResponseMessage rsp = getCcnDevice().getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);

    // A missing response counts as a failed rename, so changed() keeps the old duplicate name.
    if (rsp == null)
    {
        return false;
    }
    else
    {
        ccnTablesLog.trace( "rsp.getResponseCommand()=" + rsp.getResponseCommand() + "rsp.getBlockLen()=" + rsp.getBlockLen());
        // Masks the command to 0 to 255 before comparing. Response command 21 is the value 0x15
        // that writeTable also treats as a refusal, and any other response counts as success.
        if (((int) rsp.getResponseCommand() & 0xff) == 21)
        {
        ccnTablesLog.trace("\n****  CcnTable: CcnChangeTableNameRequest name change failed... response command: " + rsp.getResponseCommand() + " len: " + rsp.getBlockLen() + " responseBuffer: " + ByteArrayUtil.toHexString(rsp.getResponseBuffer().getResponseData()));
        return false;
        }
    }

      // Is also reached for any non-null response whose command is not 21.
      return true;
  }

  /**
   * @param proxyExt
   */
  public boolean writeTable(BCcnProxyExt proxyExt)
      throws Exception
  {
      // Returns true only when the controller accepted the block write and, on read-back, holds
      // the value. Range and access-right failures throw instead of returning false.
      ccnTablesLog.trace( "Inside write table::" + proxyExt.getFieldValue());
        // Loops with an empty body until the network no longer reports a display change. The write
        // therefore waits for the polling thread to finish switching units before it converts the
        // value.
        while (getCcnDevice().getCcnNetwork().isChangingDisplay())
        {
            // we're waiting for display type to be set by main polling thread...
        }

      // Takes the table from the proxy extension for the access-right lookup. Every request below
      // uses this object's type and instance.
      BCcnTable table = proxyExt.getTable();
      // Only 0 leads to a true return. Codes 1, 2 and 3 all end in false and differ only in which
      // failure set them.
      int writeSuccessCode = 0;  //0=successful; 1=not online; 2=unknown error in read; 3=unknow error in wrie

      // A device that is out of service skips the whole exchange and returns false with code 1,
      // with nothing logged.
      if (!getCcnDevice().areYouOutOfService())
      {
          // Checks the entered value against the point's limits before any traffic. For example, a
          // value of 120 with limits 0 to 100 throws, and nothing is sent to the controller.
          if (!CcnRspPicPocUtil.checkRange(proxyExt.getFieldValue(), proxyExt))
          {
              writeSuccessCode = 3;
              // Data types 12 and 0x33 get the hour and minute message. Every other type reports
              // the point's own low and high limits.
              if ((proxyExt.getPointDataType() != 12) && (proxyExt.getPointDataType() != 0x33))
              {
                  throw new Exception("User value " + proxyExt.getFieldValue() + " out of limits, write aborted.\n" + "The limits are " + proxyExt.getLoLimit() + " to " + proxyExt.getHiLimit());
              }
              else
              {
                  throw new Exception("User value " + proxyExt.getFieldValue() + " out of limits, write aborted.\n" + "The limits for hour are 00 to 23; The limits for minute are 00 to 59.");
              }
          }
          //Save the current displayType to the proxy extension.
          proxyExt.setDisplayType(getCurMetricDisplay());

          // Is the block that holds this point's value. It is compared with the access-right
          // entries' indexes and later sent as the block number.
          byte tableValueBlock = (byte)proxyExt.getValueBlock();
          // Starts as 0, so a block with no matching access-right entry has no write bit and is
          // refused below.
          byte accessRight = 0;
          BCcnByteList exactBytelist;
          //Find the block accessRights from table accessRights.
          if (!getCcnDevice().isDeviceFID())
              exactBytelist = (BCcnByteList)getCcnDevice().getTableAccessRights().get(SlotPath.escape(table.getTableName()) + table.getTableNum());
          else
              exactBytelist = (BCcnByteList)getCcnDevice().getTableAccessRights().get(SlotPath.escape(table.getTableName()) + table.getTableType());
          // The access-rights key is the slot-escaped table name followed by the table number, or
          // by the table type on an FID device. For example, "SETPT" with number 3 gives the key
          // "SETPT3".
          BCcnByteEntry[] byteArray = null;
          // A missing list for that key leaves byteArray null, and the write returns false without
          // an exception or a log line.
          if (exactBytelist != null)
          {
              byteArray = (BCcnByteEntry[])exactBytelist.getChildren(BCcnByteEntry.class);
          }
          // Returns false directly, so writeSuccessCode is never checked on this path.
          if (byteArray == null)
          {
              return false;
          }
          // Scans at most tableBlockCount entries and keeps the first whose index equals the value
          // block.
          for(int j =0; j<getTableBlockCount(); j++)
          {
              // Compares with the signed byte form of the block number, so both sides must be in
              // the same signed range to match.
              if (byteArray[j].getIndex() == tableValueBlock)
              {
                  accessRight = (byte)byteArray[j].getValue();
                  break;
              }
          }
          // bit 0x02 grants write access
          if ((accessRight & 0x02)!=0x02)
          {
              // The exception carries only the lexicon key CcnTable.Write. The code is set to 3
              // but never returned, because the throw leaves the method. For example, an access
              // value of 0x03 has bit 0x02 and may be written, while 0x01 does not.
              writeSuccessCode = 3;
              throw new LocalizableRuntimeException("ccn", "CcnTable.Write");
          }

          // Gets the text actually written to the controller. The read-back below is compared with
          // the field value the user entered, not with this converted text.
          String newValue = CcnRspPicPocUtil.convertToImperial(proxyExt);

          String errorMessage = null;
          int dataType = proxyExt.getPointDataType();
          CcnResponseMessage rsp = null;
          byte blockNo = (byte) proxyExt.getValueBlock();

          ccnTablesLog.trace( getSummaryString() + "CcnTable:writeTable... \n" + "the setValue we want to write ptName|block|newValue " + proxyExt.getFieldName() + "|" + blockNo + "|" + newValue);

          // Reads the current block first, so that the bytes around the point are sent back
          // unchanged when the whole block is rewritten.
          rsp = getReadTableResponse(blockNo);
          if (rsp != null)
          ccnTablesLog.trace( getSummaryString() + "CcnTable:writeTable... \n" + "first read the current block rspCmd|blockLen " + rsp.getResponseCommand() + "|" + rsp.getBlockLen());

          // No read response gives code 2 and stops the write before anything is sent.
          if (rsp == null)
          {
              errorMessage = "Unknown error. Read table block " + blockNo + " is unsuccessful. The read response is null or Ack code is not 0x06.";
              writeSuccessCode = 2;
          }
          else if (rsp.getResponseCommand() != 0x06)
          {
              errorMessage = "Unknown error. Read table block " + blockNo + " is unsuccessful. The read response is null or Ack code is not 0x06.";
              writeSuccessCode = 3;
          }
          else
          {
              // Contains the read response's data. The merge helpers place the new value into this
              // buffer at the point's position.
              byte[] data = rsp.getData();
              // in the case of PIC or DATA, we need to replace the new value in the table response data
              if ((this instanceof BCcnPicTable) || (this instanceof BCcnDataTable))
              {
                  // PIC and DATA tables merge by the value's offset within the block, its data
                  // type and its byte count.
                  data = CcnRspPicPocUtil.mergeNewValue(data, proxyExt.getValueBlockOffset(), proxyExt.getPointDataType(), proxyExt.getFieldByteCount(), newValue, null, proxyExt);
              }
              else
              if (this instanceof BCcnFidTable)
              {
                  // FID tables merge through their own helper, which also takes the table type.
                  // Any other subclass sends the block back unchanged.
                  data = CcnRspFidUtil.mergeNewValue(data, newValue, proxyExt, getTableType());
              }

              //Skip the first three bytes to get the real blockData
              byte[] newData = new byte[data.length - 3];
              // Drops the first three bytes of the read data before writing. For example, 23 bytes
              // read gives a 20-byte block to write, and 20 is also the length sent in the table
              // definition.
              for (int i = 0; i < newData.length; i++)
              {
                  newData[i] = data[i + 3];
              }

              ccnTablesLog.trace( getSummaryString() + "CcnTable:writeTable... \n" + "write this block ptName|blkNo|newValue " + proxyExt.getFieldName() + "|" + blockNo + "|" + newValue);

              // Writes the full block back with the same block number the read used.
              CcnResponseMessage writeRsp = writeTable(newData, blockNo);
              if (writeRsp != null)
                  ccnTablesLog.trace( getSummaryString() + "CcnTable:writeTable... \n" + "response from the write cmd|len " + writeRsp.getResponseCommand() + ":" + writeRsp.getBlockLen());

              // A null write response gives code 2. Any response is first split by its command:
              // 0x06 is acknowledged, 0x15 is refused, and anything else fails with code 3.
              if (writeRsp != null)
              {
                  // On an acknowledgement the value is still only trusted after a read-back.
                  // Non-FID and FID devices read it back in different ways.
                  if (writeRsp.getResponseCommand() == 0x06)
                  {
                      // On a non-FID device the block is read again and the point's value is taken
                      // out according to the table kind.
                      if (!getCcnDevice().isDeviceFID())
                      {
                          //Re-read the block to confirm the written value
                          CcnResponseMessage rspBack = getReadTableResponse(blockNo);
                          if (rspBack != null)
                              ccnTablesLog.trace( getSummaryString() + "CcnTable:writeTable \n" + "the confirmation ptName|blkNo|newValue " + proxyExt.getFieldName() + "|" + blockNo + "|" + newValue);

                          // A missing confirmation read gives code 2. A read that returns a
                          // command other than 0x06 gives code 3.
                          if (rspBack == null)
                          {
                              errorMessage = "Unknown error. Response from write table command is 0x06, but the" +
                                " response from read table to confirm the write command is null or Ack code is not 0x06.";

                              writeSuccessCode = 2;
                          }
                          else if (rspBack.getResponseCommand() != 0x06)
                          {
                              errorMessage = "Unknown error. Response from write table command is 0x06, but the" +
                                " response from read table to confirm the write command is null or Ack code is not 0x06.";

                              writeSuccessCode = 3;
                          }
                          else
                          {
                              // Stays null for tables that are neither PIC nor DATA. The
                              // comparisons below then raise an exception, which the catch block
                              // turns into code 3.
                              String updatedValue = null;
                              try
                              {
                                  // Extracts the point's value from the confirmed block at the
                                  // same offset that was written.
                                  if (this instanceof BCcnPicTable)
                                  {
                                      updatedValue = CcnRspPicUtil.getValue(rspBack, proxyExt.getValueBlockOffset(), proxyExt);
                                  }
                                  else
                                  if (this instanceof BCcnDataTable)
                                  {
                                      updatedValue = CcnRspDataUtil.getValue(rspBack, proxyExt.getValueBlockOffset(), proxyExt);
                                  }

                                  ccnTablesLog.trace( getSummaryString() + "CcnTable:writeTable... \n" + "the confirmation ptName|sentValue|newValue " + proxyExt.getFieldName() + "|" + newValue + "|" + updatedValue);

                                  // These data types are compared as numbers, so that "72" and
                                  // "72.0" can match. All other types must match as trimmed text.
                                  if ((dataType == 0) || (dataType == 1) || (dataType == 2) || (dataType == 6) || (dataType == 7) || (dataType == 9) || (dataType == 10) || (dataType == 17) || (dataType == 25) || (dataType == 0x30) || (dataType == 0x31) || (dataType == 50))
                                  {
                                      ccnTablesLog.trace( getSummaryString() + "CcnTable:compareFloatValues( latest|sent " + CcnStringNumberConverter.getFloat(updatedValue) + ":" + CcnStringNumberConverter.getFloat(proxyExt.getFieldValue()));

                                      // Compares the read-back number with the number the user
                                      // entered. The comparison itself is done by the table
                                      // utility's float compare.
                                      if (!CcnRspTableUtil.compareFloatValues(CcnStringNumberConverter.getFloat(updatedValue), CcnStringNumberConverter.getFloat(proxyExt.getFieldValue())))
                                      {
                                          errorMessage = "Unknown error. Response from write command is 0x06, but the value in controller is not updated.";
                                          writeSuccessCode = 3;
                                      }
                                  }
                                  else
                                  {
                                      // The text comparison ignores surrounding spaces only, so a
                                      // difference in case or padding inside the value counts as a
                                      // mismatch.
                                      if (!updatedValue.trim().equals(proxyExt.getFieldValue().trim()))
                                      {
                                          errorMessage = "Unknown error. Response from write command is 0x06, but the value in controller is not updated.";
                                          writeSuccessCode = 3;
                                      }
                                  }
                                  // if the above code did not detect an error, then we update the proxyExt value
                                  if (errorMessage == null)
                                  {
                                      // Is reached only when the read-back matched. The proxy
                                      // extension is then set to the value the controller actually
                                      // holds.
                                      ccnTablesLog.trace("Error message is null...");
                                      ((BCcnInputProxy)proxyExt).setValue(updatedValue);

                                      // Applies only to data tables that are not PIC tables. Other
                                      // tables need no point-list update after a confirmed write.
                                      if (!(this instanceof BCcnPicTable) && (this instanceof BCcnDataTable))
                                      {
                                          BCcnPointEntry[] pointList = getPointList().getPointList();
                                          // Table type 1556 with its first point in block 2 keeps
                                          // a time-schedule list that is built from the point
                                          // entries.
                                          if ((getTableType() == 1556) && (pointList[0].getValueBlock() == 2))
                                          {
                                              //Point specific updates
                                              for (int ip= 0; ip< pointList.length; ip++)
                                              {
                                                  // Updates the first entry whose field index equals
                                                  // the written point's, so the rebuilt schedules
                                                  // include the new value.
                                                  if (pointList[ip].getFieldIndex() == proxyExt.getFieldIndex())
                                                  {
                                                      pointList[ip].setPointValue(updatedValue);
                                                      break;
                                                  }
                                              }
                                              //Re-write time schedules array
                                              BCcnTimeScheduleEntry[] timeScheduleEntries = CcnRspDataUtil.buildTimeSchedules(pointList);
                                              ((BCcnDataTableWithTimeSchedule)this).setTimeScheduleList(new BCcnTimeScheduleList(timeScheduleEntries));
                                          }
                                      }
                                  }
                              }
                              catch (Exception e)
                              {
                                  // An exception while reading or comparing the confirmation is
                                  // logged and turned into code 3. The write may still have
                                  // reached the controller.
                                  e.printStackTrace();
                                  ccnTablesLog.error( getSummaryString() + "<CcnTable: Ccn table get No." + proxyExt.getFieldIndex() + " field from block " + blockNo + " ERROR: " + e);
                                  errorMessage = "Unknown error. Response from write command is 0x06, but the value in controller could not be confirmed.";
                                  writeSuccessCode = 3;
                              }
                          }
                      }
                      else
                      {
                          // FID devices confirm with a plain read-back. A missing or non-0x06
                          // response gives code 2 on this path.
                          CcnResponseMessage rspBack = getReadTableResponse(blockNo);

                          // Unlike the non-FID path, a read that answered with another command
                          // also gives code 2 here, not 3.
                          if ((rspBack == null) || (rspBack.getResponseCommand() != 0x06))
                          {
                              errorMessage = "Unknown error. Response from write table command is 0x06, but the" +
                                " response from read table to confirm the write command is null or Ack code is not 0x06.";
                              writeSuccessCode = 2;
                          }
                          else
                          {
                              //Retrieve the specific field value and update
                              String updatedValue = CcnRspFidUtil.getValue(rspBack, proxyExt);
                              ((BCcnInputProxy)proxyExt).setValue(updatedValue);

                              //Check if we need to re-write time schedule array
                              if (getTableType() == 1283)
                              {
                                  // This entry is built and given the entered value but is not
                                  // placed into the list used below. The schedules are rebuilt
                                  // only from the FID table's stored point list.
                                  BCcnPointEntry tempPoint = proxyExt.makePointEntry();
                                  tempPoint.setPointValue(proxyExt.getFieldValue());
                                  // Type 1283, the same value as 0x503 in isConfigurationType,
                                  // rebuilds its time schedules after every confirmed FID write.
                                  BCcnPointEntry[] pointList = ((BCcnFidTable) this).getPointList().getPointList();
                                  //Re-write time schedules array
                                  BCcnTimeScheduleEntry[] timeScheduleEntries = CcnRspFidUtil.buildTimeSchedules(pointList);
                                  ((BCcnFidTableWithTimeSchedule)this).setTimeScheduleList(new BCcnTimeScheduleList(timeScheduleEntries));
                              }
                          }
                      }
                  }
                  else if (writeRsp.getResponseCommand() == 0x15)
                  {
                      // A refused write always returns false. The response code only chooses the
                      // text that is logged.
                      writeSuccessCode = 3;
                      // Maps the controller's response code to a log message. For example, code
                      // 0x10 logs "Access denied." and any unlisted code logs "Unknown error.".
                      switch (writeRsp.getResponseCode())
                      {
                          case 0x01:
                              errorMessage = "Command not implemented.";
                              break;
                          case 0x04:
                              errorMessage = "Table not defined.";
                              break;
                          case 0x09:
                              errorMessage = "POC function does not exist.";
                              break;
                          case 0x0a:
                              errorMessage = "Block not defined.";
                              break;
                          case 0x10:
                              errorMessage = "Access denied.";
                              break;
                          case 0x12:
                              errorMessage = "Invalid configuration parameter.";
                              break;
                          default:
                              errorMessage = "Unknown error.";
                      }
                  }
                  else
                  {
                      // An answer that is neither accepted nor refused is counted as a failed
                      // write with code 3.
                      errorMessage = "Unknown error. Response from write table command is neither 0x15 nor 0x06.";
                      writeSuccessCode = 3;
                  }
              }
              else
              {
                  // No write response gives code 2, the same code as a failed read.
                  errorMessage = "Unknown error. Response from write table command is null.";
                  writeSuccessCode = 2;
              }
          }
          // Failures found after the read are only written to the trace log. The caller learns of
          // them solely through the false return.
          if (errorMessage != null)
              ccnTablesLog.trace("Write " + getCcnDevice().getDeviceName() + "|" + getTableName() + "|" + proxyExt.getName() + "(" + proxyExt.getVariableNo() + ") with value " + proxyExt.getFieldValue() + " is unsuccessful.\n" + errorMessage);
      }
      else
      {
          // Marks the out-of-service case, which skips every request above.
          writeSuccessCode = 1;
      }

      // True only when no branch above set a failure code.
      if (writeSuccessCode == 0) return true;

      return false;
  }

  /**
  * Retrieve the parent group node
  *
  */
  public BCcnTableGroup getGroup()
  {
      // Walks up the ancestors and returns the nearest table group, or null when none is found
      // before the root.
      BCcnTableGroup tGroup = null;
      BComplex parent = getParent();
      // Ends at a null parent, so a table that is not yet mounted simply yields null.
      while (parent != null)
      {
          if (parent instanceof BCcnTableGroup)
          {
              tGroup = (BCcnTableGroup)parent;
              break;
          }
          parent = parent.getParent();
      }
      return tGroup;
  }

  BCcnTableGroup tGroup = null;

  /*
  * Added a point proxy extension to the created points array.
  *
  */
  public void addToPointArrays(BCcnProxyExt object, int index)
  {
      // Stores only extensions that have a non-empty field name. Null or unnamed ones leave the
      // slot and the count unchanged.
      if ((object!= null) && (object.getFieldName().length() > 0))
      {
        // The slot is the point's index, so it must be between 0 and 63 for this 64-slot array. A
        // second add at the same index replaces the earlier extension.
        points[index] = object;
        recalcCreatedPointsCount();
      }
  }

  /*
  * Deletes a point proxy extension from the array and updated created points count.
  *
  */
  public void removeFromPointArrays(int index)
  {
      // Frees the slot whether or not it held anything, then recounts, so removing an empty slot
      // leaves the count unchanged.
      points[index] = null;
      //Update the number of created points.
      recalcCreatedPointsCount();
  }

  /*
  * Not defined in base class
  *
  */
  public void updateObject(BCcnPointEntry curPointEntry, int newState, int action)
  {
  }

  /*
  * Not defined in base class
  */
  public void updateObject(BCcnPointEntry curPointEntry, int newState, int action, BCcnProxyExt curInput)
  {
  }

  /**
  * Force a point
  * Not defined in base class
  */
  public void forcePoint(BCcnDevice device, BCcnNetwork network, BCcnPointEntry pointEntry, BCcnProxyExt proxyExt)throws Exception
  {
  }

  /**
  * Autodiscover point
  * Not defined in base class
  */
  public void autoPoint(BCcnDevice device, BCcnNetwork network, BCcnPointEntry pointEntry)
  {
  }

  /**
   * Compares the table type against a fixed list. For example, 0x503 and 1283 are the same value,
   * so a table of that type counts as a configuration table.
   */
  public boolean isConfigurationType()
  {
      int tableType = getTableType();
      if (((tableType == 0x10) || (tableType == 0x13) || (tableType == 20) || (tableType == 0x16) || (tableType == 0x503) || (tableType == 1284) || (tableType == 1285))) return true;

      return false;
  }
  /**
   * Is true only for types 23 and 0x18, which is 24.
   */
  public boolean isSetpointType()
  {
      int tableType = getTableType();
      if ((tableType == 23) || (tableType == 0x18)) return true;

      return false;
  }

  /** Add via Recursion all objects of the type already learned.. */
  public void getExistingObjectArray(BComponent n, Vector<BCcnProxyExt> pointsVector)
  {
      // Visits children depth first. It recurses into every child, including proxy extensions, so
      // nested extensions at any depth are collected.
      BComponent[] children = n.getChildComponents();
      for (int i = 0; i < children.length; i++)
      {
          if (children[i] instanceof BCcnProxyExt)
          {
              BCcnProxyExt child = (BCcnProxyExt) children[i];
              // contains() prevents adding the same extension twice when the vector already holds
              // it from an earlier call.
              if (!pointsVector.contains(child))
              {
                  pointsVector.addElement(child);
              }
          }
          getExistingObjectArray(children[i],pointsVector);
      }
  }
  /** Return the array of created points */
  public BCcnProxyExt[] getCreatedPoints()
  {
      // Returns the internal array itself, not a copy. Callers therefore see later adds and
      // removes, and can change the slots directly.
      return points;
  }

  public void updatePointList(BCcnTable ccnTable, BCcnPointEntry pointEntry)
  {
      // Is the field index whose entry is to be replaced. Entries with other indexes keep their
      // order.
      int fieldIndex = pointEntry.getFieldIndex();
    BCcnPointEntry[] newPEs;
    Vector<BCcnPointEntry> vNewPEs = new Vector<BCcnPointEntry>();
    BCcnPointEntry[] pointList = null;
    BCcnPicTable picTable = null;
    BCcnDataTable dataTable = null;
    BCcnFidTable fidTable = null;
    // Takes the current list from whichever of the three table kinds the argument is. For any
    // other kind the method returns without changing anything.
    if (ccnTable instanceof BCcnPicTable)
    {
        picTable = (BCcnPicTable)ccnTable;
        pointList = picTable.getPointList().getPointList();
    }
    else
    if (ccnTable instanceof BCcnDataTable)
    {
        dataTable = (BCcnDataTable)ccnTable;
        pointList = dataTable.getPointList().getPointList();
    }
    else
    if (ccnTable instanceof BCcnFidTable)
    {
        fidTable = (BCcnFidTable)ccnTable;
        pointList = fidTable.getPointList().getPointList();
    }

    // Is null also when the argument is none of the three kinds.
    if (pointList == null) return;

      // Copies every entry and swaps in pointEntry wherever the field index matches. For example,
      // indexes 0, 1 and 2 with field index 1 give old 0, new entry, old 2. With no match the list
      // is only copied.
      for (int j = 0; j < pointList.length; j++)
      {
          if (pointList[j].getFieldIndex() < fieldIndex)
          {
              vNewPEs.addElement(pointList[j]);
          } else
          if (pointList[j].getFieldIndex() == fieldIndex)
          {
              vNewPEs.addElement(pointEntry);
          } else
          {
              vNewPEs.addElement(pointList[j]);
          }
      }

      newPEs = new BCcnPointEntry[vNewPEs.size()];
      vNewPEs.copyInto(newPEs);
      // Stores the rebuilt array through this table's getPointList(), which the base class returns
      // as null.
      getPointList().setPointList(newPEs);
  }

  /**
  * Read table response
  *
  */
  public CcnResponseMessage getReadTableResponse(int blockNo)
  {
                // we need table def info for read table name
                  int busNum = getCcnDevice().getBusNo();
                  // The device's element and bus numbers go into the request, so this table must
                  // already be under a device.
                  int localAddr = getCcnDevice().getElemNo();
                  int tableType = getTableType();
                  int tableInstance = getTableInstance();

                  // A read names no table name, and uses offset 0 and length 0, so the whole block
                  // comes back. The block number is narrowed to a byte.
                  CcnTableDef tableDef = new CcnTableDef((byte) localAddr,
                                                          (byte) busNum,
                                                          null,
                                                          (short) tableType,
                                                          (byte) tableInstance,
                                                          (byte) blockNo,
                                                          (byte) 0,
                                                          (byte) 0);

                  // Sends the request and waits. writeTable treats a null result, or a command
                  // other than 0x06, as a failed read.
                  CcnReadTableRequest req = new CcnReadTableRequest(tableDef);
                  return getCcnDevice().getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);
  }

  /**
  * Write table response
  *
  */
  public CcnResponseMessage writeTable(byte[] newData, byte blockNo)
  {
                // we need table def info for write table
                  int busNum = getCcnDevice().getBusNo();
                  // Uses the same addressing as the block read, so a read followed by a write
                  // targets the same block of the same table.
                  int localAddr = getCcnDevice().getElemNo();
                  int tableType = getTableType();
                  int tableInstance = getTableInstance();

                  //Build a table definition
                  CcnTableDef tableDef = new CcnTableDef( (byte) localAddr,
                                                          (byte) busNum,
                                                          null,
                                                          (short) tableType,
                                                          (byte) tableInstance,
                                                          blockNo,
                                                          (byte) newData.length,
                                                          (byte) 0);
                  //Build the request
                  CcnWriteTableRequest req = new CcnWriteTableRequest(tableDef, newData);
                  // Sends the data with its length in the table definition and returns the raw
                  // response. The caller checks for 0x06 or 0x15.
                  return getCcnDevice().getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);
  }

  /**
   * Returns if the table is actually licensed.
   */
  public boolean isFullAccessPermittedByLicense()
  {
      // Only the restricted types depend on the licence. For example, type 0x12 is allowed only
      // when isEnhancedVersion is true, while type 0x14 is always allowed.
      if (isTableTypeRestricted())
      {
          // If enhanced return true
          return getIsEnhancedVersion();
      }
      // For unlimited return true.
      return true;
  }

  /**
   * Returns if the table type is restricted in the limited version.
   */
  protected boolean isTableTypeRestricted()
  {
    // The restricted set is 0x10, 0x12, 0x13, 0x15 and 0x16, which in decimal are 16, 18, 19, 21
    // and 22.
    int tableType = getTableType();
      //Limited tables
      if ((tableType == 0x10) || (tableType == 0x12) || (tableType == 0x13) || (tableType == 0x15) || (tableType == 0x16))
      {
          return true;
      }
      return false;
  }

  /*
  * Get the point list; not defined in base class
  *
  */
  public BCcnPointList getPointList() {
    // Subclasses with a point list override this. Callers that use the base result must expect
    // null.
    return null;
  }

  /**
   * @param newList
   */
  public void setPointList(BCcnPointList newList)
  {
  }

  /**
   *
   * @param count
   */
  public void setPointLearnCount(int count)
  {
  }

  /**
   * Builds the prefix used in this class's log lines by joining the type, the device name and the
   * table name, each followed by a backtick. The table must be under a device.
   */
  public String getSummaryString() {

    return getType()+"`"
            +getCcnDevice().getName()+"`"
            +getName()+"`";
}

  /*
  * Update the point values in the list based on display type.
  */
  public void changePointsDisplay(BCcnProxyExt[] pointList)
  {
          // Converts every created point to the table's current unit system, curMetricDisplay, in
          // place. Null slots of the 64-slot array are skipped.
          ccnTablesLog.trace(getSummaryString() + "changePointsDisplay: pointList[" + pointList.length + "]" + getCurMetricDisplay());
          for (int i = 0; i < pointList.length; i++)
          {
            // Skips empty slots, so the full points array can be passed as it is.
            if (pointList[i] == null) continue;
              //Save displayType to proxy extension
              pointList[i].setDisplayType(getCurMetricDisplay());

              // Converts only these numeric data types. For every other type only the display type
              // is recorded.
              int dataType = pointList[i].getPointDataType();
              if ((dataType == 1) || (dataType == 2) || (dataType == 6) || (dataType == 7) || (dataType == 9) || (dataType == 10) || (dataType == 17) || (dataType == 48))
              {
                  // Discrete points keep their units and value even when their data type is
                  // numeric.
                  if (!pointList[i].isDiscrete())
                  {
                      // Picks the unit mapping for the point's units in the current system, then
                      // normalises it to a known mapping before storing it.
                      int newUnitEnum = BCcnUnitMappingEnum.parseId(pointList[i].getUnits(), getCurMetricDisplay());
                      //need to convert to a known mappingEnum
                      pointList[i].setUnitsEnum(CcnEnumsUtil.setProperUnitsMappingEnum(newUnitEnum));

                      // Converts the value in the direction of the current flag. Calling this
                      // twice with the same flag converts the value twice.
                      if (getCurMetricDisplay())
                          pointList[i].setFieldValue(CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), pointList[i].getFieldValue()));
                      else
                          pointList[i].setFieldValue(CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), pointList[i].getFieldValue()));

                      // The limits are converted like the value, except where a limit is empty or
                      // equals the bound listed for its data type.
                      String loLimit = pointList[i].getLoLimit();
                      String hiLimit = pointList[i].getHiLimit();

                      switch (dataType)
                      {
                          // For each data type a limit that equals the type's listed bound is kept
                          // as it is. For example, type 1 keeps "0" and "255", and type 9 keeps
                          // "-128" and "127". Type 17 converts any non-empty limit.
                          case 1:  if (loLimit != null && !loLimit.trim().equals("") && !loLimit.equals("0"))
                                   {  if (getCurMetricDisplay())
                                          loLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                      else
                                          loLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                  }
                                  if (hiLimit != null && !hiLimit.trim().equals("") && !hiLimit.equals("255"))
                                  {
                                      if (getCurMetricDisplay())
                                          hiLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                      else
                                          hiLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                  }
                                  break;
                          case 2:  if (loLimit != null && !loLimit.trim().equals("") && !loLimit.equals("0"))
                                   {  if (getCurMetricDisplay())
                                          loLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                      else
                                          loLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                  }
                                  if (hiLimit != null && !hiLimit.trim().equals("") && !hiLimit.equals("65535"))
                                  {
                                      if (getCurMetricDisplay())
                                          hiLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                      else
                                          hiLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                  }
                                  break;
                          case 6:
                          case 7:
                          case 48: if (loLimit != null && !loLimit.trim().equals("") && !loLimit.equals("0"))
                                   {  if (getCurMetricDisplay())
                                          loLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                      else
                                          loLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                  }
                                  if (hiLimit != null && !hiLimit.trim().equals("") && !hiLimit.equals("999999.99"))
                                  {
                                      if (getCurMetricDisplay())
                                          hiLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                      else
                                          hiLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                  }
                                  break;
                          case 9:  if (loLimit != null && !loLimit.trim().equals("") && !loLimit.equals("-128"))
                                   {  if (getCurMetricDisplay())
                                          loLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                      else
                                          loLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                  }
                                  if (hiLimit != null && !hiLimit.trim().equals("") && !hiLimit.equals("127"))
                                  {
                                      if (getCurMetricDisplay())
                                          hiLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                      else
                                          hiLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                  }
                                  break;
                          case 10: if (loLimit != null && !loLimit.trim().equals("") && !loLimit.equals("-32768"))
                                   {  if (getCurMetricDisplay())
                                          loLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                      else
                                          loLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                  }
                                  if (hiLimit != null && !hiLimit.trim().equals("") && !hiLimit.equals("32767"))
                                  {
                                      if (getCurMetricDisplay())
                                          hiLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                      else
                                          hiLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                  }
                                  break;
                          case 17: if (loLimit != null && !loLimit.trim().equals(""))
                                   {  if (getCurMetricDisplay())
                                          loLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                      else
                                          loLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                  }
                                  if (hiLimit != null && !hiLimit.trim().equals(""))
                                  {
                                      if (getCurMetricDisplay())
                                          hiLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                      else
                                          hiLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                  }
                                  break;
                      }

                      // Stores the limits, changed or not, back on the point before the facets are
                      // rebuilt from the same strings.
                      pointList[i].setLoLimit(loLimit);
                      pointList[i].setHiLimit(hiLimit);
                      //We need to reset facets as well
                      updateFacetInfo(pointList[i], loLimit, hiLimit);
                  }
              }
          }
  }

  /*
  * Update the point values in the pointList based on the display type for FID.
  */
  public BCcnPointEntry[] changePointsDisplayForFID(BCcnPointEntry[] pointList)
  {
          // Works like changePointsDisplay but on point entries, converting pointValue instead of
          // fieldValue. It changes the given array in place and returns it.
          ccnTablesLog.trace(getSummaryString() + "changePointsDisplay: pointList[" + pointList.length + "]" + getCurMetricDisplay());
          for (int i = 0; i < pointList.length; i++)
          {
            if (pointList[i] == null) continue;
              //Save displayType to list element
              pointList[i].setDisplayType(getCurMetricDisplay());


              // Uses the same numeric data types and the same non-discrete rule as the proxy
              // version.
              int dataType = pointList[i].getPointDataType();
              if ((dataType == 1) || (dataType == 2) || (dataType == 6) || (dataType == 7) || (dataType == 9) || (dataType == 10) || (dataType == 17) || (dataType == 48))
              {
                  if (!pointList[i].isDiscrete())
                  {
                      int newUnitEnum = BCcnUnitMappingEnum.parseId(pointList[i].getUnits(), getCurMetricDisplay());
                      //need to convert to a known mappingEnum
                      pointList[i].setUnitsEnum(CcnEnumsUtil.setProperUnitsMappingEnum(newUnitEnum));

                      // Converts the entry's stored value in the direction of the current display
                      // flag.
                      if (getCurMetricDisplay())
                          pointList[i].setPointValue(CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), pointList[i].getPointValue()));
                      else
                          pointList[i].setPointValue(CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), pointList[i].getPointValue()));

                      String loLimit = pointList[i].getLoLimit();
                      String hiLimit = pointList[i].getHiLimit();

                      switch (dataType)
                      {
                          case 1:  if (loLimit != null && !loLimit.trim().equals("") && !loLimit.equals("0"))
                                   {  if (getCurMetricDisplay())
                                          loLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                      else
                                          loLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                  }
                                  if (hiLimit != null && !hiLimit.trim().equals("") && !hiLimit.equals("255"))
                                  {
                                      if (getCurMetricDisplay())
                                          hiLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                      else
                                          hiLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                  }
                                  break;
                          case 2:  if (loLimit != null && !loLimit.trim().equals("") && !loLimit.equals("0"))
                                   {  if (getCurMetricDisplay())
                                          loLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                      else
                                          loLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                  }
                                  if (hiLimit != null && !hiLimit.trim().equals("") && !hiLimit.equals("65535"))
                                  {
                                      if (getCurMetricDisplay())
                                          hiLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                      else
                                          hiLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                  }
                                  break;
                          case 6:
                          case 7:
                          case 48: if (loLimit != null && !loLimit.trim().equals("") && !loLimit.equals("0"))
                                   {  if (getCurMetricDisplay())
                                          loLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                      else
                                          loLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                  }
                                  if (hiLimit != null && !hiLimit.trim().equals("") && !hiLimit.equals("999999.99"))
                                  {
                                      if (getCurMetricDisplay())
                                          hiLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                      else
                                          hiLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                  }
                                  break;
                          case 9:  if (loLimit != null && !loLimit.trim().equals("") && !loLimit.equals("-128"))
                                   {  if (getCurMetricDisplay())
                                          loLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                      else
                                          loLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                  }
                                  if (hiLimit != null && !hiLimit.trim().equals("") && !hiLimit.equals("127"))
                                  {
                                      if (getCurMetricDisplay())
                                          hiLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                      else
                                          hiLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                  }
                                  break;
                          case 10: if (loLimit != null && !loLimit.trim().equals("") && !loLimit.equals("-32768"))
                                   {  if (getCurMetricDisplay())
                                          loLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                      else
                                          loLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                  }
                                  if (hiLimit != null && !hiLimit.trim().equals("") && !hiLimit.equals("32767"))
                                  {
                                      if (getCurMetricDisplay())
                                          hiLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                      else
                                          hiLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                  }
                                  break;
                          case 17: if (loLimit != null && !loLimit.trim().equals(""))
                                   {  if (getCurMetricDisplay())
                                          loLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                      else
                                          loLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), loLimit);
                                  }
                                  if (hiLimit != null && !hiLimit.trim().equals(""))
                                  {
                                      if (getCurMetricDisplay())
                                          hiLimit = CcnRspPicPocUtil.toMetric(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                      else
                                          hiLimit = CcnRspPicPocUtil.toImperial(pointList[i].getDisplayDigits(), pointList[i].getUnits(), hiLimit);
                                  }
                                  break;
                      }

                      pointList[i].setLoLimit(loLimit);
                      pointList[i].setHiLimit(hiLimit);
                      updateFacetInfo(pointList[i], loLimit, hiLimit);

                  }
              }

              // Prints every non-null entry's value to standard output, including entries whose
              // data type was not converted.
              System.out.println("update points from change display::" + pointList[i].getPointValue());
          }
          // Returns the same array that was passed in, now changed in place.
          return pointList;
  }

  /*
  * Update the facet information given new hi/lo limit values.
  *
  */
  public void updateFacetInfo(BCcnProxyExt curInput, String loLimit, String hiLimit)
  {
      // Only numeric writable parent points get new facets. They are built with no units, a
      // precision of 2 and the given limits as minimum and maximum.
      if (curInput.getParentPoint() instanceof BNumericWritable)
      {
          ((BCcnNumericWritable)curInput.getParentPoint()).setFacets( BFacets.makeNumeric(null, BInteger.make(2),
                                                                                        BDouble.make(loLimit),
                                                                                        BDouble.make(hiLimit)));
      }
  }

  /**
   * Finds the created proxy extension by the entry's field index, so the index must be between 0
   * and 63. An empty slot or a non-input proxy leaves everything unchanged.
   */
  public void updateFacetInfo(BCcnPointEntry pointEntry, String loLimit, String hiLimit)
  {
      BCcnInputProxy curInput = null;
      BCcnProxyExt[] createdPoints = getCreatedPoints();
      int curFieldIndex = pointEntry.getFieldIndex();
      // The instanceof test also rejects null, so the separate null check only makes the intent
      // plain.
      if ((createdPoints[curFieldIndex] !=  null) && (createdPoints[curFieldIndex] instanceof BCcnInputProxy))
      {
          curInput = (BCcnInputProxy) createdPoints[curFieldIndex];
          if (curInput.getParentPoint() instanceof BNumericWritable)
          {
              ((BCcnNumericWritable)curInput.getParentPoint()).setFacets( BFacets.makeNumeric(null, BInteger.make(2),
                                                                                            BDouble.make(loLimit),
                                                                                            BDouble.make(hiLimit)));
          }

          // Copies the entry's converted value and units onto the input proxy even when the parent
          // point is not numeric writable.
          curInput.setValue(pointEntry.getPointValue());
          curInput.setUnitsEnum(pointEntry.getUnitsEnum());
      }
  }

  /**
    * Get the table's icon.
    *
    */
  public BIcon getIcon() { return icon; }
  /**
   * Loaded from the module's images once per table instance and returned by getIcon().
   */
  BIcon icon = BIcon.make("module://ccn/images/CcnTable.png");

  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////

  boolean changingDisplay = false;
  /**
   * Holds one slot per field index, 0 to 63. A null slot means no point has been created for that
   * field.
   */
  protected BCcnProxyExt[] points = new BCcnProxyExt[64];
  BCcnTableEntry entry;
  /**
   * Holds the count of non-null slots in points, and is updated only by
   * recalcCreatedPointsCount().
   */
  protected int createdPointsCount = 0;

  /**
   * Is the log that the trace and error messages in this class go to.
   */
  Log ccnTablesLog = Log.getLog("CCNTablesLog");
  Log ccnTimeLog = Log.getLog("CcnPerformanceLog");
  Log ccnSubscribedPointLog = Log.getLog("CcnSubscribedPointsLog");
  /**
   * Lists the proxy extensions that asked for polling. Its size decides when the table subscribes
   * to and unsubscribes from the poll scheduler.
   */
  final Vector<BCcnProxyExt> vPollAttributeProxyExts = new Vector<BCcnProxyExt>(0);
}
