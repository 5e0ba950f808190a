// Stand-in for the backup module's fox channel (com.tridium.backup): a station asks another
// station for a backup of itself over a circuit; the other station zips its station folder (as
// its backup service does) into the circuit. The backup service puts the channel among the fox
// channels when it starts.
package com.tridium.backup;

import java.io.InputStream;
import java.io.OutputStream;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.backup.BBackupService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBackupChannel
  extends BFoxChannel
{
  public BBackupChannel() { super("backup"); }

  /** The other station's backup (a distribution zip), as it streams in; histories left out unless asked for. */
  public InputStream backup(boolean includeHistory) throws Exception
  {
    FoxCircuit c = openCircuit("backup");
    FoxMessage req = new FoxMessage();
    req.add("includeHistory", includeHistory);
    c.writeMessage(req);
    c.flush();
    return c.getInputStream();
  }

  public void circuitOpened(FoxCircuit c) throws Throwable
  {
    if (!c.command.equals("backup")) throw new InvalidCommandException(c.command);
    c.readMessage();
    OutputStream out = c.getOutputStream();
    try
    {
      BBackupService svc = Sys.getServices(BBackupService.TYPE).length > 0 ? (BBackupService)Sys.getService(BBackupService.TYPE) : new BBackupService();
      svc.zip(null, out, false);
      out.flush();
    }
    finally
    {
      c.close();
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupChannel.class);
}
