package com.tridium.nd;

import com.tridium.fox.message.FoxMessage;
import com.tridium.sys.metrics.BISubLicenseable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BIcon;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Station proxy for a remote Edge Lite device. It accepts only connections whose hello reports the
 * Edge Lite platform level, and lets each remote hostId be held by at most one instance at a time.
 */
@NiagaraType
public final class BNiagaraEdgeLiteStation extends BNiagaraStation implements BISubLicenseable
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraEdgeLiteStation.class);

  @Override
  public String getLicenseKeyPrefix()
  {
    return NIAGARA_EDGE_LITE_LEVEL;
  }

////////////////////////////////////////////////////////////////
// Station
////////////////////////////////////////////////////////////////
  
  /**
   * The device component is being stopped.
   */
  public void stopped()
    throws Exception
  {
    // Frees every hostId this station claimed so another station can take it; removing by value
    // also covers a station whose hostId is not known here.
    hostIdsInUse.values().removeIf(station -> station == this);
    super.stopped();
  }

////////////////////////////////////////////////////////////////
// Client connection processing
////////////////////////////////////////////////////////////////
  
  /**
   * Called when the client connection is opened.  Here we
   * are peeking at the remote host's hello to try to enforce
   * the following rules:
   *   * we must see Niagara Edge Lite level else throw exception
   *   * each device uses a unique remote hostId
   */
  public void clientOpened()
  {
    FoxMessage hello = getClientConnection().session().getRemoteHello();

    // Niagara Edge Lite level
    String remotePlatformType = hello.getString("niagaraPlatformType", null);
    // A missing platform type gives null here, which never equals the level, so such a remote is
    // rejected too.
    if(!NIAGARA_EDGE_LITE_LEVEL.equals(remotePlatformType))
    {
      throw new LocalizableRuntimeException("niagaraDriver", "niagaraEdgeLite.illegalConnection", new Object[] { remotePlatformType, NIAGARA_EDGE_LITE_LEVEL } );
    }
   
    // ensure unique hostId
    String remoteHostId = hello.getString("hostId", "unknown");
    // A remote with no hostId in its hello is keyed as "unknown", so two such remotes count as the
    // same host.
    BNiagaraEdgeLiteStation existing = hostIdsInUse.putIfAbsent(remoteHostId, this);
    // The hostId is checked and claimed in one atomic step, so only one station can become its
    // owner.
    if (existing != null && existing != this)
    {
      throw new LocalizableRuntimeException("niagaraDriver", "niagaraEdgeLite.duplicateHostId", new Object[] { existing.getStationName() } );
    }

    // Runs only after both checks pass; a thrown exception keeps the base class from completing
    // the open.
    super.clientOpened();
  }

////////////////////////////////////////////////////////////////
// Factory Helper
////////////////////////////////////////////////////////////////

  /**
   * If the remote supports Niagara Edge Lite, we return
   * a new Edge Lite station instance.
   */
  public static BNiagaraStation getSuitableNiagaraStationInstance(final FoxMessage remoteHello)
  {
    // Falls back to a plain station when there is no hello, the remote is not Edge Lite, or the
    // licensed Edge Lite limit is zero.
    if ( ( null != remoteHello ) && NIAGARA_EDGE_LITE_LEVEL.equals( remoteHello.getString( "niagaraPlatformType", null ) ) && ( getEdgeLiteLicenseLimit() > 0 ) )
    {
      return new BNiagaraEdgeLiteStation();
    }
    else
    {
      return new BNiagaraStation();
    }
  }

  /**
   * Reads the licensed Edge Lite device limit once and caches it; -1 means not yet read. "none"
   * means unlimited, and any failure, such as a missing feature or a non-numeric value, caches 0,
   * which disables Edge Lite stations.
   */
  private static int getEdgeLiteLicenseLimit()
  {
    if( edgeLiteLicenseLimit < 0 )
    {
      try
      {
        Feature feature = Sys.getLicenseManager().getFeature( "tridium", "niagaraDriver" );
        // A throwaway instance supplies the license key prefix for the "device.limit" key.
        String val = feature.get( BISubLicenseable.getLicenseKey( new BNiagaraEdgeLiteStation(), "device.limit" ), "0" );
        if( "none".equals( TextUtil.toLowerCase( val ) ) )
        {
          edgeLiteLicenseLimit = Integer.MAX_VALUE;
        }
        else
        {
          edgeLiteLicenseLimit = Integer.parseInt( val );
        }
      }
      catch( Exception err )
      {
        edgeLiteLicenseLimit = 0;
      }
    }
    return edgeLiteLicenseLimit;
  }

  
////////////////////////////////////////////////////////////////
// UI 
////////////////////////////////////////////////////////////////
  @Override
  public BIcon getIcon()
  {
    return getClientConnection().getUseFoxs() ? SECURE_EDGE_LITE_ICON : EDGE_LITE_ICON;
  }

  public static final BIcon EDGE_LITE_ICON = BIcon.make("module://icons/x16/unused/modem.png");
  public static final BIcon SECURE_EDGE_LITE_ICON = BIcon.make(BNiagaraEdgeLiteStation.EDGE_LITE_ICON, BIcon.std("badges/lock.png"));
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private static final String NIAGARA_EDGE_LITE_LEVEL = "edgeLite1";
  /**
   * Not volatile or synchronized, so concurrent first calls may each read the license; they
   * compute the same value.
   */
  private static int edgeLiteLicenseLimit = -1;
  private static final Map<String, BNiagaraEdgeLiteStation> hostIdsInUse = new ConcurrentHashMap<String, BNiagaraEdgeLiteStation>();
}
