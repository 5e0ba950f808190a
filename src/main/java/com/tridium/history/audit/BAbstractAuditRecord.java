package com.tridium.history.audit;

import javax.baja.history.BHistoryRecord;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An abstract class record for the "AuditHistory".
 * 
 */
@NiagaraType
@NiagaraProperty(
    name = "operation",
    type = "String",
    defaultValue = ""
)
public abstract class BAbstractAuditRecord
  extends BHistoryRecord
{

  /**
   * No-argument constructor for creating and decoding records by type.
   */
  protected BAbstractAuditRecord()
  {
    super();
  }
  
  /**
   * Sets the record timestamp; outOfOrderCheck may later replace it.
   */
  protected BAbstractAuditRecord(BAbsTime timestamp)
  {
    super(timestamp);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

/**
* Slot for the {@code operation} property.
*/
  public static final Property operation = newProperty(0, "", null);

/**
* Get the {@code operation} property.
*/
  public String getOperation() { return getString(operation); }

/**
* Set the {@code operation} property.
*/
  public void setOperation(String v) { setString(operation, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/**
* Returns the type of this record
*/
  @Override
  public Type getType() { return TYPE; }

/**
* Static type for this record
*/
  public static final Type TYPE = Sys.loadType(BAbstractAuditRecord.class);
}
