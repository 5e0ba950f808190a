// Stand-in for the framework's fox backup job (com.tridium.backup.BFoxBackupJob): a station job
// that posts a backup of the station (the backup service's zip of its folder) to a file of the
// workbench that submitted it, over that workbench's fox session (its file channel).
package com.tridium.backup;

import java.io.IOException;

import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.file.BFileChannel;
import com.tridium.fox.sys.file.BFoxFileStore;

import javax.baja.backup.BBackupService;
import javax.baja.file.FilePath;
import javax.baja.job.BSimpleJob;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxBackupJob extends BSimpleJob
{
  public static final Property postSessionId = newProperty(0, "", null);
  public static final Property postPath = newProperty(0, "", null);

  public String getPostSessionId() { return getString(postSessionId); }
  public void setPostSessionId(String v) { setString(postSessionId, v, null); }
  public String getPostPath() { return getString(postPath); }
  public void setPostPath(String v) { setString(postPath, v, null); }

  public void run(Context cx) throws Exception
  {
    FoxSession session = Fox.getSession(getPostSessionId());
    if (session == null) throw new IOException("no fox session " + getPostSessionId() + " to post the backup to");
    BFileChannel chan = ((BFoxConnection)session.conn()).getChannels().getFileChannel();
    FilePath path = new FilePath(getPostPath());
    chan.makeFile(cx, path);
    ((BBackupService)Sys.getService(BBackupService.TYPE)).zip(this, chan.write(new BFoxFileStore(null, path)), true);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxBackupJob.class);
}
