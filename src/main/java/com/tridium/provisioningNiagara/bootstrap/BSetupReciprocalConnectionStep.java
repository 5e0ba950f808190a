/*
 * Sets up a connection back from a remote station to the local one. It opens an engaged Fox
 * session to the device's station and finds its Niagara networks with a BQL query. It then looks
 * for a station entry named after the local station, creating one in the first network if none
 * exists. That entry gets this step's username and password, is enabled, and points at the local
 * Fox or Foxs port. Its address comes from the address property or, when that is unset, from the
 * local address facing the remote host. The connection util is closed by try-with-resources when
 * doRun ends.
 */
package com.tridium.provisioningNiagara.bootstrap;

import com.tridium.data.BDataRow;
import com.tridium.fox.session.Fox;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nre.util.IPAddressUtil;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;
import com.tridium.sys.NreLib;

import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.collection.BITable;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * username and password become the credentials on the reciprocal station. An address of NULL or a
 * bare "ip:" counts as unset and lets the step keep or derive the station's address.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "username",
    type = "String",
    defaultValue = "BString.DEFAULT"
  ),
  @NiagaraProperty(
    name = "password",
    type = "BPassword",
    defaultValue = "BPassword.DEFAULT"
  ),
  @NiagaraProperty(
    name = "address",
    type = "BOrd",
    defaultValue = "BOrd.NULL"
  )
})
public class BSetupReciprocalConnectionStep extends BDeviceJobStep
{
/*-
class BSetupReciprocalConnectionStep
{
  properties
  {
    username : String = BString.DEFAULT
    password : BPassword = BPassword.DEFAULT
    address : BOrd = BOrd.NULL
  }
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "username"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code username} property.
   * @see #getUsername
   * @see #setUsername
   */
  public static final Property username = newProperty(0, BString.DEFAULT, null);
  
  /**
   * Get the {@code username} property.
   * @see #username
   */
  public String getUsername() { return getString(username); }
  
  /**
   * Set the {@code username} property.
   * @see #username
   */
  public void setUsername(String v) { setString(username, v, null); }

////////////////////////////////////////////////////////////////
// Property "password"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code password} property.
   * @see #getPassword
   * @see #setPassword
   */
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  
  /**
   * Get the {@code password} property.
   * @see #password
   */
  public BPassword getPassword() { return (BPassword)get(password); }
  
  /**
   * Set the {@code password} property.
   * @see #password
   */
  public void setPassword(BPassword v) { set(password, v, null); }

////////////////////////////////////////////////////////////////
// Property "address"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code address} property.
   * @see #getAddress
   * @see #setAddress
   */
  public static final Property address = newProperty(0, BOrd.NULL, null);
  
  /**
   * Get the {@code address} property.
   * @see #address
   */
  public BOrd getAddress() { return (BOrd)get(address); }
  
  /**
   * Set the {@code address} property.
   * @see #address
   */
  public void setAddress(BOrd v) { set(address, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetupReciprocalConnectionStep.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  public BSetupReciprocalConnectionStep()
  {
  }
  
  // Fills the three properties in order, so a step built this way needs no further setup before
  // running.
  public BSetupReciprocalConnectionStep(String username, BPassword password, BOrd address)
  {
    setUsername(username);
    setPassword(password);
    setAddress(address);
  }
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  @Override
  protected void doRun( BBatchJobService svc, BDeviceStepDetails details, BDevice d, DeviceNetworkJobOp op )
    throws Exception
  {
    logger.finest("Entering doRun()");
    
    // Any exception is logged with the unexpectedError text and rethrown, so the step still fails
    // rather than swallowing it.
    try
    {
      // Resolving the root slot ord against the session yields the remote station's root
      // component, which the BQL query and slot paths are resolved against.
      BOrd ord = BOrd.make("station:|slot:/");
      
      try( ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(d, details) )
      {
        logger.fine(()->String.format("Updating reciprocal connection for station %s", d.getName()));

        // Connect to the remote station.

        BFoxSession session = util.getEngagedFoxSession();

        BStation remoteStation = (BStation)ord.get(session);
        // The local station name is both the search key and the component name used if a new entry
        // is created.
        String thisStationName = Sys.getStation().getStationName();
        List<BNiagaraNetwork> networks = getNiagaraNetworks( remoteStation );

        // With no Niagara network in the remote station, the step fails and nothing is created or
        // changed.
        if( networks.size() == 0 )
        {
          logger.warning( lexValue("noNiagaraNetworks") );
          details.vaFailed(lexKey("noNiagaraNetworks"));
          details.complete( BJobState.failed );
        }
        else
        {
          // An existing entry is reused, so rerunning the step updates that entry rather than
          // adding a second one.
          BNiagaraStation reciprocalStation = findReciprocalStation( thisStationName, networks );
          if( reciprocalStation == null )
            reciprocalStation = createReciprocalStation( details, thisStationName, networks );
          updateReciprocalStation( reciprocalStation, session );
        }
      }
    }
    catch( Exception e )
    {
      logger.log( Level.WARNING, lexValue("unexpectedError"), e);
      throw e;
    }
  }

  // Always uses the first network in the order the BQL query returned. The network is leased
  // before the add. The returned station is read back from the network by name, not the local
  // instance passed to add. The message uses the display name, falling back to the slot name when
  // the display name is null.
  private BNiagaraStation createReciprocalStation( BDeviceStepDetails details, String stationName, List<BNiagaraNetwork> niagaraNetworks )
  {
    BNiagaraNetwork niagaraNetwork = niagaraNetworks.get(0);
    niagaraNetwork.lease();
    BNiagaraStation station = new BNiagaraStation();
    niagaraNetwork.add( stationName, station );
    station = (BNiagaraStation)niagaraNetwork.get( stationName );
    String networkName = niagaraNetwork.getDisplayName( null ) == null ? niagaraNetwork.getName() : niagaraNetwork.getDisplayName( null );
    logger.info( lexValue("createdReciprocalStation", stationName, networkName) );
    details.vaMessage(lexKey("createdReciprocalStation"), stationName, networkName);
    return station;
  }

  // The stored password is read inside doPrivileged to get its plain value, then wrapped again
  // with BPassword.make for the credentials. The station is leased to depth 2 before its client
  // connection is touched. The port and useFoxs both follow the local Fox service: the Foxs
  // binding port when Foxs is enabled, otherwise the Fox port. A set step address always
  // overwrites the station address. An unset step address keeps the station's address unless that
  // is also unset, in which case one is derived.
  private void updateReciprocalStation( BNiagaraStation niagaraStation, BFoxSession session )
  {
    BPassword boundPassword = getPassword();
    BPassword unboundPassword = BPassword.make(
        AccessController.doPrivileged((PrivilegedAction<String>) boundPassword::getValue) );
    BIUserCredentials credentials = new BUsernameAndPassword(getUsername(), unboundPassword );
    niagaraStation.lease(2);
    niagaraStation.getClientConnection().setCredentials( credentials );
    niagaraStation.setEnabled(true);
    BFoxService foxService = (BFoxService)Sys.getService(BFoxService.TYPE);
    if( foxService.getFoxsEnabled() )
      niagaraStation.getClientConnection().setPort(foxService.getFoxsPort().getBindingPort());
    else
      niagaraStation.getClientConnection().setPort(foxService.getFoxPort().getBindingPort());
    niagaraStation.getClientConnection().setUseFoxs(foxService.getFoxsEnabled());
    if( getAddress().equivalent( BOrd.NULL ) || getAddress().equivalent( BOrd.make("ip:")) )
    {
      if( niagaraStation.getAddress().equivalent( BOrd.NULL ) || niagaraStation.getAddress().equivalent( BOrd.make("ip:")) )
      {
        // Starts from Fox.hostAddress. Only when the session host is a numeric IP is it replaced
        // with the local address NreLib picks for reaching that host. A host given by name, or any
        // exception, keeps the default.
        String reciprocalIpAddress = Fox.hostAddress;
        try
        {
          if(session.getHost() instanceof BIpHost)
          {
            BIpHost ipHost = (BIpHost)session.getHost();
            if( ipHost.isNumericAddress() )
            {
              InetAddress remoteStationAddress = IPAddressUtil.numericStringToInetAddress( ipHost.getNumericAddress( false ) );
              reciprocalIpAddress = NreLib.getLocalHost(remoteStationAddress).getHostAddress();
            }
          }
        }
        catch( Exception e ) { /*Ignore it */ }
        niagaraStation.setAddress(BOrd.make("ip:"+reciprocalIpAddress));
      }
    }
    else
    {
      niagaraStation.setAddress(getAddress());
    }
  }

  // Matches on component name across all networks. The break leaves only the inner loop, so a
  // match in a later network replaces one found earlier. Returns null when no network has the
  // name.
  private BNiagaraStation findReciprocalStation( String reciprocalStationName, List<BNiagaraNetwork> niagaraNetworks )
  {
    BNiagaraStation station = null;
    for (BNiagaraNetwork niagaraNetwork : niagaraNetworks)
    {
      for( BDevice remoteDevice : niagaraNetwork.getDevices() )
      {
        logger.fine(()->String.format("Found station %s in network %s", remoteDevice.getName(), niagaraNetwork.getName()));
        if( remoteDevice.getName().equals( reciprocalStationName ) )
        {
          station = (BNiagaraStation)remoteDevice;
          break;
        }
      }
    }
    return station;
  }

  // The query returns the slot path of every NiagaraNetwork in the remote station, read from the
  // first column. Each path is resolved against the remote station into the network component. The
  // list is empty when the query finds none.
  private List<BNiagaraNetwork> getNiagaraNetworks( BStation remoteStation )
  {
    BITable<BDataRow> table = (BITable<BDataRow>)BOrd.make("bql:select slotPath from niagaraDriver:NiagaraNetwork").get(remoteStation);

    List<BNiagaraNetwork> networks = new ArrayList<>();
    for( BDataRow row : table.cursor() ) {
      BString slotPath = (BString)row.cell(table.getColumns().get(0));
      logger.finest(()->String.format("slotPath = %s", slotPath.toString()));
      BNiagaraNetwork network = (BNiagaraNetwork)BOrd.make(slotPath.toString()).get(remoteStation);
      networks.add(network);
    }
    return networks;
  }

  // Reports the device itself as its only conflict, whatever the pending set holds.
  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService svc, BDevice d, Set<BDevice> pending, DeviceNetworkJobOp op)
  {
    return Collections.singleton(d);
  }

  private static final Logger logger = Logger.getLogger("provisioning");
}
