package com.tridium.ddf.ui;

import java.util.Hashtable;

import javax.baja.naming.BOrd;
import javax.baja.sys.BajaException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.workbench.mgr.BAbstractManager;

/**
 * DdfMgrStateUtil keeps track of the state of a ddf device and point manager in terms of what job
 * was viewed previous to the close of the manager so that when the manager is opened again, the
 * user may do a learn directly from the previous job without having to run a doLearn.
 */
public class DdfMgrStateUtil
{
  /**
   * Protected constructor
   */
  protected DdfMgrStateUtil() {}

  /**
   * Saves off the state of the manager in the job currently used for the manager.
   *
   * @param mgr The device or point jobs manager which is being closed.
   */
  public static void saveState(BAbstractManager mgr)
  {
    // Only a job that lives in a component space is saved, since its nav ord is what gets set back
    // on reopening.
    if (mgr != null && mgr.getLearn() != null &&
        mgr.getLearn().getJob() != null &&
        mgr.getLearn().getJob().getComponentSpace() != null)
    {
      DdfMgrStateUtil.saveState(DdfMgrUtil.findDiscoveryHost(mgr), mgr.getLearn().getJob().getNavOrd());
    }
  }

  /**
   * Saves the ord of the last learn job for use on reopening.
   *
   * @param mgrHashKey The key with which the job will be associated.  A DiscoveryHost will be used for this.
   * @param navOrdOfLastLearn The nav ord of the last learn job.
   */
  protected static void saveState(Object mgrHashKey, BOrd navOrdOfLastLearn)
  {
    // Jobs are keyed by discovery host, so a later manager on the same host restores the job, and
    // a newer save replaces the older entry. A null key saves nothing.
    if (mgrHashKey != null)
      jobTable.put(mgrHashKey, navOrdOfLastLearn);
  }

  /**
   * This restores the state of the mgr for the last job that was used for its discovery host.
   *
   * @param mgr to restore the job for.
   */
  public static void restoreState(BAbstractManager mgr)
  {
    if (mgr != null && mgr.getLearn() != null)
      restoreState(mgr, jobTable.get(DdfMgrUtil.findDiscoveryHost(mgr)));
  }

  /**
   * Sets the job of the last learn back on the mgr.
   *
   * @param mgr          The device or point jobs manager to set the job back on
   * @param navOrdOfLastLearn The nav ord of the job that was last used.
   */
  protected static void restoreState(BAbstractManager mgr, BOrd navOrdOfLastLearn)
  {
    // Baja errors while setting the stored ord are ignored so the manager still opens; any other
    // exception is rethrown unchecked.
    try
    {
      if (navOrdOfLastLearn != null && mgr.getLearn() != null)
      {
        // Sets the job back on the mgr.
        mgr.getLearn().setJob(navOrdOfLastLearn);
      }
    }
    catch (BajaException ex)
    {
      // The stored job could not be restored, so it is ignored.
    }
    catch (BajaRuntimeException ex)
    {
      // The stored job could not be restored, so it is ignored.
    }
    catch (Exception ex)
    {
      // Something bad must have happened!
      throw new BajaRuntimeException(ex);
    }
  }

  /**
   * jobTable stores the BOrds of job components and as a key the discovery hosts for which they are used.
   */
  protected static Hashtable<Object, BOrd> jobTable = new Hashtable<>();
}
