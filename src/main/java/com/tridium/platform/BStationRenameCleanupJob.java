package com.tridium.platform;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.LocalSessionUtil;
import com.tridium.platform.daemon.message.DeleteStationMessage;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationRenameCleanupJob cleans up the old Station after a rename operation.
 */
public final class BStationRenameCleanupJob
    extends BSimpleJob
{

  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  /*------------------------------------------------------------
   BEGIN PROPERTY CODE - DO NOT CHANGE CODE BELOW THIS LINE
   ------------------------------------------------------------*/

  /**
   * Slot for the <code>oldStationName</code> property.
   * @see com.tridium.platform.BStationRenameCleanupJob#getOldStationName
   * @see com.tridium.platform.BStationRenameCleanupJob#setOldStationName
   */
  public static final Property oldStationName = newProperty(0, "", null);

  /**
   * Get the <code>oldStationName</code> property.
   * @see com.tridium.platform.BStationRenameCleanupJob#oldStationName
   */
  public String getOldStationName() { return getString(oldStationName); }

  /**
   * Set the <code>oldStationName</code> property.
   * @see com.tridium.platform.BStationRenameCleanupJob#oldStationName
   */
  public void setOldStationName(String v) { setString(oldStationName, v, null); }

////////////////////////////////////////////////////////////////
// Define
////////////////////////////////////////////////////////////////

   /**
   * @return The type of this class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationRenameCleanupJob.class);

  /*------------------------------------------------------------
   * END PROPERTY CODE - DO NOT CHANGE CODE ABOVE THIS LINE
   *------------------------------------------------------------*/
  
  ////////////////////////////////////////////////////////////////
  // Life Cycle
  ////////////////////////////////////////////////////////////////

  public void stationStarted()
      throws Exception
  {
    // The cleanup runs on its own thread so stationStarted returns at once and station startup is
    // not held up by the sleep, the removal or the job submission.
    new Thread(getType().toString())
    {
      public void run()
      {
        //First delay 100 millisecs for station startup
        try
        {
          // The 100 ms pause gives station startup time to finish before this job removes itself
          // and runs. An interrupt only skips the rest of the wait.
          Thread.sleep(100);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        //kill this job now
        getParent().asComponent().remove(BStationRenameCleanupJob.this.getName());

        //start up job
        submit(null);
      }
    }.start();
  }

  /**
   * Deletes the old station by communicating with the PlatformDaemon.
   * @param cx the context
   */
  public void run(Context cx)
      throws Exception
  {
    setProgress(50);

    //The station still has its old name, so the rename did not take place
    if (Sys.getStation().getStationName().equals(getOldStationName()))
    {
      throw new Exception("Cannot rename station; station files " + "must locked by another process.");
    }

    BDaemonSession daemon = LocalSessionUtil.getLocalSession();

    // The delete has to go through the local daemon session. Without one, the old station stays on
    // disk and the job fails.
    if (daemon != null)
    {
      daemon.sendMessage(new DeleteStationMessage(getOldStationName()));
    }
    else
    {
      throw new Exception("Could not rename Station. Please ensure Station is running from Platform!");
    }

    log().success("Station rename from " + getOldStationName() + " to " + Sys.getStation().getStationName()
        + " complete.");

    setProgress(100);
  }
  
}
