/*
 * Fox channel named "time" whose one command is the gettimezones circuit, over which the client
 * would receive bytes on the input stream. The server half always throws
 * UnsupportedOperationException, and process rejects every request command.
 */
package com.tridium.platform.fox;

import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import java.io.InputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

public class BTimeChannel
  extends BFoxChannel
{    
  public BTimeChannel()
  {
    super("time");
  }

  public FoxResponse process(FoxRequest request)
    throws Exception
  {
    String command = request.command;
    
    throw new InvalidCommandException(command);
  }
  
  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    String command = circuit.command;
    if (command == "gettimezones") gettimezones(circuit);
    else
      throw new InvalidCommandException(command);      
  }

  public InputStream gettimezones()
    throws Exception
  {
    if (isTraceOn()) trace("c:gettimezones");

    // the timezones download is unavailable from Niagara 4.0 stations on
    Version remoteBajaVersion = (Version)getFoxSession().fw(404, "baja", "rt", null, null);
    // The download is refused when the remote version compares at or above 4.0. A null version
    // skips this check, and the circuit is opened.
    if( (remoteBajaVersion != null) && (remoteBajaVersion.compareTo(new Version("4.0")) != -1) )
    {
      throw new UnsupportedOperationException("timezones.jar does not exist in Niagara 4.0");  
    }
    
    FoxCircuit circuit = openCircuit("gettimezones");
    
    return circuit.getInputStream();
  }

  public void gettimezones(FoxCircuit circuit) throws Exception
  {
    if (isTraceOn()) trace("s:gettimezones");

    // This handler throws whatever the client sent, so no timezone data is ever written to the
    // circuit.
    throw new UnsupportedOperationException("timezones.jar does not exist in Niagara 4.0");  
  }   

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeChannel.class);
}
