/*
 * Frozen enum of four audit modes with ordinals 0 through 3, plus int constants that match those
 * ordinals; both make overloads look up the shared instances through the range of none.
 */
package com.tridium.orion;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAuditMode extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// Constants 
////////////////////////////////////////////////////////////////

  public static final int NONE = 0;
  public static final int AUDIT_EVENT = 1;
  public static final int DATABASE_RECORD = 2;
  public static final int BOTH = 3;
 
  // enums 
  public static final BAuditMode none = new BAuditMode(0);
  public static final BAuditMode auditEvent = new BAuditMode(1);
  public static final BAuditMode databaseRecord = new BAuditMode(2);
  public static final BAuditMode both = new BAuditMode(3);
  
  /**
   * Private, so the four static instances are the only ones; each one's ordinal must equal its int
   * constant, for example both is 3, the same as BOTH.
   */
  private BAuditMode(int ordinal)
  {
    super(ordinal);
  }
  
  public Type getType() { return TYPE; }
  
  /**
   * Return the BAuditMode instance for the given ordinal.
   */
  public static BAuditMode make(int ordinal)
  {
    return (BAuditMode)none.getRange().get(ordinal, false);
  }

  /**
   * Return the BAuditMode instance for the given string tag.
   */
  public static BAuditMode make(String tag)         
  {
    return (BAuditMode)none.getRange().get(tag);
  }
  
  /**
   * DEFAULT is the none instance, ordinal 0.
   */
  public static final BAuditMode DEFAULT = none;

  public static final Type TYPE = Sys.loadType(BAuditMode.class);
  
}
