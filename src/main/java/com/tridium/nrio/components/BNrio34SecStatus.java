/*
 * Holds the decoded status of one I/O board message as a Niagara struct. readIoStatus checks a raw
 * frame, keeps a copy in ioStatus, and unpacks the analog values, the digital-input bits and eight
 * high-speed pulse counts into properties. Each count goes to updateCounts, which compares it with
 * the previous raw count and adds the difference to a running total for that input, treating a
 * drop as a counter restart. The firstUpdate flag is set only after a whole frame has been parsed,
 * so the first accepted frame sets the baseline counts without adding to the totals. The
 * index-based accessors map input numbers 1 through 8 onto the numbered properties, and numbers
 * outside that range fall to a default case.
 */
package com.tridium.nrio.components;

import com.tridium.nrio.messages.NrioInputStream;

import javax.baja.log.Log;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Embedded class for handling the status of the NRIO 34 SEC hardware.
 */
@NiagaraType
@NiagaraProperties
(
  {
  // The annotation list describes the same properties that are declared by hand below, with the
  // same flags, defaults and hex radix. A property added or changed here needs a matching Property
  // field and accessors below, or the two will disagree.
  @NiagaraProperty
    (
      name = "ioStatus",
      type = "BBlob",
      defaultValue = "BBlob.DEFAULT",
      flags = 3,
      facets = @Facet(name="BFacets.FIELD_EDITOR", value="BString.make(\"nrio:FlexBlobFE\")")
    ),
  @NiagaraProperty
    (
      name = "activeAiMap",
      type = "int",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "valueAI1",
      type = "int",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "valueAI2",
      type = "int",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "valueAI3",
      type = "int",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),

  @NiagaraProperty
    (
      name = "valueAI4",
      type = "int",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "valueAI5",
      type = "int",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "valueAI6",
      type = "int",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "valueAI7",
      type = "int",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),

  @NiagaraProperty
    (
      name = "valueAI8",
      type = "int",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "activeDiMap",
      type = "int",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "valueHighSpeedDIs",
      type = "long",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "countHighSpeedDI1",
      type = "long",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "countHighSpeedDI2",
      type = "long",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "countHighSpeedDI3",
      type = "long",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "countHighSpeedDI4",
      type = "long",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "countHighSpeedDI5",
      type = "long",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "countHighSpeedDI6",
      type = "long",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "countHighSpeedDI7",
      type = "long",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),

  @NiagaraProperty
    (
      name = "countHighSpeedDI8",
      type = "long",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  
  @NiagaraProperty
    (
      name = "valueOverrides",
      type = "int",
      defaultValue = "0",
      flags = 3,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
    
  @NiagaraProperty
    (
      name = "totalCount1",
      type = "long",
      defaultValue = "0",
      flags = 1,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "totalCount2",
      type = "long",
      defaultValue = "0",
      flags = 1,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "totalCount3",
      type = "long",
      defaultValue = "0",
      flags = 1,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "totalCount4",
      type = "long",
      defaultValue = "0",
      flags = 1,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "totalCount5",
      type = "long",
      defaultValue = "0",
      flags = 1,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "totalCount6",
      type = "long",
      defaultValue = "0",
      flags = 1,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),
  @NiagaraProperty
    (
      name = "totalCount7",
      type = "long",
      defaultValue = "0",
      flags = 1,
      facets = @Facet(name="BFacets.RADIX", value="16")
    ),

  @NiagaraProperty
    (
      name = "totalCount8",
      type = "long",
      defaultValue = "0",
      flags = 1,
      facets = @Facet(name="BFacets.RADIX", value="16")
    )
  }
)

public class BNrio34SecStatus extends BStruct implements BINrioIoStatus
{
  // Selects the flex blob field editor for ioStatus, matching the FIELD_EDITOR facet in the
  // annotation.
  private static BFacets blobFeFacets = BFacets.make("fieldEditor", BString.make("nrio:FlexBlobFE"));
  private static BFacets plusReverse = BFacets.make(blobFeFacets, "reverse", BBoolean.make(true));
  // Shared by every numeric property so that values show in hexadecimal, matching the annotations'
  // RADIX facet of 16.
  private static BFacets radex16 = BFacets.make("radix", BInteger.make(16));
  // Flag value 3 used by the per-message value and count properties. ioStatus and activeAiMap pass
  // the literal 3, which is the same value.
  private static int  transientReadonly  = 3;
////////////////////////////////////////////////////////////////
// Property "ioStatus"
////////////////////////////////////////////////////////////////

  public static final Property ioStatus = newProperty(3, BBlob.DEFAULT, blobFeFacets);
  @Override
  public BBlob getIoStatus() { return (BBlob)get(ioStatus); }
  @Override
  public void setIoStatus(BBlob v) { set(ioStatus, v, null); }

  // Filled from the first field after the four header bytes of each accepted frame.
  public static final Property activeAiMap = newProperty(3, 0, radex16);
  public int getActiveAiMap() { return getInt(activeAiMap); }
  public void setActiveAiMap(int v) { setInt(activeAiMap, v, null); }
  
  /* Analog Inputs Values*/
public static final Property valueAI1 = newProperty(transientReadonly, 0, radex16);
  public int  getValueAI1() { return getInt(valueAI1); }
  public void setValueAI1(int v) { setInt(valueAI1, v, null); }
  
public static final Property valueAI2 = newProperty(transientReadonly, 0, radex16);
  public int  getValueAI2() { return getInt(valueAI2); }
  public void setValueAI2(int v) { setInt(valueAI2, v, null); }
  
public static final Property valueAI3 = newProperty(transientReadonly, 0, radex16);
  public int  getValueAI3() { return getInt(valueAI3); }
  public void setValueAI3(int v) { setInt(valueAI3, v, null); }
  
public static final Property valueAI4 = newProperty(transientReadonly, 0, radex16);
  public int  getValueAI4() { return getInt(valueAI4); }
  public void setValueAI4(int v) { setInt(valueAI4, v, null); }
  
public static final Property valueAI5 = newProperty(transientReadonly, 0, radex16);
  public int  getValueAI5() { return getInt(valueAI5); }
  public void setValueAI5(int v) { setInt(valueAI5, v, null); }
  
public static final Property valueAI6 = newProperty(transientReadonly, 0, radex16);
  public int  getValueAI6() { return getInt(valueAI6); }
  public void setValueAI6(int v) { setInt(valueAI6, v, null); }
  
public static final Property valueAI7 = newProperty(transientReadonly, 0, radex16);
  public int  getValueAI7() { return getInt(valueAI7); }
  public void setValueAI7(int v) { setInt(valueAI7, v, null); }
  
public static final Property valueAI8 = newProperty(transientReadonly, 0, radex16);
  public int  getValueAI8() { return getInt(valueAI8); }
  public void setValueAI8(int v) { setInt(valueAI8, v, null); }
  
  /* Digital Inputs Properties */
public static final Property activeDiMap = newProperty(transientReadonly, 0, radex16);
  public int  getActiveDiMap() { return getInt(activeDiMap); }
  public void setActiveDiMap(int v) { setInt(activeDiMap, v, null); }
  
public static final Property valueHighSpeedDIs = newProperty(transientReadonly, 0, radex16);
  public long  getValueHighSpeedDIs() { return getLong(valueHighSpeedDIs); }
  public void setValueHighSpeedDIs(long v) { setLong(valueHighSpeedDIs, v, null); }
  
// Raw counter value last reported for each high-speed input. updateCounts reads the old value here
// before overwriting it, so these fields also serve as the baseline for the next delta.
public static final Property countHighSpeedDI1 = newProperty(transientReadonly, 0, radex16);
  public long  getCountHighSpeedDI1() { return getLong(countHighSpeedDI1); }
  public void setCountHighSpeedDI1(long v) { setLong(countHighSpeedDI1, v, null); }
  
public static final Property countHighSpeedDI2 = newProperty(transientReadonly, 0, radex16);
  public long  getCountHighSpeedDI2() { return getLong(countHighSpeedDI2); }
  public void setCountHighSpeedDI2(long v) { setLong(countHighSpeedDI2, v, null); }

public static final Property countHighSpeedDI3 = newProperty(transientReadonly, 0, radex16);
  public long  getCountHighSpeedDI3() { return getLong(countHighSpeedDI3); }
  public void setCountHighSpeedDI3(long v) { setLong(countHighSpeedDI3, v, null); }

public static final Property countHighSpeedDI4 = newProperty(transientReadonly, 0, radex16);
  public long  getCountHighSpeedDI4() { return getLong(countHighSpeedDI4); }
  public void setCountHighSpeedDI4(long v) { setLong(countHighSpeedDI4, v, null); }

public static final Property countHighSpeedDI5 = newProperty(transientReadonly, 0, radex16);
  public long  getCountHighSpeedDI5() { return getLong(countHighSpeedDI5); }
  public void setCountHighSpeedDI5(long v) { setLong(countHighSpeedDI5, v, null); }

public static final Property countHighSpeedDI6 = newProperty(transientReadonly, 0, radex16);
  public long  getCountHighSpeedDI6() { return getLong(countHighSpeedDI6); }
  public void setCountHighSpeedDI6(long v) { setLong(countHighSpeedDI6, v, null); }

public static final Property countHighSpeedDI7 = newProperty(transientReadonly, 0, radex16);
  public long  getCountHighSpeedDI7() { return getLong(countHighSpeedDI7); }
  public void setCountHighSpeedDI7(long v) { setLong(countHighSpeedDI7, v, null); }

public static final Property countHighSpeedDI8 = newProperty(transientReadonly, 0, radex16);
  public long  getCountHighSpeedDI8() { return getLong(countHighSpeedDI8); }
  public void setCountHighSpeedDI8(long v) { setLong(countHighSpeedDI8, v, null); }

public static final Property valueOverrides = newProperty(transientReadonly, 0, radex16);
  public int  getValueOverrides() { return getInt(valueOverrides); }
  public void setValueOverrides(int v) { setInt(valueOverrides, v, null); }

// The running totals use flags 1 instead of 3, so they carry one fewer flag bit than the
// per-message fields. They grow by the deltas computed in updateCounts, and only doClearTotals
// zeroes them or setTotalCounts replaces them.
public static final Property totalCount1 = newProperty(1, 0, radex16);
  public long  getTotalCount1() { return getLong(totalCount1); }
  public void setTotalCount1(long v) { setLong(totalCount1, v, null); }

public static final Property totalCount2 = newProperty(1, 0, radex16);
  public long  getTotalCount2() { return getLong(totalCount2); }
  public void setTotalCount2(long v) { setLong(totalCount2, v, null); }

public static final Property totalCount3 = newProperty(1, 0, radex16);
  public long  getTotalCount3() { return getLong(totalCount3); }
  public void setTotalCount3(long v) { setLong(totalCount3, v, null); }

public static final Property totalCount4 = newProperty(1, 0, radex16);
  public long  getTotalCount4() { return getLong(totalCount4); }
  public void setTotalCount4(long v) { setLong(totalCount4, v, null); }

public static final Property totalCount5 = newProperty(1, 0, radex16);
  public long  getTotalCount5() { return getLong(totalCount5); }
  public void setTotalCount5(long v) { setLong(totalCount5, v, null); }

public static final Property totalCount6 = newProperty(1, 0, radex16);
  public long  getTotalCount6() { return getLong(totalCount6); }
  public void setTotalCount6(long v) { setLong(totalCount6, v, null); }

public static final Property totalCount7 = newProperty(1, 0, radex16);
  public long  getTotalCount7() { return getLong(totalCount7); }
  public void setTotalCount7(long v) { setLong(totalCount7, v, null); }

public static final Property totalCount8 = newProperty(1, 0, radex16);
  public long  getTotalCount8() { return getLong(totalCount8); }
  public void setTotalCount8(long v) { setLong(totalCount8, v, null); }

 
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrio34SecStatus.class);

  @Override
  public void doClearTotals() {
       // Only the totals are zeroed; the last raw counts stay, so the next frame's delta is still
       // measured from them. Example: with a raw count of 500 before clearing and 520 in the next
       // frame, the total becomes 20.
       setTotalCount1(0L);
       setTotalCount2(0L);
       setTotalCount3(0L);
       setTotalCount4(0L);
       setTotalCount5(0L);
       setTotalCount6(0L);
       setTotalCount7(0L);
       setTotalCount8(0L);
   
  }

  @Override
  public boolean readIoStatus(byte[] messageData, int start, int length)
  {
    // bytes 56 and 57 must both be 0xff, otherwise a byte was lost
    boolean droppedByte = false;
    // Both marker bytes are indexed from start, so messageData must hold at least start + 58 bytes
    // or the array access throws.
    if (((messageData[start + 56]) & 0xff)  != 0xff)
    {
      droppedByte = true;
    }
    if (((messageData[start + 57]) & 0xff)  != 0xff)
    {
      droppedByte = true;
    }
    // A rejected frame returns before anything is stored, so ioStatus, the values and the count
    // baselines keep those of the last good frame.
    if (droppedByte)
    {
      counterLog.message("dropped byte detected, throwing away message");
      return false;
    }
    
    // The raw frame is stored before parsing, so copyBytes gives back exactly what was accepted.
    setIoStatus(BBlob.make(messageData, start, length));
    NrioInputStream in = new NrioInputStream(messageData, start, length);
    // The four header bytes are read to move the stream past them to the analog data. Masking with
    // 0xFF turns each signed byte into 0 to 255.
    int address = in.read()  & 0xFF;
    int msgLength = in.read()  & 0xFF;
    int type = in.read()  & 0xFF;
    int status = in.read()  & 0xFF;
    // The active-input map and the eight analog values follow in this order. The order of these
    // reads decides which frame field lands in which property.
    setActiveAiMap(in.readInt());
    setValueAI1(in.readInt());
    setValueAI2(in.readInt());
    setValueAI3(in.readInt());
    setValueAI4(in.readInt());
    setValueAI5(in.readInt());
    setValueAI6(in.readInt());
    setValueAI7(in.readInt());
    setValueAI8(in.readInt());
    // Each of these is a single byte masked to 0 to 255, so only the low eight bits of
    // valueHighSpeedDIs are ever set here, one bit per input as getDi reads them.
    setActiveDiMap(in.read()  & 0xFF);
    setValueHighSpeedDIs(in.read() & 0xFF);
    // Inputs are updated 1 through 8 in frame order. Each call needs the previous raw count still
    // in place, and setCountHighSpeedDi replaces it only at the end of updateCounts.
    for (int i = 1; i < 9; i++)
    {
      updateCounts(i, in.readLong());
    }     
    
    // Set after the counts loop, so during the first accepted frame hasFirstUpdate is still false
    // and every input only records its baseline. From the second frame on, deltas are added to the
    // totals. Nothing here resets the flag, so doClearTotals does not repeat the baseline step.
    firstUpdate = true;
    return true;
  }

  @Override
  public void updateCounts(int di, long currentCount)
  {
    long deltaCount = 0;
    // The raw count from the previous accepted frame, or the default 0 before any.
    long lastCount = getDiCounts(di);
    // A smaller reading is taken as the counter having restarted from zero, so the whole new
    // reading counts as the delta. Example: last 100 and now 30 gives 30; last 100 and now 130
    // gives 30 through the else branch.
    if (currentCount < lastCount)
    {
      deltaCount = currentCount;
        if (counterLog.isTraceOn())
        {
          counterLog.trace(di + ": Rollover; newCount=" + currentCount +
                  ", currentCount= " + lastCount  + ", countDelta = " + deltaCount);
        }
    }
    else
    {
      deltaCount = currentCount - lastCount;
    }
    // Only jumps above 25 in a single frame are traced, so bursts stand out in the log.
    if ((deltaCount > 0) && counterLog.isTraceOn() && (deltaCount > 25))
    {
      counterLog.trace("Input: "+ di + ", new Count = " + currentCount
              + ", countDelta = " + deltaCount);
    }

    // Skipped on the first frame, so the counter's value at startup is not added to the totals as
    // if it were new pulses.
    if (hasFirstUpdate())
    {
      addTotalCount(di, deltaCount);
    }
    else
    {
      if (counterLog.isTraceOn())
      {
        counterLog.trace("Frist count update, initialize counts.");
      }
    }

    // Stored last, after getDiCounts has been read above, so this becomes the baseline for the
    // next frame.
    setCountHighSpeedDi(di, currentCount);
  }
  @Override
  public void addTotalCount(int di, long deltaCount)
  {
    // For di outside 1 to 8 neither switch matches, so newCount stays 0 and no total is written.
    long newCount = 0;
    switch(di)
    {
      case 1:
        newCount = deltaCount + getTotalCount1();
        break;
      case 2:
        newCount = deltaCount + getTotalCount2();
        break;
      case 3:
        newCount = deltaCount + getTotalCount3();
        break;
      case 4:
        newCount = deltaCount + getTotalCount4();
        break;
      case 5:
        newCount = deltaCount + getTotalCount5();
        break;
      case 6:
        newCount = deltaCount + getTotalCount6();
        break;
      case 7:
        newCount = deltaCount + getTotalCount7();
        break;
      case 8:
        newCount = deltaCount + getTotalCount8();
        break;
      default:
        break;
    }
    // Reading and writing are split into two switches over the same di, so a new input number must
    // be added to both.
    switch(di)
    {
      case 1:
        setTotalCount1(newCount);
        break;
      case 2:
        setTotalCount2(newCount);
        break;
      case 3:
        setTotalCount3(newCount);
        break;
      case 4:
        setTotalCount4(newCount);
        break;
      case 5:
        setTotalCount5(newCount);
        break;
      case 6:
        setTotalCount6(newCount);
        break;
      case 7:
        setTotalCount7(newCount);
        break;
      case 8:
        setTotalCount8(newCount);
        break;
      default:
        break;
    }
  }
  
  @Override
  public void setCountHighSpeedDi(int di, long currentCount)
  {
     // Input numbers outside 1 to 8 are ignored.
     switch(di)
    {
      case 1:
        setCountHighSpeedDI1(currentCount);
        break;
      case 2:
        setCountHighSpeedDI2(currentCount);
        break;
      case 3:
        setCountHighSpeedDI3(currentCount);
        break;
      case 4:
        setCountHighSpeedDI4(currentCount);
        break;
      case 5:
        setCountHighSpeedDI5(currentCount);
        break;
      case 6:
        setCountHighSpeedDI6(currentCount);
        break;
      case 7:
        setCountHighSpeedDI7(currentCount);
        break;
      case 8:
        setCountHighSpeedDI8(currentCount);
        break;
      default:
        break;
    }

  }

  @Override
  public boolean getDi(int di)
  {
    // Input numbers are clamped: 0 or below maps to bit 0 and 9 or above maps to bit 7, so any int
    // selects some bit.
    int i = di - 1;
    if (i < 0) i = 0;
    if (i > 7) i = 7;
    int mask = (1 << i);
    // The input reads true when its bit is clear. Example: di 3 gives mask 0x04; with
    // valueHighSpeedDIs at 0xFB, bit 2 is 0 and the result is true, while with 0x04 it is false.
    return (getValueHighSpeedDIs() & mask) == 0;
  }

  @Override
  public int getAi(int ai)
  {
    // Unlike getDi there is no clamping: numbers outside 1 to 8 return -1.
    switch(ai)
    {
      case 1:
        return getValueAI1();
      case 2:
        return getValueAI2();
      case 3:
        return getValueAI3();
      case 4:
        return getValueAI4();
      case 5:
        return getValueAI5();
      case 6:
        return getValueAI6();
      case 7:
        return getValueAI7();
      case 8:
        return getValueAI8();
      default:
          return -1;
    }
  
  }
  @Override
  public void setTotalCounts(int di, long tot)
  {
    // Overwrites a total outright, unlike addTotalCount, which adds to it. An unmatched di changes
    // nothing.
    switch(di)
    {
      case 1:
         setTotalCount1(tot);
        break; 
      case 2:
        setTotalCount2(tot);
       break; 
      case 3:
        setTotalCount3(tot);
        break; 
      case 4:
        setTotalCount4(tot);
        break; 
      case 5:
        setTotalCount5(tot);
       break; 
      case 6:
        setTotalCount6(tot);
       break; 
      case 7:
        setTotalCount7(tot);
       break; 
      case 8:
        setTotalCount8(tot);
        break; 
      default:
          break;
    }

  }

  @Override
  public long getTotalCounts(int di)
  {
    // Returns -1 for di outside 1 to 8.
    switch(di)
    {
      case 1:
        return  getTotalCount1();
      case 2:
        return  getTotalCount2();
      case 3:
        return  getTotalCount3();
      case 4:
        return  getTotalCount4();
      case 5:
        return  getTotalCount5();
      case 6:
        return  getTotalCount6();
      case 7:
        return  getTotalCount7();
      case 8:
      return  getTotalCount8();
      default:
        return  -1L;
      
    }
  }
  
  @Override
  public long getDiCounts(int di)
  {
    // Gives the baseline that updateCounts compares against; di outside 1 to 8 returns -1.
    switch(di)
    {
      case 1:
        return  getCountHighSpeedDI1();
      case 2:
        return  getCountHighSpeedDI2();
      case 3:
        return  getCountHighSpeedDI3();
      case 4:
        return  getCountHighSpeedDI4();
      case 5:
        return  getCountHighSpeedDI5();
      case 6:
        return  getCountHighSpeedDI6();
      case 7:
        return  getCountHighSpeedDI7();
      case 8:
      return  getCountHighSpeedDI8();
      default:
        return -1L;
      
    }
  }

  @Override
  public byte[] copyBytes()
  {
    // The bytes of the last frame accepted by readIoStatus, or those of BBlob.DEFAULT before any
    // frame.
    return getIoStatus().copyBytes();
  }

  @Override
  public boolean hasFirstUpdate()
  {
    // False until readIoStatus has fully parsed one frame. updateCounts uses it to tell the
    // baseline step from accumulation.
    return firstUpdate;
  }

  // A plain field rather than one of the struct's properties, so each new instance starts with it
  // false.
  private boolean firstUpdate = false;
  
  // Shared by all instances for dropped-frame messages and count tracing. Trace strings are built
  // only when isTraceOn is true.
  public static Log counterLog = Log.getLog("nrio.counter");
}
