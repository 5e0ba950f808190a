package com.tridium.nd.schedule;

import com.tridium.data.BToDataTable;
import com.tridium.data.DataTableDecoder;
import com.tridium.data.DataTableEncoder;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.driver.schedule.BScheduleDeviceExt;
import javax.baja.driver.schedule.BScheduleExport;
import javax.baja.driver.schedule.BScheduleImportExt;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

/**
 * BNiagaraScheduleDeviceExt provides the ScheduleDeviceExt for 
 * Niagara-to-Niagara communication.  It uses a private Fox protocol
 * to talk to the remote station.  This supports communications
 * to an NiagaraAX station.
 */
public class
  BNiagaraScheduleDeviceExt
  extends BScheduleDeviceExt
  implements BFoxClientConnection.Interest, BINiagaraDeviceExt
{

////////////////////////////////////////////////////////////////
// Action "submitDiscoveryJob"
////////////////////////////////////////////////////////////////

  public static final Action submitDiscoveryJob = newAction(4, null);

  public BOrd submitDiscoveryJob() { return (BOrd)invoke(submitDiscoveryJob, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /** Type for this object. */
  public static final Type TYPE = Sys.loadType(BNiagaraScheduleDeviceExt.class);

////////////////////////////////////////////////////////////////
// FoxClientSession callbacks
////////////////////////////////////////////////////////////////  

  /**
   * Called when the client is opened.
   */
  @Override
  public void clientOpened()
  {
  }

  /**
   * Called when the client is closed.
   */
  @Override
  public void clientClosed()
  {
  }

////////////////////////////////////////////////////////////////
// Discovery 
////////////////////////////////////////////////////////////////  
  
  /**
   * Open the connection as a temporary interest, learn the
   * schedules of the remote station and return them as a table.
   * The connection interest is released afterwards.  Failures
   * are logged and rethrown as runtime exceptions.
   */
  public BITable<?> discover()
  {   
    try
    {
      openConnection(this);
      
      FoxRequest req = new FoxRequest(getChannel(), "learn");
      FoxResponse res = send( req );
      
      return decodeTable(res);
    }
    catch (RuntimeException x) 
    { 
      log.log(Level.SEVERE, "schedule", x);
      throw x; 
    }
    catch (Exception x) 
    { 
      log.log(Level.SEVERE, "schedule", x);
      throw new BajaRuntimeException(x); 
    }
    finally
    {
      try
      {
        closeConnection(this);
      }
      catch (Exception x) { x.printStackTrace(); }
    }
  }
  
  /**
   * Submit a learn job for the schedules of the remote station.
   */
  public BOrd doSubmitDiscoveryJob(Context cx)
  {        
    // return the discovery job submitted onto the system coordinator
    return new BNiagaraScheduleLearnJob(this).submit(cx);
  }
  
  /**
   * Channel to use to communicate with device.
   */
  public String getChannel()
  {
    return "schedule";
  }  

  /**
   * Make export for this device.
   */
  public BScheduleExport makeExport(String sid)
  {
    return new BNiagaraScheduleExport(sid);
  }   
  
  /**
   * Make import ext for this device.
   */
  public BScheduleImportExt makeImportExt()
  {
    return new BNiagaraScheduleImportExt();
  }  
  
////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////  
  
  /**
   * Called when the server open callback is received.  This
   * is a no-op.
   */
  @Override
  public void serverOpened()
  {
  }

  /**
   * Called when the server close callback is received.  This
   * is a no-op.
   */
  @Override
  public void serverClosed()
  {
  }

////////////////////////////////////////////////////////////////
// Message Utils
////////////////////////////////////////////////////////////////  

  ///////////////////////////////////////////////////////////////
  // Decode
  ///////////////////////////////////////////////////////////////  

  /**
   * Decode the "table" blob parameter as a
   * BITable using the data table format.
   */
  protected static BITable<?> decodeTable(FoxMessage msg)
    throws Exception
  {
    byte[] b = msg.getBlob("table", null);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
    return DataTableDecoder.decode(in);
  }
  
  /**
   * Serialize the specified BTable and store the results in the 
   * "table" blob parameter.  The table is serialized using the 
   * binary data table format.
   */
  protected static void encode(FoxMessage msg, BITable<?> table)
    throws Exception
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);
    DataTableEncoder.encode(BToDataTable.toDataTable(table), dout, null);
    msg.add("table", bout.toByteArray());
  }
    
  /**
   * Return the "supervisor" parameter as a BAbstractSchedule.  A null blob 
   * should be interpreted as a null return.
   */
  protected static BAbstractSchedule getSupervisor(FoxMessage msg)
    throws Exception
  {
    byte[] blob = msg.getBlob("supervisor", null);
    if (blob != null) return (BAbstractSchedule)deserialize(blob);
    return null;
  }

  /**
   * Return the "supervisorVersion" parameter decoded as a BAbsTime.
   */
  protected static BAbsTime getSubordinateVersion(FoxMessage msg)
    throws Exception
  {
    String ver = msg.getString("supervisorVersion", null);
    if (ver == null) return BAbsTime.NULL;
    return (BAbsTime)BAbsTime.NULL.decodeFromString(ver);
  }
  
  /**
   * Return the "supervisorId" parameter as a String.
   */
  protected static String getSupervisorId(FoxMessage msg)
  {
    return msg.getString("supervisorId", null);
  }
  
  
  ///////////////////////////////////////////////////////////////
  // Encode
  ///////////////////////////////////////////////////////////////  

  /**
   * Set the "supervisor" parameter with
   * the specified BAbstractSchedule.
   */
  protected static FoxMessage setSupervisor(FoxMessage envelope, 
                                            BAbstractSchedule supervisor, 
                                            Version bogVersion)
    throws Exception
  {
    envelope.add("supervisor", serialize(supervisor, bogVersion));
    return envelope;
  }

  /**
   * Set the "supervisorVersion" parameter with the
   * specified BAbsTime encoded to an ASCII string.
   */
  protected static FoxMessage setSubordinateVersion(FoxMessage envelope, BAbsTime version)
    throws Exception
  {
    envelope.add("supervisorVersion", version.encodeToString());
    return envelope;
  }
  
  /**
   * Set the "supervisorId" parameter with the specified string.
   */
  protected static FoxMessage setSupervisorId(FoxMessage envelope, String id)
    throws Exception
  {
    envelope.add("supervisorId", id);
    return envelope;
  }
 
  
  
////////////////////////////////////////////////////////////////
// Networking
////////////////////////////////////////////////////////////////  

  /**
   * Release connection interest
   */
  void closeConnection(BFoxClientConnection.Interest i)
    throws Exception
  {
    BScheduleChannel ch = getClientChannel();
    BFoxClientConnection conn = ch.getClientConnection();
    conn.disengage(i);
  }  
  
  BScheduleChannel getClientChannel()
  {
    return (BScheduleChannel)((BNiagaraStation)getParent()).getClientConnection().getChannels().get(getChannel(), BScheduleChannel.TYPE);
  }

  /**
   * Get the ext for the specified supervisor id. 
   */
  BScheduleImportExt getExtForSupervisorId(String supervisorId)
  {     
    return getExt(supervisorId);  
  }

  /**
   * Open connection
   */
  BFoxClientConnection openConnection(BFoxClientConnection.Interest i)
    throws Exception
  {
    BScheduleChannel ch = getClientChannel();
    BFoxClientConnection conn = ch.getClientConnection();
    conn.engageNoRetry(i);
    return conn;
  }
  
  /**
   * Send a Fox synchronous request on the connections to
   * th remote station.  Return the FoxResponse or throw
   * an exception if things do not work.
   */
  FoxResponse send(FoxRequest req)
    throws Exception
  {
    FoxResponse res = null;
    BFoxClientConnection conn = null;
    try
    {
      BScheduleChannel ch = getClientChannel();
      conn = ch.getClientConnection();

      res = ch.sendSync(req);
      
      return res;
    }
    catch (Exception x)
    {
      log.log(Level.SEVERE, "schedule", x);
      try
      {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        req.dump(bo);
        log.severe("Request: \n" + new String(bo.toByteArray()));
      }
      catch (Exception e) {}
      
      throw x;
    }

  }
  
////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////  

  /**
   * Deserialize the byte[] to a BComponent.
   */
  private static BComponent deserialize(byte[] in)
    throws Exception
  {
    ByteArrayInputStream bin = new ByteArrayInputStream(in);
    return (BComponent)new ValueDocDecoder(bin).decodeDocument();
  }
  
  /**
   * Serialize the BComponent to a byte[].
   */
  private static byte[] serialize(BComponent c, Version bogVersion)
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ValueDocEncoder encoder = new ValueDocEncoder(out);
    if (bogVersion != null) encoder.getPlugin().setVersion(bogVersion);
    encoder.encodeDocument(c);
    return out.toByteArray();
  }

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////
      
  static Logger log = Logger.getLogger("niagaraDriver");
}
