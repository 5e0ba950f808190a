package com.tridium.platform.daemon.file;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonClientEncodingInfo;

import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCachedDaemonFileSpace is a daemon file space of one session that keeps what it learns of the
 * daemon's files in a store cache, so a walk over many files asks the daemon once per directory.
 * When it carries encoding info, files are read within that info's PBE transaction.
 */
public class BCachedDaemonFileSpace
  extends BDefaultDaemonFileSpace
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCachedDaemonFileSpace.class);

  public BCachedDaemonFileSpace(BDaemonSession session, DaemonClientEncodingInfo encodingInfo)
  {
    this.session = session;
    this.encodingInfo = encodingInfo;
  }

  @Override
  public BDaemonSession getDaemonSession() { return session; }

  /**
   * The encoding info of the PBE transaction files are read in, or null.
   */
  public DaemonClientEncodingInfo getEncodingInfo() { return encodingInfo; }

  public StoreCache getCache() { return cache; }

  /**
   * A cached store unless the policy forces a fetch.
   */
  @Override
  public BIFileStore findStore(FilePath path, BCacheAccessPolicy policy)
  {
    try
    {
      return findStore(cache, path, false, false, policy);
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

  private final BDaemonSession session;
  private final DaemonClientEncodingInfo encodingInfo;
  private final StoreCache cache = new StoreCache();
}
