package com.tridium.seriestransform;

import javax.baja.collection.AbstractCursor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;

/**
 * Cursor wrapping a single cursor, used to gather its record for a given timestamp
 */
public class SubCursor<E extends BComplex>
  extends AbstractCursor<BComplex>
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Public constructor
   */
  public SubCursor(Cursor<E> c, String keyField)
  {
    this.c = c;
    this.keyField = keyField;
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /**
   * Method to advance the cursor
   */
  public boolean advanceCursor()
  {
    // Once the wrapped cursor runs out this stays false and the cursor never reads again.
    if( !isNextAvailable ) return false;
    // A record not yet taken by get(timestamp) stays current, so repeated calls do not skip it
    // while other series catch up.
    if( !needsUpdate ) return true;

    // Assignment on purpose: it records whether the wrapped cursor produced a record.
    if( isNextAvailable = c.next() )
    {
      record = c.get();
      // The key field must hold a BAbsTime, or this cast fails.
      curTimeStamp = (BAbsTime) record.get(keyField);
      needsUpdate = false;

      return true;
    }

    // curTimeStamp keeps the last record's time here.
    record = null;
    return false;
  }

  /**
   * Method to return the value of the current point
   */
  @Override
  public BComplex doGet()
  {
    return get(curTimeStamp);
  }

  /**
   * Closes the wrapped cursor
   */
  @Override
  protected void closeCursor()
  {
    c.close();
  }

  public BComplex get(BAbsTime timestamp)
  {
    BAbsTime curRecordTime = getTimestamp();

    // A match takes the record: the next advance reads a new one, and a copy is kept so a later
    // request for this timestamp can still be answered.
    if( curRecordTime.equals(timestamp) )
    {
      needsUpdate = true;
      prevTimeStamp = curTimeStamp;

      copyRecord(record, previousRecord);

      return record;
    }

    if( getPrevRecordTimestamp().equals(timestamp) )
    {
      needsUpdate = false;

      // Answers from the saved copy and leaves the current record pending.
      return previousRecord.asComplex();
    }
    else
    {
      // timestamp matches neither the current nor the previous record
      return null;
    }
  }

  /**
   * Get the current timestamp for a given record
   */
  public BAbsTime getTimestamp()
  {
    return curTimeStamp;
  }

  /**
   * Method to get the previous record timestamp
   */
  private BAbsTime getPrevRecordTimestamp()
  {
    return prevTimeStamp;
  }

  /**
   * Method to copy the properties of a complex from one component
   * to another.  Properties will be created on the dst record if they
   * do not already exist.
   */
  private void copyRecord(E srcRecord, BComponent dstRecord)
  {
    if( null == srcRecord || null == dstRecord )
      return;

    SlotCursor<Property> properties = srcRecord.getProperties();

    while (properties.next())
    {
      Property slot = properties.slot().asProperty();
      BValue bValue = srcRecord.get(slot);
      String name = slot.getName();

      // If the value is a complex, replace it with a copy
      if( bValue instanceof BComplex )
      {
        // Complex values are copied so the snapshot does not share the source record's child
        // instances.
        bValue = bValue.newCopy(true);
      }

      // If the property exists, just update the value and facets
      // otherwise, create a new one
      if( null != dstRecord.get(name) )
      {
        // Existing properties keep their slot; only value and facets are replaced from the source.
        dstRecord.set(name, bValue);
        Slot dstSlot = dstRecord.getSlot(name);
        dstRecord.setFacets(dstSlot, slot.getFacets());
      }
      else
      {
        // New properties are added with flags 0 and the source slot's facets.
        dstRecord.add(name, bValue, 0, slot.getFacets(), null);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final Cursor<E> c;
  private final String keyField;
  private E record;
  private BAbsTime curTimeStamp = BAbsTime.DEFAULT;
  private BAbsTime prevTimeStamp = BAbsTime.DEFAULT;
  private final BComponent previousRecord = new BComponent();
  private boolean isNextAvailable = true;
  private boolean needsUpdate = true;
}
