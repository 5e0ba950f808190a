/*
 * Asks the target platform to delete one file whose path is stored as an ord. The constructors
 * that take a file or a path mark the instance local. An instance made with the no-arg constructor
 * starts as a proxy, because the flag is a plain field and not a property. A proxy must be turned
 * into a local instance by makeLocalInstance before getTransferElements or getProcessingFlags is
 * called, or those methods throw.
 */
package com.tridium.install.installable;

import com.tridium.install.BDaemonPlatform;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.DeleteFileTransferMessageElement;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An installable that deletes a file on the target platform.
 */
public class BDeleteFileInstallable extends BInstallable
{

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeleteFileInstallable.class);

  //endregion Type

  /**
   * Nothing to see here
   */
  public BDeleteFileInstallable()
  {
  }

  /**
   * Create a Delete Installable from a file
   */
  public BDeleteFileInstallable(BIFile pFile)
  {
    setInstallableFileOrd(pFile.getOrdInSession());
    // Only these two constructors set the flag, so decoded copies remain proxies.
    localInstance = true;
    setInstallableName(pFile.getFilePath().getBody());
  }

  public BDeleteFileInstallable(FilePath pPath)
  {
    // The path becomes the ord's last query, which getTransferElements and makeLocalInstance read
    // back by parsing.
    setInstallableFileOrd(BOrd.make(pPath));
    localInstance = true;
    setInstallableName(pPath.getBody());
  }
  /**
   * Nothing here to clean up
   */
  public void close()
  {
  }

///////////////////////////////////////////////////////////////
// BInstallable
///////////////////////////////////////////////////////////////
  /**
   * Create an array of Message Elements: a single delete element
   * for the file path, or none if the ord is null
   */
  public FileTransferMessageElement[] getTransferElements(BDaemonPlatform target,
                                                          StoreCache pCache,
                                                          ICancelHint cancelHint,
                                                          DaemonSessionTaskListener taskListener)
  {
    if (!localInstance)
      throw new IllegalStateException("illegal call on proxy instance of BDeleteFileInstallable");

    // A null ord yields an empty array, so nothing is deleted.
    if (getInstallableFileOrd().isNull())
      return new FileTransferMessageElement[0];

    // The last parsed query is cast to FilePath; an ord that ends in another kind of query throws
    // ClassCastException.
    OrdQuery[] q = getInstallableFileOrd().parse();
    return new FileTransferMessageElement[] {
       new DeleteFileTransferMessageElement(
          (FilePath)q[q.length - 1],
          target.getDaemonSession().getFileSpace())
    };
  }

  /**
   * Return standard (zero) processing flags
   */
  public long getProcessingFlags(BDaemonPlatform targetPlatform, DaemonSessionTaskListener taskListener)
  {
    if (!localInstance)
      throw new IllegalStateException("illegal call on proxy instance of BDeleteFileInstallable");

    return 0L;
  }

  public BInstallable makeLocalInstance()
  {
    if (localInstance)
      return this;
    try
    {
      OrdQuery[] q = getInstallableFileOrd().parse();
      // The new instance takes its installable name from the path body.
      return new BDeleteFileInstallable((FilePath)q[q.length - 1]);
    }
    catch (RuntimeException re)
    {
      // Prints the ord before rethrowing, so a parse or cast failure shows which ord caused it.
      System.out.println("ord: " + getInstallableFileOrd());
      throw re;
    }
  }

  /**
   * Return an Icon
   */
  public BIcon getIcon()
  {
    return icon;
  }

  private boolean localInstance = false;
  private static final BIcon icon = BIcon.std("delete.png");
}
