// Stand-in for the framework's fox backup job (com.tridium.backup.BFoxBackupJob): a station job
// that posts a backup of the station to a file of the workbench that submitted it, over that
// workbench's fox session. The stand-in station has no fox clients to post to, so the job fails.
package com.tridium.backup;

import java.io.IOException;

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
    throw new IOException("no fox session " + getPostSessionId() + " to post the backup to");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxBackupJob.class);
}
