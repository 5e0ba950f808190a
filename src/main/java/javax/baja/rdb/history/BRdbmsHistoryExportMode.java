package javax.baja.rdb.history;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRdbmsHistoryExportMode specifies the supported modes of history exporting.
 */
public final class BRdbmsHistoryExportMode
  extends BFrozenEnum
{
  /**
   * This mode does not place history records into standard tables
   * It simply exports history records  to a specific table with a BRdbmsHistoryExport descriptor.
   */
  public static final int BY_HISTORY_ID = 0;
  /**
   * This mode exports the records to a standard set of tables.
   */
  public static final int BY_HISTORY_TYPE= 1;

  /**
   * BY_HISTORY_ID writes each history to its own table named by its export descriptor;
   * BY_HISTORY_TYPE writes to shared tables listed in HISTORY_TYPE_MAP, which the timestamp update
   * in BRdbmsHistoryDeviceExt relies on.
   */
  public static final BRdbmsHistoryExportMode byHistoryId = new BRdbmsHistoryExportMode(BY_HISTORY_ID);
  public static final BRdbmsHistoryExportMode byHistoryType = new BRdbmsHistoryExportMode(BY_HISTORY_TYPE);  

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsHistoryExportMode.class);
  
  ////////////////////////////////////////////////////////////////
  // Factory Methods
  ////////////////////////////////////////////////////////////////
    
  public static BRdbmsHistoryExportMode make(int ordinal) { return (BRdbmsHistoryExportMode)byHistoryId.getRange().get(ordinal, false); }
  /**
   * The encoding must be one of the tags registered for this enum type.
   */
  public static BRdbmsHistoryExportMode make(String encoding) { return (BRdbmsHistoryExportMode)byHistoryId.getRange().get(encoding); }
  
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
    
  private BRdbmsHistoryExportMode(int ordinal) { super(ordinal); }  

  /**
   * New databases default to per-history-id export, the mode in which the last-timestamp update
   * action throws.
   */
  public static final BRdbmsHistoryExportMode DEFAULT = byHistoryId;
}
