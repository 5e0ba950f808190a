package com.tridium.obix.server;

import com.tridium.obix.util.Obj;

import java.util.StringTokenizer;

import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BCapacity;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The obixs::HistoryAppend will update a History by append records.  
 * If the History doesn't exist, the History will be created.
 *
 */
@NiagaraType 
public class BObixHistoryAppend
  extends BObject
  implements BIObixEncodable, BIObixInvocable
{

  // type info
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BObixHistoryAppend.class);

  public BObixHistoryAppend(BIHistory history)
  {
    this(history, null);    
  }
  
  public BObixHistoryAppend(BIHistory history, OrdQuery query)
  {
    this.history = history;
  }
    
  public BObixHistoryAppend(String uri)  
  {
    this.uri = uri;
  }
  
  
////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////


  /**
   * The encoder calls this method in oBIX when it 
   * encounters a BIObixEncodable.  Writes the append
   * operation with the current href.
   */   
  public void encode(ObixEncoder out, Context cx)
  {
    Obj obj = new Obj();
    obj.initOp("append", "obix:HistoryAppendIn", "obix:HistoryAppendOut");
    obj.setHref(out.getHref());
    obj.write(out, false);    
  }  
  

////////////////////////////////////////////////////////////////
// BIObixInvocable
////////////////////////////////////////////////////////////////

  /**
   * When this op is invoked on the serverside the server caller 
   * will supply a decoder to read the input args from, and an
   * encoder to write the result to.  It is up this method's
   * implementation to read the inputs from the decoder, and
   * write the output to the encoder.
   */  
  public void invoke(ObixDecoder in, ObixEncoder out)
  {
    Obj obj = new Obj().setIs("obix:HistoryAppendOut");
    // DEFAULT is used as the lower bound when the history is new, so the first appended timestamp
    // only has to be after it.
    BAbsTime existingLastTS = BAbsTime.DEFAULT;
    
    BHistoryService service = (BHistoryService) Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    try
    {
      
      HistorySpaceConnection conn = db.getConnection(null);
      
      try
      {
        int numAdded = 0;
        int ndx = 0;
        BAbsTime previousTS = BAbsTime.DEFAULT;
        in.setDebug(true);
        
        BComponent appendRecords = (BComponent)in.decode();
        BComplex data = (BComplex)appendRecords.get("data");
      
        SlotCursor<Property> c = data.getProperties();
        
        // Lets validate all records before adding
        // we are going to add a bonus rule that timestamps order must be in ascending order also
        BHistoryId newId = null;
        BValue firstValue = null;
        Type valueType = null; 
        
        // If we know the history, we better get the record type
        if (history == null)
        {
          // We don't have the history, so we must make one
          if (out.isDebug())
            System.out.println("create history from uri " + uri);
          
          // The uri would be "StationName/HistoryName"
          
          StringTokenizer st = new StringTokenizer(uri, "/");
          String stationName = st.nextToken();
          String historyName = st.nextToken();
          
          int hndx = historyName.indexOf('|');
          // Anything from the first '|' on is dropped from the history name; a '|' at index 0 is
          // kept.
          if (hndx > 0)
          {
            historyName = historyName.substring(0, hndx);
          }
          newId = BHistoryId.make(stationName, historyName);
            
          // A history may only be created under this station's own name.
          if (!stationName.equals(Sys.getStation().getStationName()))
          {
            throw new IllegalArgumentException("History name must match station name");
          }
          else if (!c.next())
          {
            throw new IllegalArgumentException("List of append records is empty!");            
          }
          else if (conn.exists(newId))
          {
            // An existing history keeps its own record type, and appends must follow its last record
            history = conn.getHistory(newId);
            // Every record is validated, so start again from the first one
            c = data.getProperties();
          }
          else
          {
            // The history is made from the first record once all records check out
            BComplex addRec = (BComplex)c.get();
            // The first record's value type decides the record type of the new history.
            BAbsTime ts = (BAbsTime) addRec.get("timestamp");
            BValue v = addRec.get("value");
        
            if ((ts == null) || (v == null))
              throw new IllegalArgumentException("Append record " + 0 + " does not have proper format");
            firstValue = v;
            valueType = v.getType();
            previousTS = ts;
            // The first record was already taken off the cursor, so validation continues from
            // index 1 with its timestamp as the previous one.
            ndx++;            
          }
        }
        if (history != null)
        {
          rec = (BHistoryRecord) history.getRecordType().getInstance();
          valueType = rec.get("value").getType();
          // Find the existing last timestamp
          existingLastTS = conn.getLastTimestamp(history);
        }

        
        while(c.next())
        {
          BComplex addRec = (BComplex)c.get();
          BAbsTime ts = (BAbsTime) addRec.get("timestamp");
          BValue v = addRec.get("value");
          
          // Check we have a proper record
          if ((ts == null) || (v == null))
            throw new IllegalArgumentException("Append record " + ndx + " does not have proper format");

          // Appended records must be strictly later than the history's existing last record.
          if (!ts.isAfter(existingLastTS))
            throw new IllegalArgumentException("Append record " + ndx + " timestamp is before existing last timestamp");
          
          // Timestamps must strictly increase, so two records with the same time are rejected.
          if (!ts.isAfter(previousTS))
            throw new IllegalArgumentException("Append record " + ndx + " timestamp is out of order");
            
          v = toRecordValue(v);
          // Value types must match exactly; subtypes are rejected.
          if (v.getType() != valueType)     
            throw new IllegalArgumentException("Append record " + ndx + " value type [" + v.getType() + 
                                                "] does not match history type [" + valueType + ']');
          previousTS = ts;          
          ndx++;
        }
        
       
        // All the records check out, lets add them
        if (history == null)
          history = makeHistory(conn, newId, firstValue);
        // Have to make a new cursor
        c = data.getProperties(); 
        
        while(c.next())
        {
          BComplex addRec = (BComplex)c.get();
          BAbsTime ts = (BAbsTime) addRec.get("timestamp");
          BValue v = addRec.get("value");
          // One record instance is reused for every append, with its timestamp and value
          // overwritten each time.
          rec.setTimestamp(ts);
          rec.set("value", toRecordValue(v));
          conn.append(history, rec);
          numAdded++;
          BAbsTime newEnd = ts;
        }
        
 
        // Return results
        obj.setHref(out.getHref());
        obj.write(out, true);

        // The reported start, end and count are read back from the database after the append, not
        // computed from the input.
        BAbsTime newStart = conn.getFirstTimestamp(history);
        BAbsTime newEnd = conn.getLastTimestamp(history);
        int newCount = conn.getRecordCount(history);
        
        obj.initInt("numAdded", numAdded).write(out, false);
        obj.initInt("newCount", newCount).write(out, false);      
        obj.initAbstime("newStart", newStart).write(out, false);
        obj.initAbstime("newEnd", newEnd).write(out, false);
        obj.reset().endElem(out);
      }
      finally
      {
        if (conn != null)
          conn.close();
      }      
    }
    catch(Exception e)
    {
      // Any error is written to the encoder as the operation's result instead of being thrown to
      // the caller.
      e.printStackTrace();
      out.encode(e);
    }
       
  }
  
  
  /**
   * Integer values are stored as enums in an enum record.
   */
  private BValue toRecordValue(BValue v)
  {
    if ((v instanceof BInteger) && (rec instanceof BEnumTrendRecord))
      return BDynamicEnum.make(((BInteger)v).getInt());
    return v;
  }

  private BIHistory makeHistory(HistorySpaceConnection conn, BHistoryId historyId, BValue v)
  {

    BHistoryConfig config = new BHistoryConfig(); 
    // Created histories have unlimited capacity.
    config.setCapacity(BCapacity.UNLIMITED);  
    config.setId(historyId);   

    Type t = v.getType();
    
    //
    // Guess at most derived record type to make
    //
    if (rec == null)
    {
      if (t.is(BDouble.TYPE))
      {
        rec = new BNumericTrendRecord();
      }
      else if (t.is(BBoolean.TYPE))
      {
        rec = new BBooleanTrendRecord();
      }
      else if (t.is(BInteger.TYPE))
      {
        // Integer values are assumed to be enums
        rec = new BEnumTrendRecord();
      }
      else  // Must be BString
      {
        rec = new BStringTrendRecord();
      }
    } 
 
    
    config.setRecordType(rec.getType().getTypeSpec());
    
    // Create if need be
    if (!conn.exists(historyId)) 
    {       
      conn.createHistory(config);
    }
 
    return conn.getHistory(historyId);    
  }
  
 
  
  BIHistory history = null;
  BHistoryRecord rec = null;   
  String uri = null;
}
