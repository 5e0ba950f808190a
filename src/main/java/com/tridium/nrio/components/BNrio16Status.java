package com.tridium.nrio.components;

import com.tridium.nrio.messages.NrioInputStream;

import javax.baja.log.Log;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 The 16-Relay NRIO processes 8 Analog inputs and 8 Digital inputs.
 Status message layout:
  4 bytes: address, length, type, status
  1 int, active AI map
  8 ints, AI1 - AI8
  1 byte active DI map
  1 byte high speed DI values
  8 longs, High Speed DI Counts
 */
public class BNrio16Status
    extends BStruct
    implements BINrioIoStatus
{

  @Override
  public void doClearTotals()
  {
     // Each reset covers only the accumulated totals. The last raw counts read from the device are
     // kept, so the next status message adds only the change since that count. It does not add the
     // full count again.
     setTotalCount1(0);
     setTotalCount2(0);
     setTotalCount3(0);
     setTotalCount4(0);
     setTotalCount5(0);
     setTotalCount6(0); 
     setTotalCount7(0);
     setTotalCount8(0);    
  }

  //Properties

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //--------------------------------------------------------------------------
  // Property "ioStatus"
  //--------------------------------------------------------------------------
  
  /**
   * Slot for the <code>ioStatus</code> property.
   * @see com.tridium.nrio.components.BNrio16Status#getIoStatus
   * @see com.tridium.nrio.components.BNrio16Status#setIoStatus
   */
  public static final Property ioStatus = newProperty(3, BBlob.DEFAULT, BFacets.make(BFacets.make(BFacets.DEFAULT, "fieldEditor", BString.make("nrio:FlexBlobFE")), "reverse", BBoolean.make(true)));
  
  /**
   * Get the <code>ioStatus</code> property.
   * @see com.tridium.nrio.components.BNrio16Status#ioStatus
   */
  public BBlob getIoStatus() { return (BBlob)get(ioStatus); }
  
  /**
   * Set the <code>ioStatus</code> property.
   * @see com.tridium.nrio.components.BNrio16Status#ioStatus
   */
  public void setIoStatus(BBlob v) { set(ioStatus,v,null); }

//--------------------------------------------------------------------------
// Property "activeAiMap"
//--------------------------------------------------------------------------

/**
* Slot for the <code>activeAiMap</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getActiveAiMap
* @see com.tridium.nrio.components.BNrio16Status#setActiveAiMap
*/
public static final Property activeAiMap = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>activeAiMap</code> property.
* @see com.tridium.nrio.components.BNrio16Status#activeAiMap
*/
public int getActiveAiMap() { return getInt(activeAiMap); }

/**
* Set the <code>activeAiMap</code> property.
* @see com.tridium.nrio.components.BNrio16Status#activeAiMap
*/
public void setActiveAiMap(int v) { setInt(activeAiMap,v,null); }

//--------------------------------------------------------------------------
//Property "valueAI1"
//--------------------------------------------------------------------------

/**
* Slot for the <code>valueAI1</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getValueAI1
* @see com.tridium.nrio.components.BNrio16Status#setValueAI1
*/
public static final Property valueAI1 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>valueAI1</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI1
*/
public int getValueAI1() { return getInt(valueAI1); }

/**
* Set the <code>valueAI1</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI1
*/
public void setValueAI1(int v) { setInt(valueAI1,v,null); }

//--------------------------------------------------------------------------
// Property "valueAI2"
//--------------------------------------------------------------------------

/**
* Slot for the <code>valueAI2</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getValueAI2
* @see com.tridium.nrio.components.BNrio16Status#setValueAI2
*/
public static final Property valueAI2 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>valueAI2</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI2
*/
public int getValueAI2() { return getInt(valueAI2); }

/**
* Set the <code>valueAI2</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI2
*/
public void setValueAI2(int v) { setInt(valueAI2,v,null); }

//--------------------------------------------------------------------------
//Property "valueAI3"
//--------------------------------------------------------------------------

/**
* Slot for the <code>valueAI3</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getValueAI3
* @see com.tridium.nrio.components.BNrio16Status#setValueAI3
*/
public static final Property valueAI3 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>valueAI3</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI3
*/
public int getValueAI3() { return getInt(valueAI3); }

/**
* Set the <code>valueAI3</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI3
*/
public void setValueAI3(int v) { setInt(valueAI3,v,null); }

//--------------------------------------------------------------------------
//Property "valueAI4"
//--------------------------------------------------------------------------

/**
* Slot for the <code>valueAI4</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getValueAI4
* @see com.tridium.nrio.components.BNrio16Status#setValueAI4
*/
public static final Property valueAI4 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>valueAI4</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI4
*/
public int getValueAI4() { return getInt(valueAI4); }

/**
* Set the <code>valueAI4</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI4
*/
public void setValueAI4(int v) { setInt(valueAI4,v,null); }

//--------------------------------------------------------------------------
//Property "valueAI5"
//--------------------------------------------------------------------------

/**
* Slot for the <code>valueAI5</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getValueAI5
* @see com.tridium.nrio.components.BNrio16Status#setValueAI5
*/
public static final Property valueAI5 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>valueAI5</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI5
*/
public int getValueAI5() { return getInt(valueAI5); }

/**
* Set the <code>valueAI5</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI5
*/
public void setValueAI5(int v) { setInt(valueAI5,v,null); }

//--------------------------------------------------------------------------
//Property "valueAI6"
//--------------------------------------------------------------------------

/**
* Slot for the <code>valueAI6</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getValueAI6
* @see com.tridium.nrio.components.BNrio16Status#setValueAI6
*/
public static final Property valueAI6 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>valueAI6</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI6
*/
public int getValueAI6() { return getInt(valueAI6); }

/**
* Set the <code>valueAI6</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI6
*/
public void setValueAI6(int v) { setInt(valueAI6,v,null); }

//--------------------------------------------------------------------------
//Property "valueAI7"
//--------------------------------------------------------------------------

/**
* Slot for the <code>valueAI7</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getValueAI7
* @see com.tridium.nrio.components.BNrio16Status#setValueAI7
*/
public static final Property valueAI7 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>valueAI7</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI7
*/
public int getValueAI7() { return getInt(valueAI7); }

/**
* Set the <code>valueAI7</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI7
*/
public void setValueAI7(int v) { setInt(valueAI7,v,null); }

//--------------------------------------------------------------------------
//Property "valueAI8"
//--------------------------------------------------------------------------

/**
* Slot for the <code>valueAI8</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getValueAI8
* @see com.tridium.nrio.components.BNrio16Status#setValueAI8
*/
public static final Property valueAI8 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>valueAI8</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI8
*/
public int getValueAI8() { return getInt(valueAI8); }

/**
* Set the <code>valueAI8</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueAI8
*/
public void setValueAI8(int v) { setInt(valueAI8,v,null); }

//--------------------------------------------------------------------------
//Property "activeDiMap"
//--------------------------------------------------------------------------

/**
* Slot for the <code>activeDiMap</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getActiveDiMap
* @see com.tridium.nrio.components.BNrio16Status#setActiveDiMap
*/
public static final Property activeDiMap = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>activeDiMap</code> property.
* @see com.tridium.nrio.components.BNrio16Status#activeDiMap
*/
public int getActiveDiMap() { return getInt(activeDiMap); }

/**
* Set the <code>activeDiMap</code> property.
* @see com.tridium.nrio.components.BNrio16Status#activeDiMap
*/
public void setActiveDiMap(int v) { setInt(activeDiMap,v,null); }

//--------------------------------------------------------------------------
//Property "valueHighSpeedDIs"
//--------------------------------------------------------------------------

/**
* Slot for the <code>valueHighSpeedDIs</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getValueHighSpeedDIs
* @see com.tridium.nrio.components.BNrio16Status#setValueHighSpeedDIs
*/
public static final Property valueHighSpeedDIs = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>valueHighSpeedDIs</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueHighSpeedDIs
*/
public long getValueHighSpeedDIs() { return getLong(valueHighSpeedDIs); }

/**
* Set the <code>valueHighSpeedDIs</code> property.
* @see com.tridium.nrio.components.BNrio16Status#valueHighSpeedDIs
*/
public void setValueHighSpeedDIs(long v) { setLong(valueHighSpeedDIs,v,null); }

//--------------------------------------------------------------------------
//Property "countHighSpeedDI1"
//--------------------------------------------------------------------------

/**
* Slot for the <code>countHighSpeedDI1</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getCountHighSpeedDI1
* @see com.tridium.nrio.components.BNrio16Status#setCountHighSpeedDI1
*/
public static final Property countHighSpeedDI1 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>countHighSpeedDI1</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI1
*/
public long getCountHighSpeedDI1() { return getLong(countHighSpeedDI1); }

/**
* Set the <code>countHighSpeedDI1</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI1
*/
public void setCountHighSpeedDI1(long v) { setLong(countHighSpeedDI1,v,null); }

//--------------------------------------------------------------------------
//Property "countHighSpeedDI2"
//--------------------------------------------------------------------------

/**
* Slot for the <code>countHighSpeedDI2</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getCountHighSpeedDI2
* @see com.tridium.nrio.components.BNrio16Status#setCountHighSpeedDI2
*/
public static final Property countHighSpeedDI2 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>countHighSpeedDI2</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI2
*/
public long getCountHighSpeedDI2() { return getLong(countHighSpeedDI2); }

/**
* Set the <code>countHighSpeedDI2</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI2
*/
public void setCountHighSpeedDI2(long v) { setLong(countHighSpeedDI2,v,null); }

//--------------------------------------------------------------------------
//Property "countHighSpeedDI3"
//--------------------------------------------------------------------------

/**
* Slot for the <code>countHighSpeedDI3</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getCountHighSpeedDI3
* @see com.tridium.nrio.components.BNrio16Status#setCountHighSpeedDI3
*/
public static final Property countHighSpeedDI3 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>countHighSpeedDI3</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI3
*/
public long getCountHighSpeedDI3() { return getLong(countHighSpeedDI3); }

/**
* Set the <code>countHighSpeedDI3</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI3
*/
public void setCountHighSpeedDI3(long v) { setLong(countHighSpeedDI3,v,null); }

//--------------------------------------------------------------------------
//Property "countHighSpeedDI4"
//--------------------------------------------------------------------------

/**
* Slot for the <code>countHighSpeedDI4</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getCountHighSpeedDI4
* @see com.tridium.nrio.components.BNrio16Status#setCountHighSpeedDI4
*/
public static final Property countHighSpeedDI4 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>countHighSpeedDI4</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI4
*/
public long getCountHighSpeedDI4() { return getLong(countHighSpeedDI4); }

/**
* Set the <code>countHighSpeedDI4</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI4
*/
public void setCountHighSpeedDI4(long v) { setLong(countHighSpeedDI4,v,null); }

//--------------------------------------------------------------------------
//Property "countHighSpeedDI5"
//--------------------------------------------------------------------------

/**
* Slot for the <code>countHighSpeedDI5</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getCountHighSpeedDI5
* @see com.tridium.nrio.components.BNrio16Status#setCountHighSpeedDI5
*/
public static final Property countHighSpeedDI5 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>countHighSpeedDI5</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI5
*/
public long getCountHighSpeedDI5() { return getLong(countHighSpeedDI5); }

/**
* Set the <code>countHighSpeedDI5</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI5
*/
public void setCountHighSpeedDI5(long v) { setLong(countHighSpeedDI5,v,null); }

//--------------------------------------------------------------------------
//Property "countHighSpeedDI6"
//--------------------------------------------------------------------------

/**
* Slot for the <code>countHighSpeedDI6</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getCountHighSpeedDI6
* @see com.tridium.nrio.components.BNrio16Status#setCountHighSpeedDI6
*/
public static final Property countHighSpeedDI6 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>countHighSpeedDI6</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI6
*/
public long getCountHighSpeedDI6() { return getLong(countHighSpeedDI6); }

/**
* Set the <code>countHighSpeedDI6</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI6
*/
public void setCountHighSpeedDI6(long v) { setLong(countHighSpeedDI6,v,null); }

//--------------------------------------------------------------------------
//Property "countHighSpeedDI7"
//--------------------------------------------------------------------------

/**
* Slot for the <code>countHighSpeedDI7</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getCountHighSpeedDI7
* @see com.tridium.nrio.components.BNrio16Status#setCountHighSpeedDI7
*/
public static final Property countHighSpeedDI7 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>countHighSpeedDI7</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI7
*/
public long getCountHighSpeedDI7() { return getLong(countHighSpeedDI7); }

/**
* Set the <code>countHighSpeedDI7</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI7
*/
public void setCountHighSpeedDI7(long v) { setLong(countHighSpeedDI7,v,null); }

//--------------------------------------------------------------------------
//Property "countHighSpeedDI8"
//--------------------------------------------------------------------------

/**
* Slot for the <code>countHighSpeedDI8</code> property.
* @see com.tridium.nrio.components.BNrio16Status#getCountHighSpeedDI8
* @see com.tridium.nrio.components.BNrio16Status#setCountHighSpeedDI8
*/
public static final Property countHighSpeedDI8 = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));

/**
* Get the <code>countHighSpeedDI8</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI8
*/
public long getCountHighSpeedDI8() { return getLong(countHighSpeedDI8); }

/**
* Set the <code>countHighSpeedDI8</code> property.
* @see com.tridium.nrio.components.BNrio16Status#countHighSpeedDI8
*/
public void setCountHighSpeedDI8(long v) { setLong(countHighSpeedDI8,v,null); }
  
 //--------------------------------------------------------------------------
 // Property "valueOverrides"
 //--------------------------------------------------------------------------
  
 public static final Property valueOverrides = newProperty(3, 0, BFacets.make(BFacets.DEFAULT, "radix", BInteger.make(16)));
 
 public int getValueOverrides() { return getInt(valueOverrides); }
 public void setValueOverrides(int v) { setInt(valueOverrides, v, null); }
   
//--------------------------------------------------------------------------
 // Property "totalCount1"
 //--------------------------------------------------------------------------
   
  public static final Property totalCount1 = newProperty(1, 0, null);
  public long getTotalCount1() { return getLong(totalCount1); }
  public void setTotalCount1(long v) { setLong(totalCount1, v, null); } 

//--------------------------------------------------------------------------
 // Property "totalCount2"
 //--------------------------------------------------------------------------
   
  public static final Property totalCount2 = newProperty(1, 0, null);
  public long getTotalCount2() { return getLong(totalCount2); }
  public void setTotalCount2(long v) { setLong(totalCount2, v, null); } 

//--------------------------------------------------------------------------
 // Property "totalCount3"
 //--------------------------------------------------------------------------
   
  public static final Property totalCount3 = newProperty(1, 0, null);
  public long getTotalCount3() { return getLong(totalCount3); }
  public void setTotalCount3(long v) { setLong(totalCount3, v, null); } 

//--------------------------------------------------------------------------
 // Property "totalCount4"
 //--------------------------------------------------------------------------
   
  public static final Property totalCount4 = newProperty(1, 0, null);
  public long getTotalCount4() { return getLong(totalCount4); }
  public void setTotalCount4(long v) { setLong(totalCount4, v, null); } 

//--------------------------------------------------------------------------
 // Property "totalCount5"
 //--------------------------------------------------------------------------
   
  public static final Property totalCount5 = newProperty(1, 0, null);
  public long getTotalCount5() { return getLong(totalCount5); }
  public void setTotalCount5(long v) { setLong(totalCount5, v, null); } 

//--------------------------------------------------------------------------
 // Property "totalCount6"
 //--------------------------------------------------------------------------
   
  public static final Property totalCount6 = newProperty(1, 0, null);
  public long getTotalCount6() { return getLong(totalCount6); }
  public void setTotalCount6(long v) { setLong(totalCount6, v, null); } 

//--------------------------------------------------------------------------
 // Property "totalCount7"
 //--------------------------------------------------------------------------
   
  public static final Property totalCount7 = newProperty(1, 0, null);
  public long getTotalCount7() { return getLong(totalCount7); }
  public void setTotalCount7(long v) { setLong(totalCount7, v, null); } 

//--------------------------------------------------------------------------
 // Property "totalCount8"
 //--------------------------------------------------------------------------
   
  public static final Property totalCount8 = newProperty(1, 0, null);
  public long getTotalCount8() { return getLong(totalCount8); }
  public void setTotalCount8(long v) { setLong(totalCount8, v, null); } 

//--------------------------------------------------------------------------
// Type
//--------------------------------------------------------------------------

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrio16Status.class);
  
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/  
 
  /**
   * Parses a status message into the properties and updates the counts.
   * Returns false if the message is dropped because of a lost byte.
   */
  public boolean readIoStatus(byte[] b, int offset, int length)
  { 
      //check the marker bytes at offset 56 and 57
      if ((b[offset+56] & 0xFF) == 0xFF && (b[offset+57] & 0xFF) == 0xFF)
      {
          // The raw message is stored before parsing, so the blob holds the bytes exactly as they
          // arrived, even when a later read throws. The blob copies exactly length bytes starting
          // at offset.
          setIoStatus(BBlob.make(b, offset, length));
          // The stream reads from offset onward, so the fields below are read in wire order.
          // Moving or dropping a read shifts every field after it.
          NrioInputStream in = new NrioInputStream(b, offset, length);
          
          // The four header bytes must still be read to move past them, even though their values
          // are not used afterwards. Masking with 0xFF turns each signed byte into 0 to 255.
          int msgId = in.read() & 0xFF;
          int msgLen = in.read() & 0xFF;
          int cmd = in.read() & 0xFF;
          int msgNum = in.read() & 0xFF;
          
          // Per the layout above, the nine ints take bytes 4 to 39 after offset: 1 map int plus 8
          // AI ints, at 4 bytes each. The order must match the device: map first, then AI1 to AI8.
          setActiveAiMap(in.readInt());       
          setValueAI1(in.readInt());
          setValueAI2(in.readInt());      
          setValueAI3(in.readInt());
          setValueAI4(in.readInt());     
          setValueAI5(in.readInt());
          setValueAI6(in.readInt());      
          setValueAI7(in.readInt());
          setValueAI8(in.readInt());      
          
          // The two single bytes sit at 40 and 41. Masking keeps each one in 0 to 255, so a set
          // top bit is not sign-extended into a negative map.
          setActiveDiMap(in.read() & 0xFF);
          // Only the low 8 bits are ever stored here, one bit per high speed input. Bit 0 is input
          // 1 and bit 7 is input 8.
          setValueHighSpeedDIs(in.read() & 0xFF);
          
          // Eight longs follow at bytes 42 to 105, for inputs 1 to 8 in order. The loop runs i =
          // 1..8 to match the 1-based indexes that updateCounts expects.
          for(int i = 1; i < 9; i++) {
              // updateCounts reads the previous raw count before it overwrites it, so each delta
              // compares against the count from the last accepted message.
              updateCounts(i, in.readLong());
          }
          
          // note this is set at the end so a parsing failure will not be saved as an update event.
          firstUpdate = true;

          // Returning true tells the caller that every field and count was updated from this
          // message.
          return( true);
      }
      else {
          // we saw a dropped byte
          counterLog.message("dropped byte detected, throwing away message");
          // Nothing except the log line changes on this path. The properties, counts and
          // firstUpdate keep their previous values, and false lets the caller tell a dropped
          // message from a parsed one.
          return( false);
      }
   
  }
  
  /**
   * Updates the current count of an input and, after the first update,
   * adds the change to its total count.  A new count below the current
   * count is treated as a rollover and taken as the change.
   *
   * @param index input number, 1 to 8
   * @param newCount count read from the device
   */
  public void updateCounts(int index, long newCount) {
      // The delta is what gets added to the total for this input. It is never negative: a drop in
      // count takes the new count as the delta.
      long deltaCount;
      // For an index outside 1 to 8 this returns -1. That makes any newCount of 0 or more count as
      // a plain increase.
      long currentCount = getDiCounts(index) ;

      // A lower count is taken as a wrap or reset of the device counter. Counting is assumed to
      // restart from zero, so the new count itself is the number of pulses since then. For
      // example, current 1000 and new 7 give a delta of 7, not -993.
      if (newCount < currentCount) {
          deltaCount = newCount;

          if (counterLog.isTraceOn()) { counterLog.trace(index+": Rollover; newCount="+ newCount + ", currentCount= "+ currentCount + ", countDelta = "+ deltaCount); }
      }
      else {      
        // For example, current 500 and new 530 give a delta of 30. Equal counts give 0, which adds
        // nothing to the total.
        deltaCount = newCount - currentCount;      
      }
      
      // Trace only deltas above 25, so the log flags larger jumps between messages and skips
      // routine small steps.
      if (deltaCount > 0 &&  counterLog.isTraceOn() && (deltaCount > 25 ) )
          counterLog.trace("Input: " + index + ", new Count = " + newCount + ", countDelta = "+ deltaCount);

      // The first accepted message only seeds the current counts. Until firstUpdate is set, the
      // stored counts are still the defaults of 0, and adding the device's full count to the
      // totals would inflate them.
      if (hasFirstUpdate()) {
          // set count
          addTotalCount(index, deltaCount);
      }
      else {
          // The delta is thrown away here on purpose. The setCountHighSpeedDi call below still
          // records newCount as the baseline.
          if (counterLog.isTraceOn()) { counterLog.trace("Frist count update, initialize counts."); } 
      }

      // always set current count
      setCountHighSpeedDi(index, newCount);
  }

  /**
   * The total for input index becomes its old total plus deltaCount. An index outside 1 to 8 falls
   * through both switches, so no total changes. The sum is plain long addition, with no check for
   * overflow.
   */
  public void addTotalCount(int index, long deltaCount) {
    // This stays 0 only for an index outside 1 to 8, and in that case the second switch writes
    // nothing.
    long newCount = 0;

    switch (index)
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

    // now set count
    switch (index)
    {
        // The same index chooses the same totalCount slot it was read from, so the read and the
        // write stay paired.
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

  /**
   * Stores the raw device count for input index 1 to 8 as the baseline for the next delta. Other
   * indexes are ignored.
   */
  public void setCountHighSpeedDi(int index, long newCount) {
    switch (index)
    {
        case 1:
            setCountHighSpeedDI1(newCount);
            break;
        case 2:
            setCountHighSpeedDI2(newCount);
            break;
        case 3:
            setCountHighSpeedDI3(newCount);
            break;
        case 4:
            setCountHighSpeedDI4(newCount);
            break;        
        case 5:
            setCountHighSpeedDI5(newCount);
            break;
        case 6:
            setCountHighSpeedDI6(newCount);
            break;
        case 7:
            setCountHighSpeedDI7(newCount);
            break;
        case 8:
            setCountHighSpeedDI8(newCount);
            break;        
        default:
            break;
    }
  } 

  // Support for BINrioIoStatus
  public boolean getDi(int instance) {
       // Instances are 1-based, and the bit positions are 0-based.
       int index = instance - 1;
       
       // clamp to the inputs 1 to 8
       if ( index < 0) index = 0;
       // An out-of-range instance reads input 1 or input 8 instead of failing. For example,
       // instance 0 reads bit 0 and instance 12 reads bit 7.
       if (index > 7) index = 7;
       
       // The index is at most 7 here, so the int shift is always within range before it widens to
       // long.
       long mask = 1 << (index);
       
       // True means the bit is clear, so a 0 bit reads as the input being on. For example, a value
       // of 0xFE gives true only for instance 1.
       return  ( (getValueHighSpeedDIs() & mask) == 0);
   }

   /**
    * Returns the raw AI reading for instance 1 to 8, or -1 for any other instance.
    */
   public int getAi(int instance) {
        switch (instance)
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
                    return (-1);
        }
   }
   
   /**
    * Overwrites the accumulated total for instance 1 to 8. Other instances are ignored.
    */
   public void setTotalCounts(int instance, long value) {
     
       switch (instance)
       {
           case 1:
               setTotalCount1(value);
               break;
           case 2:
               setTotalCount2(value);
               break;
           case 3:
               setTotalCount3(value);
               break;
           case 4:
               setTotalCount4(value);
               break;        
           case 5:
               setTotalCount5(value);
               break;
           case 6:
               setTotalCount6(value);
               break;
           case 7:
               setTotalCount7(value);
               break;
           case 8:
               setTotalCount8(value);
               break;        
           default:
               break;
       }
   }   
   
   
   /**
    * Returns the accumulated total for instance 1 to 8, or -1 otherwise. A -1 cannot be told apart
    * from a real value only by its sign, because totals are longs that are meant to stay at 0 or
    * above.
    */
   public long getTotalCounts(int instance) {
     
       switch (instance)
       {
           case 1:
               return getTotalCount1() ;
           case 2:
               return getTotalCount2() ;
           case 3:
               return getTotalCount3() ;
           case 4:
               return getTotalCount4();        
           case 5:
               return getTotalCount5();
           case 6:
               return getTotalCount6() ;
           case 7:
               return getTotalCount7() ;
           case 8:
               return getTotalCount8() ;
           default:
                   return (-1);
       }
   }   
 
   /**
    * Returns the last raw device count for instance 1 to 8, or -1 otherwise. updateCounts relies
    * on this value as the previous count.
    */
   public long getDiCounts(int instance)
    {    
        // read digital in values
        switch( instance)
        {
            case 1:            
                return( getCountHighSpeedDI1());            
            case 2:
                return( getCountHighSpeedDI2());            
            case 3:
                return( getCountHighSpeedDI3());
            case 4:
                return( getCountHighSpeedDI4());            
            case 5:
                return( getCountHighSpeedDI5());            
            case 6:
                return( getCountHighSpeedDI6());            
            case 7:
                return( getCountHighSpeedDI7());
            case 8:            
                return( getCountHighSpeedDI8());
            default:
               return(-1); 
        }        
    }    
   
    public byte[] copyBytes()
    {
        // Returns the bytes of the last status message that passed the marker check.
        return( getIoStatus().copyBytes());
    }   
    
    public boolean hasFirstUpdate()
    {
        // This becomes true only after one message has been fully parsed, and nothing here sets it
        // back to false.
        return (firstUpdate);
    }
   
  ////////////////////////////////
  
  private boolean firstUpdate = false; 
      
  /**
   * Shared by every instance. Rollover traces, large-delta traces and dropped-message notes all go
   * to this one log.
   */
  public static Log counterLog = Log.getLog("nrio.counter");

}
