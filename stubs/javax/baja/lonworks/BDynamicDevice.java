// Stand-in for the LonWorks driver framework's dynamic device: a device whose network variables come from its interface file; downloads and configuration writes go to it (javax.baja.lonworks).
package javax.baja.lonworks;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDynamicDevice extends BLonDevice
{
  public void beginDownload() { downloading = true; }
  public void endDownload() { downloading = false; }
  public boolean isDownLoadInProgress() { return downloading; }

  public void beginConfigWrite() {}
  public void endConfigWrite() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicDevice.class);

  private volatile boolean downloading;
}

