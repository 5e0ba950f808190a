package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.point.BPointChannel;

import java.util.Iterator;

import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameList;
import javax.baja.util.BTypeSpec;

/**
 * Component describing one station known to the SysDef provider: addresses, ports, services, the
 * stations it references by role, and version counters.
 */
@NiagaraType
@NiagaraProperty(
  name = "stationName",
  type = "String",
  defaultValue = "",
  flags = Flags.READONLY
)
@NiagaraProperty(name = "alias", type = "String", defaultValue = "", flags = Flags.READONLY)
@NiagaraProperty(
  name = "address",
  type = "String",
  defaultValue = "127.0.0.1",
  flags = Flags.READONLY
)
@NiagaraProperty(name = "foxPort", type = "int", defaultValue = "-1", flags = Flags.READONLY)
@NiagaraProperty(name = "foxsPort", type = "int", defaultValue = "-1", flags = Flags.READONLY)
@NiagaraProperty(name = "httpPort", type = "int", defaultValue = "-1", flags = Flags.READONLY)
@NiagaraProperty(name = "httpsPort", type = "int", defaultValue = "-1", flags = Flags.READONLY)
@NiagaraProperty(
  name = "niagaraDaemonPort",
  type = "int",
  defaultValue = "-1",
  flags = Flags.READONLY
)
@NiagaraProperty(
  name = "niagaraDaemonSslPort",
  type = "int",
  defaultValue = "-1",
  flags = Flags.READONLY
)
@NiagaraProperty(name = "services", type = "BNameList", defaultValue = "BNameList.DEFAULT", flags = Flags.HIDDEN | Flags.READONLY)
@NiagaraProperty(name = "subordinates", type = "BNameList", defaultValue = "BNameList.DEFAULT", flags = Flags.HIDDEN | Flags.READONLY)
@NiagaraProperty(name = "supervisors", type = "BNameList", defaultValue = "BNameList.DEFAULT", flags = Flags.HIDDEN | Flags.READONLY)
@NiagaraProperty(name = "stationVersion", type = "BSysDefVersion", defaultValue = "BSysDefVersion.DEFAULT", flags = Flags.HIDDEN | Flags.READONLY)
@NiagaraProperty(name = "networkVersion", type = "BSysDefVersion", defaultValue = "BSysDefVersion.DEFAULT", flags = Flags.HIDDEN | Flags.READONLY)
public class BProviderStation extends BComponent implements BINiagaraStation
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "stationName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>stationName</code> property.
   * @see #getStationName
   * @see #setStationName
   */
  public static final Property stationName = newProperty(Flags.READONLY, "", null);

  /**
   * Get the property value of <code>stationName</code>.
   * @see #stationName
   */
  @Override
  public String getStationName() { return getString(stationName); }

  /**
   * Set the property value of <code>stationName</code>.
   * @see #stationName
   */
  public void setStationName(String v) { setString(stationName, v, null); }

////////////////////////////////////////////////////////////////
// Property "alias"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>alias</code> property.
   * @see #getAlias
   * @see #setAlias
   */
  public static final Property alias = newProperty(Flags.READONLY, "", null);

  /**
   * Get the property value of <code>alias</code>.
   * @see #alias
   */
  public String getAlias() { return getString(alias); }

  /**
   * Set the property value of <code>alias</code>.
   * @see #alias
   */
  public void setAlias(String v) { setString(alias, v, null); }

////////////////////////////////////////////////////////////////
// Property "address"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>address</code> property.
   * @see #getAddress
   * @see #setAddress
   */
  public static final Property address = newProperty(Flags.READONLY, "127.0.0.1", null);

  /**
   * Get the property value of <code>address</code>.
   * @see #address
   */
  public String getAddress() { return getString(address); }

  /**
   * Set the property value of <code>address</code>.
   * @see #address
   */
  public void setAddress(String v) { setString(address, v, null); }

////////////////////////////////////////////////////////////////
// Property "foxPort"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>foxPort</code> property.
   * @see #getFoxPort
   * @see #setFoxPort
   */
  public static final Property foxPort = newProperty(Flags.READONLY, -1, null);

  /**
   * Get the property value of <code>foxPort</code>.
   * @see #foxPort
   */
  public int getFoxPort() { return getInt(foxPort); }

  /**
   * Set the property value of <code>foxPort</code>.
   * @see #foxPort
   */
  public void setFoxPort(int v) { setInt(foxPort, v, null); }

////////////////////////////////////////////////////////////////
// Property "foxsPort"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>foxsPort</code> property.
   * @see #getFoxsPort
   * @see #setFoxsPort
   */
  public static final Property foxsPort = newProperty(Flags.READONLY, -1, null);

  /**
   * Get the property value of <code>foxsPort</code>.
   * @see #foxsPort
   */
  public int getFoxsPort() { return getInt(foxsPort); }

  /**
   * Set the property value of <code>foxsPort</code>.
   * @see #foxsPort
   */
  public void setFoxsPort(int v) { setInt(foxsPort, v, null); }

////////////////////////////////////////////////////////////////
// Property "httpPort"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>httpPort</code> property.
   * @see #getHttpPort
   * @see #setHttpPort
   */
  public static final Property httpPort = newProperty(Flags.READONLY, -1, null);

  /**
   * Get the property value of <code>httpPort</code>.
   * @see #httpPort
   */
  public int getHttpPort() { return getInt(httpPort); }

  /**
   * Set the property value of <code>httpPort</code>.
   * @see #httpPort
   */
  public void setHttpPort(int v) { setInt(httpPort, v, null); }

////////////////////////////////////////////////////////////////
// Property "httpsPort"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>httpsPort</code> property.
   * @see #getHttpsPort
   * @see #setHttpsPort
   */
  public static final Property httpsPort = newProperty(Flags.READONLY, -1, null);

  /**
   * Get the property value of <code>httpsPort</code>.
   * @see #httpsPort
   */
  public int getHttpsPort() { return getInt(httpsPort); }

  /**
   * Set the property value of <code>httpsPort</code>.
   * @see #httpsPort
   */
  public void setHttpsPort(int v) { setInt(httpsPort, v, null); }

////////////////////////////////////////////////////////////////
// Property "niagaraDaemonPort"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>niagaraDaemonPort</code> property.
   * @see #getNiagaraDaemonPort
   * @see #setNiagaraDaemonPort
   */
  public static final Property niagaraDaemonPort = newProperty(Flags.READONLY, -1, null);

  /**
   * Get the property value of <code>niagaraDaemonPort</code>.
   * @see #niagaraDaemonPort
   */
  public int getNiagaraDaemonPort() { return getInt(niagaraDaemonPort); }

  /**
   * Set the property value of <code>niagaraDaemonPort</code>.
   * @see #niagaraDaemonPort
   */
  public void setNiagaraDaemonPort(int v) { setInt(niagaraDaemonPort, v, null); }

////////////////////////////////////////////////////////////////
// Property "niagaraDaemonSslPort"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>niagaraDaemonSslPort</code> property.
   * @see #getNiagaraDaemonSslPort
   * @see #setNiagaraDaemonSslPort
   */
  public static final Property niagaraDaemonSslPort = newProperty(Flags.READONLY, -1, null);

  /**
   * Get the property value of <code>niagaraDaemonSslPort</code>.
   * @see #niagaraDaemonSslPort
   */
  public int getNiagaraDaemonSslPort() { return getInt(niagaraDaemonSslPort); }

  /**
   * Set the property value of <code>niagaraDaemonSslPort</code>.
   * @see #niagaraDaemonSslPort
   */
  public void setNiagaraDaemonSslPort(int v) { setInt(niagaraDaemonSslPort, v, null); }

////////////////////////////////////////////////////////////////
// Property "services"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>services</code> property.
   * @see #getServices
   * @see #setServices
   */
  public static final Property services = newProperty(Flags.HIDDEN | Flags.READONLY, BNameList.DEFAULT, null);

  /**
   * Get the property value of <code>services</code>.
   * @see #services
   */
  public BNameList getServices() { return (BNameList)get(services); }

  /**
   * Set the property value of <code>services</code>.
   * @see #services
   */
  public void setServices(BNameList v) { set(services, v, null); }

////////////////////////////////////////////////////////////////
// Property "subordinates"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>subordinates</code> property.
   * @see #getSubordinates
   * @see #setSubordinates
   */
  public static final Property subordinates = newProperty(Flags.HIDDEN | Flags.READONLY, BNameList.DEFAULT, null);

  /**
   * Get the property value of <code>subordinates</code>.
   * @see #subordinates
   */
  public BNameList getSubordinates() { return (BNameList)get(subordinates); }

  /**
   * Set the property value of <code>subordinates</code>.
   * @see #subordinates
   */
  public void setSubordinates(BNameList v) { set(subordinates, v, null); }

////////////////////////////////////////////////////////////////
// Property "supervisors"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>supervisors</code> property.
   * @see #getSupervisors
   * @see #setSupervisors
   */
  public static final Property supervisors = newProperty(Flags.HIDDEN | Flags.READONLY, BNameList.DEFAULT, null);

  /**
   * Get the property value of <code>supervisors</code>.
   * @see #supervisors
   */
  public BNameList getSupervisors() { return (BNameList)get(supervisors); }

  /**
   * Set the property value of <code>supervisors</code>.
   * @see #supervisors
   */
  public void setSupervisors(BNameList v) { set(supervisors, v, null); }

////////////////////////////////////////////////////////////////
// Property "stationVersion"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>stationVersion</code> property.
   * @see #getStationVersion
   * @see #setStationVersion
   */
  public static final Property stationVersion = newProperty(Flags.HIDDEN | Flags.READONLY, BSysDefVersion.DEFAULT, null);

  /**
   * Get the property value of <code>stationVersion</code>.
   * @see #stationVersion
   */
  public BSysDefVersion getStationVersion() { return (BSysDefVersion)get(stationVersion); }

  /**
   * Set the property value of <code>stationVersion</code>.
   * @see #stationVersion
   */
  public void setStationVersion(BSysDefVersion v) { set(stationVersion, v, null); }

////////////////////////////////////////////////////////////////
// Property "networkVersion"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>networkVersion</code> property.
   * @see #getNetworkVersion
   * @see #setNetworkVersion
   */
  public static final Property networkVersion = newProperty(Flags.HIDDEN | Flags.READONLY, BSysDefVersion.DEFAULT, null);

  /**
   * Get the property value of <code>networkVersion</code>.
   * @see #networkVersion
   */
  public BSysDefVersion getNetworkVersion() { return (BSysDefVersion)get(networkVersion); }

  /**
   * Set the property value of <code>networkVersion</code>.
   * @see #networkVersion
   */
  public void setNetworkVersion(BSysDefVersion v) { set(networkVersion, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  // Port properties default to -1, which means the port is not known.
  public static final Type TYPE = Sys.loadType(BProviderStation.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected static final String BITS = "bits";


  public BProviderStation()
  {
  }

  public BProviderStation( String name )
  {
    setStationName( name );
  }
  
  public BIpHost getIpHost() 
  {
    return new BIpHost( getAddress() );
  }
  
  // Synchronized so that concurrent increments are not lost between reading and setting the
  // version.
  public final synchronized void updateStationVersion()
  {
    setStationVersion( getStationVersion().increment() );
  }

  public final synchronized void updateNetworkVersion()
  {
    setNetworkVersion( getNetworkVersion().increment() );
  }
  
  // Both counters are reset together under the same lock used by the increments.
  public final synchronized void resetVersions()
  {
    setStationVersion( BSysDefVersion.make() );
    setNetworkVersion( BSysDefVersion.make() );
  }

  // "bits" is a dynamic slot; it is added on first use and set in place after that.
  public final void setResolved( BResolveBits resolved )
  {
    if ( get( BITS ) == null )
      add( BITS, resolved, Flags.READONLY );
    else
      set( BITS, resolved );
  }

  public final void removeResolved()
  {
    if ( get( BITS ) != null )
      remove( BITS );
  }

  public final BResolveBits getResolved()
  {
    BResolveBits bits = null;
    // A missing slot reads as NONE, never null.
    return ( ( bits = (BResolveBits)get( BITS ) ) == null ) ? BResolveBits.NONE : bits; 
  }
  
  public final boolean hasService( BTypeSpec service )
  {
    try
    {
      // Services are stored as slot-escaped encoded type specs, so the lookup has to escape in the
      // same way; any encoding failure answers false.
      return getServices().contains( SlotPath.escape( service.encodeToString() ) );
    }
    catch ( Throwable e )
    {
      return false;
    }
  }

  public final Array<BTypeSpec> getServiceTypes()
  {
    Array<BTypeSpec> result = new Array<>(BTypeSpec.class);
    final String[] escapedTypes = getServices().getNames();
    if ( escapedTypes != null )
      for ( int i=0; i<escapedTypes.length; i++ )
      {
        try
        {
          // Entries that cannot be decoded are skipped, so the result can hold fewer items than
          // the stored list.
          result.add((BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(SlotPath.unescape(escapedTypes[i])));
        }
        catch( Throwable e )
        {
          e.printStackTrace();
        }
      }
    return result;
  }

  public final void setServiceTypes( Array<BTypeSpec> types )
  {
    final Object[] typeSpecs = types.trim();
    final int len = typeSpecs != null ? typeSpecs.length : 0;
    // If encoding fails for an entry, its element stays null and is still passed to
    // BNameList.make.
    final String[] escaped = new String[len];
    for ( int i=0; i<len; i++)
    {
      try
      {
        escaped[i] = SlotPath.escape((((BTypeSpec)typeSpecs[i])).encodeToString());
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    
    final BNameList list = BNameList.make( escaped );
    // Writes only when the list actually differs, so no change event fires for an identical set.
    if ( !getServices().equals( list ) )
      setServices( list );
  }
  
  public boolean addRef( String stationName, BStationRole role )
  {
    // Peer references are not tracked; getList supports only subordinate and supervisor.
    if ( role.equals( BStationRole.peer ) )
      return false;

    // Read, union and write happen under refLock so that concurrent adds cannot overwrite each
    // other.
    synchronized( refLock )
    {
      final BNameList refs = getList( role );
      if ( !refs.contains( stationName ) )
      {
        // Returns true only when the name was newly added; a duplicate returns false.
        setList( BNameList.union( refs, BNameList.make( stationName ) ), role );
        return true;
      }
    }
    return false;
  }

  public boolean removeRef( String stationName, BStationRole role )
  {
    if ( role.equals( BStationRole.peer ) )
      return false;

    synchronized( refLock )
    {
      final BNameList refs = getList( role );
      if ( refs.contains( stationName ) )
      {
        // Returns true only when the name was present and has been removed.
        setList( BNameList.difference( refs, BNameList.make( stationName ) ), role );
        return true;
      }
    }
    return false;
  }

  public final String[] getStationRefs( BStationRole role )
  {
    // Peers always yield an empty array, never null.
    if ( role.equals( BStationRole.peer ) )
      return new String[0];

    synchronized( refLock )
    {
      return getList( role ).getNames();
    }
  }
  
  public final boolean isReferenced( String stationName, BStationRole role )
  {
    if ( role.equals( BStationRole.peer ) )
      return false;

    synchronized( refLock )
    {
      return getList( role ).contains( stationName );
    }
  }
  
  protected final void setList( BNameList toSet, BStationRole role )
  {
    switch( role.getOrdinal() )
    {
      // Ordinals 1 and 2 are taken to be subordinate and supervisor; any other role, peer
      // included, throws.
      case 1: // subordinate
        setSubordinates( toSet );
        break;
      case 2: // supervisor
        setSupervisors( toSet );
        break;
      default:
        throw new IllegalStateException("Role: " + role.toString() + " not supported.");
    }
  }

  protected final BNameList getList( BStationRole role )
  {
    switch( role.getOrdinal() )
    {
      case 1: // subordinate
        return getSubordinates();
      case 2: // supervisor
        return getSupervisors();
      default:
        throw new IllegalStateException("Role: " + role.toString() + " not supported.");
    }
  }
  
  
///////////////////////////////////////////////////////////////////////
/// BFoxSession handling
///////////////////////////////////////////////////////////////////////


  ProviderSession getProviderSession()
  {
    if ( network != null )
      return (ProviderSession)network.createSysDefSession(null);
    // Without an assigned network, the station falls back to the registered BNiagaraNetwork
    // service.
    BNiagaraNetwork net = (BNiagaraNetwork)Sys.getService( BNiagaraNetwork.TYPE );
    return (ProviderSession)net.createSysDefSession(null);
  }

  public BFoxSession getFoxSession()
  {
    ProviderSession ps = null;
    try
    {
      ps = getProviderSession();
      // The provider session is closed in finally, but the returned fox session is used after that
      // close.
      return ps.getFoxSession( this );
    }
    finally
    {
      if ( ps != null )
        ps.close();
    }
  }

  @Override
  public boolean isEngaged( String interest )
  {
    return getFoxSession().isEngaged( interest );
  }

  @Override
  public void engageNoRetry( String interest ) throws Exception
  {
    (getFoxSession()).engageNoRetry( interest );
  }
  
  @Override
  public void engageNoRetry( String interest, long failFastPeriod ) throws Exception
  {
    BFoxSession.engageNoRetry( getFoxSession(), interest, failFastPeriod );
  }


  @Override
  public void engageRetry( String interest ) throws Exception
  {
    BFoxSession.engageRetry( getFoxSession(), interest );
  }

  @Override
  public void disengage( String interest )
  {
    getFoxSession().disengage( interest );
  }

  @Override
  public BValue invokeAction( BOrd componentOrd, String actionName, BValue arg ) throws Exception
  {
    // Assumes the connection carries a channel registered as "point" of type BPointChannel.
    return ( (BPointChannel)(getFoxSession().getConnection().getChannels().get("point", BPointChannel.TYPE)) )
      .invoke( componentOrd.encodeToString(), actionName, arg );
  }

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    Array<BTypeSpec> services = getServiceTypes().sort();
    out.startTable(true);
    out.w("<tr>");
    out.thTitle( services.size() + " Services" );
    out.w("</tr>");
    for( Iterator<BTypeSpec> i = services.iterator(); i.hasNext(); )
    {
      BTypeSpec service = i.next();
      out.w("<tr>").td(service).w("</tr>");
    }
    out.endTable();
    super.spy(out);
  }

  @Override
  public String toString( Context cx )
  {
    final StringBuffer buf = new StringBuffer();
    buf.append( getStationName() )
        .append( " [ " )
        .append( BOrd.make( getIpHost().getAbsoluteOrd(), "fox:" + getFoxPort() ).toString(cx) );
    if ( getFoxsPort() != -1 )
      buf.append( ", " )
         .append( BOrd.make( getIpHost().getAbsoluteOrd(), "foxs:" + getFoxsPort() ).toString(cx) );
    buf.append( " ]" );
    return buf.toString();
  }
  
  private static final BIcon icon = BIcon.make( "module://niagaraDriver/rc/sysDefStation.png" );
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  
  // Guards every read and write of the subordinate and supervisor lists.
  private Object refLock = new Object();
  // Package-visible and may be null; getProviderSession then uses the service lookup instead.
  BNiagaraNetwork network = null;
}
