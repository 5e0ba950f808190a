package com.tridium.ccn.tables;

import com.tridium.ccn.components.BCcnAlarmHistoryEntry;
import com.tridium.ccn.components.BCcnAlarmHistoryList;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.job.BCcnAlarmHistoryJob;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

//***************************************************************************
// BCcnAHTable
//
//
/**
 * The CcnAHTable class contains an image of an alarm header
 * table.
 */
public class BCcnAHTable extends BCcnTable
{

///////////////////////////////////////////////////////////////
// Property: alarmHistoryList
///////////////////////////////////////////////////////////////

  

/* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>alarmHistoryList</code> property.
   * CcnAlarmHistoryList.
   * @see #getAlarmHistoryList
   * @see #setAlarmHistoryList
   */
  public static final Property alarmHistoryList = newProperty(Flags.HIDDEN, new BCcnAlarmHistoryList(), null);

  
  /**
   * Get the <code>alarmHistoryList</code> property.
   */
  public BCcnAlarmHistoryList getAlarmHistoryList() {return (BCcnAlarmHistoryList)get(alarmHistoryList);}
  
  /**
   * Replacing the list swaps the whole hidden child, including any entries it held.
   */
  public void setAlarmHistoryList(BCcnAlarmHistoryList v) {set(alarmHistoryList, v, null);}
/* </editor-fold> */
  
  
///////////////////////////////////////////////////////////////
// Property: alarmCount
///////////////////////////////////////////////////////////////
  
/* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>alarmCount</code> property.
   * The available slot to display learned alarm list count
   * @see #getAlarmCount
   * @see #setAlarmCount
   */
  public static final Property alarmCount = newProperty(Flags.READONLY, 0 , null);

  
  /**
   * Get the <code>alarmCount</code> property.
   */
  public int getAlarmCount() {return getInt(alarmCount);}
  
  /**
   * Read-only in the property sheet, so only code sets the count of learned alarms.
   */
  public void setAlarmCount(int v) {setInt(alarmCount, v, null);}
  
/* </editor-fold> */
  

///////////////////////////////////////////////////////////////
// Property learnStatus
///////////////////////////////////////////////////////////////

/* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>learnStatus</code> property.
   * @see #getLearnStatus
   * @see #setLearnStatus
   */
  public static final Property learnStatus =
    newProperty(Flags.READONLY | Flags.TRANSIENT, "Idle", null);

  @Override
  public String getLearnStatus() { 
    return getString(learnStatus);
  }
  
  @Override
  public void setLearnStatus(String v) { 
    setString(learnStatus, v, null);
  }
/* </editor-fold> */

///////////////////////////////////////////////////////////////
// Property learnAbort
///////////////////////////////////////////////////////////////
  
/* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>learnAbort</code> property.
   * @see #getLearnAbort
   * @see #setLearnAbort
   */
  public static final Property learnAbort = 
    newProperty(Flags.HIDDEN, false, null);
  
  /**
   * Hidden flag that a running learn can check to stop early; it is not transient, so a value left
   * true persists.
   */
  public boolean getLearnAbort() {return getBoolean(learnAbort); }
  public void setLearnAbort(boolean v) { setBoolean(learnAbort, v, null); }

/* </editor-fold> */
  
///////////////////////////////////////////////////////////////
// Property learnedAlarms
///////////////////////////////////////////////////////////////
  
/* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>learnedAlarms</code> property.
   * The learned Alarms are here
   * @see #getLearnedAlarms
   * @see #setLearnedAlarms
   */
  public static final Property learnedAlarms = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, new BFolder(), null);

  
  /**
   * Get the <code>learnedAlarms</code> property.
   */
  public BFolder getLearnedAlarms() {return (BFolder)get(learnedAlarms);}
  
  public void setLearnedAlarms(BFolder v) {set(learnedAlarms, v, null);}
  
/* </editor-fold> */
  

///////////////////////////////////////////////////////////////
// Action submitAlarmHistoryJob
///////////////////////////////////////////////////////////////
  
/* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>submitAlarmHistoryJob</code> action.
   * @see #submitAlarmHistoryJob
   */
  public static final Action submitAlarmHistoryJob = newAction(Flags.HIDDEN, null);
  
  public BOrd submitAlarmHistoryJob() {return (BOrd)invoke(submitAlarmHistoryJob, null, null);}
/* </editor-fold> */
  
///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

@Override public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BCcnAHTable.class);
  

///////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////

  public BCcnAHTable() {}

  /**
   * Builds the table image from a learned table entry; the entry's block count, type, type string,
   * instance, number and name are copied into this table's own properties so they persist with the
   * component.
   */
  public BCcnAHTable(BCcnTableEntry entry) 
  { 
    super(entry);

    // Keeps a reference to the entry as well as the copied values; the field is not transient
    // state of the component and is lost on reload, so code should rely on the properties.
    this.entry = entry;
    this.setTableBlockCount(entry.getBlockCount());
    this.setTableType(entry.getTableType());
    this.setTableTypeString(entry.getTableTypeString());
    this.setTableInstance(entry.getTableInstance());
    this.setTableNum(entry.getTableNum());
    this.setTableName(entry.getTableName());
  }

  /**
   * Handler for the submitAlarmHistoryJob action; the job is given this table and the returned ord
   * identifies the submitted job so a caller can follow its progress.
   */
  public BOrd doSubmitAlarmHistoryJob()
  {
    BCcnAlarmHistoryJob job = new BCcnAlarmHistoryJob(this);
    return job.submit(null);
  }

  
///////////////////////////////////////////////////////////////
// Parenting Rules
///////////////////////////////////////////////////////////////

   
   /** The CcnAHTable may only contain CcnAlarmHistoryEntries. */
  
  @Override
  public boolean isChildLegal(BComponent child) throws LocalizableRuntimeException
  {
    // Only alarm history entries may be added; any other child is refused by throwing rather than
    // returning false, so the caller gets a localized reason.
    if (child instanceof BCcnAlarmHistoryEntry)
    {
      return true;
    }
    else
    {
      // The message key is looked up in the ccn lexicon, so renaming it requires the matching
      // lexicon entry.
      throw new LocalizableRuntimeException("ccn", "CcnAHTable.ChildDrop");
    }
  }

  

///////////////////////////////////////////////////////////////
// Icon
///////////////////////////////////////////////////////////////

@Override
public BIcon getIcon()
{
  // The icon is held per instance and loaded from the ccn module's images.
  return icon;
}
  /** Image for the CcnAHTable. */
  BIcon icon = 
    BIcon.make("module://ccn/images/CcnAHTable.png");
/////////////////////////////////////////////////////////////
// Instance Fields
///////////////////////////////////////////////////////////////

  BCcnTableEntry entry;
}
