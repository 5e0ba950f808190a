/*
 * Keeps station records as BProviderStation properties on this component and serves them through
 * sessions that read, insert, update and delete those records. Each session operation takes a
 * per-station-name lock from the shared LockManager before it touches the component. Readers
 * receive copies marked fully resolved, so callers never hold the stored instance. Updates compare
 * station and network versions against the stored record. When commit is false, an update runs as
 * a dry run that only returns which parts would change.
 */
package com.tridium.nd.sysdef;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nre.util.Array;
import javax.baja.sys.Context;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * NiagaraNetwork Provider service,
 * used to maintain station records/versions.
 */
public class BBogProvider
  extends BSysDefProvider
{

//region /*+ ------------- BEGIN GENERATED CODE -------------- */
//region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBogProvider.class);

//endregion Type

//endregion /*+ ------------- END GENERATED CODE -------------- */

  @Override public void started() throws Exception
  {
    super.started();
    startup();
  }

  @Override public ProviderSession makeSession(Context base)
  {
    return new BogSession(this, base);
  }

  protected void loadStationNames(HashSet<String> inProvider)
  {
    // Only properties whose values are BProviderStation are collected, so other slots of this
    // component never count as stations.
    SlotCursor<Property> slots = getProperties();
    while (slots.next(BProviderStation.class))
      inProvider.add(slots.property().getName());
  }

  final LockManager stationLocks = new LockManager();
  /**
   * Hands out one ReentrantLock per station name, creating it on first demand and dropping it once
   * its holder releases it fully. All map access and all waiting happen under the map's monitor.
   */
  private static class LockManager
  {
    public LockManager() { }
    public void lock(String stationName)
    {
      ReentrantLock sLock = null;
      boolean wasInterrupted = false;
      try
      {
        synchronized (locks)
        {
          // Loops until this thread owns the lock. A missing entry is created already locked.
          // tryLock succeeds at once when the lock is free or already held by the current thread,
          // so nested calls such as doDelete calling doGetStation do not deadlock. Otherwise the
          // thread waits for the notifyAll in unlock and retries.
          while (true)
          {
            sLock = locks.get(stationName);
            if (sLock == null)
            {
              locks.put(stationName, sLock = new ReentrantLock());
              sLock.lock();
              return;
            }
            else if (sLock.tryLock())
            {
              return;
            }
            else  // lock is held by another thread...
            {
              try
              {
                locks.wait();
              }
              catch (InterruptedException x)
              {
                // An interrupt does not abort acquisition. It is remembered and restored once the
                // lock is obtained, so lock never returns without holding it.
                wasInterrupted = true;
              }
            }
          }
        }
      }
      finally
      {
        // restore interrupted status
        if (wasInterrupted)
          Thread.currentThread().interrupt();
      }
    }

    public void unlock(String stationName)
    {
      ReentrantLock sLock = null;
      synchronized (locks)
      {
        try
        {
          sLock = locks.get(stationName);
          // Unlocking a name with no entry throws NullPointerException, and notifyAll still runs
          // through finally.
          if (sLock == null)
            throw new NullPointerException();

          sLock.unlock();

          // The hold count belongs to the current thread, so the entry stays while nested holds
          // remain and is removed only on the outermost unlock. Waiters then find no entry and
          // create a fresh one.
          if (sLock.getHoldCount() == 0)
            locks.remove(stationName);
        }
        finally
        {
          locks.notifyAll();
        }
      }
    }
    private final HashMap<String, ReentrantLock> locks = new HashMap<>(19);
  }

  private static class BogSession
      extends ProviderSession
  {

    public BogSession(BBogProvider bog, Context base)
    {
      super(bog, base);
      this.bog = bog;
    }  

    public BProviderStation doGetStation(String stationName)
    {
      bog.stationLocks.lock(stationName);
      try
      {
        // Returns null when no slot has this name. Otherwise it returns a copy marked with all
        // resolve bits, so changes made by the caller do not reach the stored record.
        BProviderStation fromBog = (BProviderStation)bog.get(stationName);
        BProviderStation ps = null;
        if(fromBog != null)
        {
          ps = new BProviderStation();
          ps.copyFrom(fromBog);
          ps.setResolved(BResolveBits.ALL);
        }
        return ps;
      }
      finally
      {
        bog.stationLocks.unlock(stationName);
      }
    }

    public boolean isOpen()
    {
      return !isClosed;
    }  

    public void doClose()
    {
      isClosed = true;
    }  

    public Array<BTypeSpec> getServices(BINiagaraStation station)
    {
      checkClosed();
      BProviderStation ps = doGetStation(station.getStationName());
      // A station absent from the provider gives an empty type array rather than null.
      return ps == null ? new Array<>(BTypeSpec.class) : ps.getServiceTypes();
    }

    public String[] doGetRoleRefs(BINiagaraStation station, BStationRole role)
    {
      BProviderStation ps = doGetStation(station.getStationName());
      return ps == null ? new String[0] : ps.getStationRefs(role);
    }

    protected BProviderStation doRead(String stationName)
    {
      bog.stationLocks.lock(stationName);
      try
      {
        return super.doRead(stationName);
      }
      finally
      {
        bog.stationLocks.unlock(stationName);
      }
    }

    protected void doInsert(BProviderStation station)
        throws SysDefException
    {
      bog.stationLocks.lock(station.getStationName());
      try
      {
        BProviderStation toInsert = new BProviderStation();
        toInsert.copyFrom(station);
        // The copy becomes a new slot named by the station name. An existing slot of that name
        // raises DuplicateSlotException, which is reported as a key violation.
        bog.add(toInsert.getStationName(), toInsert, 4);
      }
      catch(DuplicateSlotException dse) 
      {
        throw new SysDefException("Cannot insert station: station already exists (key violation) - " + station);
      }
      catch(Exception x)
      {
        x.printStackTrace();
        throw new SysDefException("Cannot insert station: " + station, x);
      }
      finally
      {
        bog.stationLocks.unlock(station.getStationName());
      }
    }

    protected BResolveBits doUpdate(BProviderStation station, BResolveBits toUpdate, boolean commit)
        throws SysDefException
    {
      BProviderStation ps = null;
      bog.stationLocks.lock(station.getStationName());
      try
      {
        try
        {
          // An empty update request returns at once without reading the record.
          if(toUpdate.equals(BResolveBits.NONE))
          {
            return BResolveBits.NONE;
          }

          // check if rec exists
          if((ps = read(station.getStationName())) == null)
            throw new NoSuchSlotException("");

          // only proceed if the given versions are newer than the stored ones
          boolean stationStale = station.getStationVersion().newerThan(ps.getStationVersion());
          boolean networkStale = station.getNetworkVersion().newerThan(ps.getNetworkVersion());
          // Example: if the stored station version is older than the incoming one and the network
          // versions are equal, only stationStale is true, so at most the STATION bit can be
          // returned.
          if(!stationStale && !networkStale) return BResolveBits.NONE;

          // apply any updates if commit is true
          BResolveBits updatedBits = BResolveBits.NONE;
          if(stationStale && toUpdate.isBits(BResolveBits.STATION))
          {
            // With commit false the fields are left alone and only the bit is set, so callers can
            // ask which parts would change.
            if(commit)
            {
              ps.setAlias(station.getAlias());
              ps.setAddress(station.getAddress());
              ps.setFoxPort(station.getFoxPort());
              ps.setFoxsPort(station.getFoxsPort());
              ps.setHttpPort(station.getHttpPort());
              ps.setHttpsPort(station.getHttpsPort());
              ps.setNiagaraDaemonPort(station.getNiagaraDaemonPort());
              ps.setNiagaraDaemonSslPort(station.getNiagaraDaemonSslPort());
              ps.setServices(station.getServices());
              ps.setStationVersion(station.getStationVersion());
            }
            updatedBits = updatedBits.turnOn(BResolveBits.STATION);
          }
          if(networkStale && toUpdate.getBit(4))
          {
            if(commit)
            {
              ps.setSubordinates(station.getSubordinates());
              ps.setSupervisors(station.getSupervisors());
              ps.setNetworkVersion(station.getNetworkVersion());
            }
            updatedBits = updatedBits.turnOn(BResolveBits.network);
          }
          // This exception is thrown inside the try, so the catch below wraps it in a
          // SysDefException like any other failure.
          if(!toUpdate.isBits(updatedBits)) throw new IllegalStateException("updated bits should be subset of toUpdate.");

          if(commit)
          {
            // Resolve marks are cleared before the record replaces the stored slot value.
            ps.removeResolved();
            bog.set(ps.getStationName(), ps);
          }
          return updatedBits;
        }
        catch(NoSuchSlotException nss) { throw new SysDefException("Cannot update: station not in provider: " + station);} 
        catch(Exception x)
        {
          x.printStackTrace();
          throw new SysDefException("Cannot update station: " + station, x);
        }
      }
      finally
      {
        bog.stationLocks.unlock(station.getStationName());
      }
    }

    protected boolean doDelete(String stationName)
    {
      bog.stationLocks.lock(stationName);
      try
      {
        BProviderStation ps = doGetStation(stationName);
        // Returns false for an unknown name, and also, after printing the stack trace, when
        // removal throws.
        if (ps == null) return false;
        bog.remove(stationName);
        return true;
      }
      catch(Exception x)
      {
        x.printStackTrace();
      }
      finally
      {
        bog.stationLocks.unlock(stationName);
      }
      return false;
    }

    private boolean isClosed = false;
    private final BBogProvider bog;
  }

}
