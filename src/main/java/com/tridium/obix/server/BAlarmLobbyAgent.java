package com.tridium.obix.server;

import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.util.BadUriErr;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAlarmLobbyAgent
  extends BObject
  implements BIObixLobbyAgent
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  /**
   * Constructor
   */
  public BAlarmLobbyAgent()
  {
  }

  /**
   * getType
   */
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BAlarmLobbyAgent.class);

////////////////////////////////////////////////////////////////
// encodeLobbyChild
////////////////////////////////////////////////////////////////  

  /**
   * No children in the root alarm lobby.
   */  
  public void encodeLobbyChild(ObixEncoder encoder, Context cx)
  {
  }
  
////////////////////////////////////////////////////////////////
// resolve
////////////////////////////////////////////////////////////////
  
  /**
   * getLobbyName
   */
  public String getLobbyName()
  {
    return LOBBY_NAME;
  }
  
  /**
   * This method is invoked when a request is made to the oBIX uri:
   * obix/alarm
   */
  public OrdTarget resolve(String uri, Context cx)
  {
    // Right now we only support URIs that lead to an individual alarm
    // uri form is /alarm/<uuid>/~ack or /alarm/<uuid>
    try
    {
      // Searching from index 1 skips the leading slash, so "/<uuid>/~ack" splits into the uuid and
      // the "/~ack" tail.
      int separator = uri.indexOf('/', 1);
      String uuid = null;
      boolean ack = false;
      if (separator > 0)
      {
        uuid = uri.substring(1, separator);
        uri = uri.substring(separator);
        // Any tail containing "ack" marks the request as the acknowledge operation rather than a
        // plain read of the alarm.
        ack = uri.indexOf("ack") >= 0;
      }
      else
        uuid = uri.substring(1);
        
      // A malformed uuid throws here and is reported as a bad uri by the outer catch.
      BUuid uid = (BUuid)BUuid.DEFAULT.decodeFromString(uuid);
      BAlarmDatabase db = getDb();
      // The connection is closed by try-with-resources even when the record is missing and the
      // error is thrown.
      try (AlarmDbConnection conn = db.getDbConnection(null))
      {
        BAlarmRecord rec = conn.getRecord(uid);
        if (rec == null)
          throw new BadUriErr("UUID not found: " + uuid);
  
        // resolve the alarm space and wrap the record for encoding
        BOrd ord = BOrd.make("alarm:");
        // The record is wrapped against the resolved alarm space so the returned target has a
        // station-rooted base.
        OrdTarget target = ord.resolve(Sys.getStation(), cx);
        return new ObixTarget(target, new BAlarmWrapper(rec, ack));
      }
      catch (BadUriErr x)
      {
        throw x;
      }
      catch (Exception x)
      {
        throw new BajaRuntimeException("Cannot resolve alarm: " + uuid, x);
      }
    }
    catch (BadUriErr | BajaRuntimeException x)
    {
      throw x;
    }
    catch (Exception x)
    {
      // Remaining failures come from parsing the uri and leave as a plain BadUriErr.
      throw new BadUriErr();
    }
  }
  
  private BAlarmDatabase getDb()
  {
    // The service and database are looked up once on first use and then cached in the public
    // fields.
    if (db == null)
    {
      service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      db = service.getAlarmDb();      
    }
    
    return db;
  }
  
////////////////////////////////////////////////////////////////
// static fields
////////////////////////////////////////////////////////////////
  
  public static String LOBBY_NAME = "alarm";

////////////////////////////////////////////////////////////////
//Attribute
////////////////////////////////////////////////////////////////
  
  public BAlarmDatabase db = null;
  public BAlarmService service = null;

}
