package com.tridium.lonHoneywell;

import javax.baja.lonworks.BDynamicDevice;
import javax.baja.lonworks.BNetworkVariable;
import javax.baja.lonworks.londata.BLonPrimitive;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Dynamic device that flags itself in use through nviInUse
 * while a download or config write is running.
 */
public abstract class BHoneywellInUseDevice extends BDynamicDevice
{

///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHoneywellInUseDevice.class);

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  private static final int IN_USE_NUMBER = 10804;

///////////////////////////////////////////////////////////////
// In use handling
///////////////////////////////////////////////////////////////

  /** inheritDoc */
  public void beginDownload()
  {
    // The in-use flag is set before the base download starts and cleared only after it ends, so
    // the whole download, including its writes, runs with the device marked in use.
    setInUseNumber(IN_USE_NUMBER);
    super.beginDownload();
  }

  /** inheritDoc */
  public void endDownload()
  {
    super.endDownload();
    setInUseNumber(0);
  }

  /**
   * Set the InUse number
   */
  public void setInUseNumber(int inUseNumber)
  {
    // Requires a child named nviInUse that is a BNetworkVariable, otherwise the cast fails.
    BNetworkVariable nv = (BNetworkVariable)get("nviInUse");
    nv.setLonInt("inUse", inUseNumber, null);
  }

  /**
   * Get the In use number
   */
  public int getInUseNumber()
  {
    BNetworkVariable nv = (BNetworkVariable)get("nviInUse");
    // The primitive is read as a double and truncated to int.
    return (int)((BLonPrimitive)nv.get("inUse")).getDataAsDouble();
  }

  /**
   * Mark the device in use for a config write, unless a download already did
   */
  public void beginConfigWrite()
  {
    // A config write during a download leaves the flag alone, so its end does not clear the mark
    // the download still needs; endDownload clears it.
    if (!isDownLoadInProgress()) {
      setInUseNumber(IN_USE_NUMBER);
    }
  }

  /**
   * InUse should not remain active
   */
  public void endConfigWrite()
  {
    if (!isDownLoadInProgress()) {
      setInUseNumber(0);
    }
  }


}
