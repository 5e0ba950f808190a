/*
 * Declares a frozen enumeration of ten block manager states, ordinals 0 through 9, held as
 * singleton instances built through the private constructor. Callers compare against these
 * instances directly. For example, the append manager accepts appendData only while the status is
 * active or reserved, and otherwise throws DataRecoveryBlockInactiveException. The make factories
 * map an ordinal or a tag back to an instance, and DEFAULT is unknown.
 */
package com.tridium.platDataRecovery.block;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataRecoveryBlockManagerStatus represents the status of the active store.
 * 
 */
public final class BDataRecoveryBlockManagerStatus extends BFrozenEnum
{
  /**
   * Ordinals must stay consecutive and unique, because each constant is passed to its matching
   * instance below and make resolves values by ordinal. Adding a state needs both a new constant
   * and a new instance.
   */
  public static final int UNKNOWN           = 0;
  public static final int FAIL              = 1;
  public static final int ACTIVE            = 2;
  public static final int AWAITING_IDLE     = 3;
  public static final int RESERVED          = 4;
  public static final int IDLE              = 5;
  public static final int PURGING           = 6;  
  public static final int FLUSH_QUEUED      = 7;
  public static final int FLUSHING          = 8;
  public static final int DEFRAGMENTING     = 9;
  
  /**
   * These are the only instances, since the constructor is private, so the identity checks done in
   * appendData hold.
   */
  public static final BDataRecoveryBlockManagerStatus unknown       = new BDataRecoveryBlockManagerStatus(UNKNOWN);
  public static final BDataRecoveryBlockManagerStatus fail          = new BDataRecoveryBlockManagerStatus(FAIL);
  public static final BDataRecoveryBlockManagerStatus active        = new BDataRecoveryBlockManagerStatus(ACTIVE);
  public static final BDataRecoveryBlockManagerStatus awaitingIdle  = new BDataRecoveryBlockManagerStatus(AWAITING_IDLE);
  public static final BDataRecoveryBlockManagerStatus reserved      = new BDataRecoveryBlockManagerStatus(RESERVED);
  public static final BDataRecoveryBlockManagerStatus idle          = new BDataRecoveryBlockManagerStatus(IDLE);
  public static final BDataRecoveryBlockManagerStatus purging       = new BDataRecoveryBlockManagerStatus(PURGING);
  public static final BDataRecoveryBlockManagerStatus flushQueued   = new BDataRecoveryBlockManagerStatus(FLUSH_QUEUED);
  public static final BDataRecoveryBlockManagerStatus flushing      = new BDataRecoveryBlockManagerStatus(FLUSHING);
  public static final BDataRecoveryBlockManagerStatus defragmenting = new BDataRecoveryBlockManagerStatus(DEFRAGMENTING);
  
  /**
   * Get the Type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryBlockManagerStatus.class);
  
  /**
   * Factory method with ordinal.
   */
  public static BDataRecoveryBlockManagerStatus make(int ordinal)
  {
    // unknown only provides the shared range for the lookup, and the returned value is cast back
    // to this class.
    return (BDataRecoveryBlockManagerStatus)unknown.getRange().get(ordinal, false);
  }
  
  /**
   * Factory method with tag.
   */
  public static BDataRecoveryBlockManagerStatus make(String tag)
  {
    return (BDataRecoveryBlockManagerStatus)unknown.getRange().get(tag);
  }
  
  /**
   * Private constructor.
   */
  private BDataRecoveryBlockManagerStatus(int ordinal)
  {
    super(ordinal);
  }
  
  public static final BDataRecoveryBlockManagerStatus DEFAULT = unknown;
}
