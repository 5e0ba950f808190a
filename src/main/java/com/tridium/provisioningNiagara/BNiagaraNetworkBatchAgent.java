/*
 * Maps Niagara network stations to batch devices by station name and finds them with BQL queries
 * run against the network. A station qualifies when one of the concrete provisioning station
 * extension types is enabled on it. Those types are read from the registry on first use and cached
 * in a static field that the lookup and listing methods share. Each query returns slot paths,
 * which are then resolved to station components.
 */
package com.tridium.provisioningNiagara;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.baja.batchJob.driver.BNetworkBatchAgent;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BSpace;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraNetworkBatchAgent is a network batch agent for the
 * Niagara network.  Batch devices are the stations which have
 * an enabled provisioning station extension.
 *
 * @see com.tridium.nd.BNiagaraNetwork
 */
public class BNiagaraNetworkBatchAgent
  extends BNetworkBatchAgent
{
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BNiagaraNetworkBatchAgent INSTANCE = new BNiagaraNetworkBatchAgent();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkBatchAgent.class);

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
  
  @Override
  public BSimple getBatchDeviceId(BDevice device)
  {
    // The cast means any device that is not a BNiagaraStation throws ClassCastException; the
    // returned name is what getBatchDevice later matches in its where clause.
    return BString.make(((BNiagaraStation) device).getStationName());
  }

  @Override
  public BDevice getBatchDevice(BDeviceNetwork network, BSimple deviceId)
  {
    // Other network types get null rather than a failed query.
    if (!(network instanceof BNiagaraNetwork))
      return null;

    // first time in, get all user extension types
    if (EXT_TYPES == null)
      EXT_TYPES = Sys.getRegistry().getConcreteTypes(BProvisioningStationExt.TYPE.getTypeInfo());

    // The id's string form goes between the quotes as is; with id S1 and two types m_A and n_B the
    // query ends "where name = 'S1' and ( m_A.enabled or n_B.enabled )".
    StringBuilder bql = new StringBuilder("bql:select slotPath from niagaraDriver:NiagaraStation stop where name = '");
    bql.append(deviceId.toString());
    bql.append("' ");

    bql.append("and ( ");
    // Each type is referenced as module name, underscore, type name, and the loop puts "or" before
    // every term but the first.
    for (int i = 0; i < EXT_TYPES.length; i++)
    {
      if (i > 0)
        bql.append("or ");
      bql.append(EXT_TYPES[i].getModuleName());
      bql.append('_');
      bql.append(EXT_TYPES[i].getTypeName());
      bql.append(".enabled ");
    }
    bql.append(')');

    // execute the bql and get our result.
    BITable<?> table = (BITable<?>) BOrd.make(bql.toString()).get(network);
    TableCursor<?> cursor = table.cursor();

    // Only the first matching row is used, and its slot path is resolved against the network
    // itself.
    if (cursor.next())
    {
      Column slotPathCol = table.getColumns().get(0);
      String stationPath = cursor.cell(slotPathCol).toString();
      return (BNiagaraStation) BOrd.make(stationPath).get(network);
    }

    return null;
  }

  @Override
  public BDeviceNetwork getDeviceNetwork(BDevice device)
  {
    return ((BNiagaraStation) device).getNiagaraNetwork();
  }

  @Override
  public BDevice[] listBatchDevices(BDeviceNetwork network)
  {
    List<BNiagaraStation> result = new ArrayList<BNiagaraStation>();

    try
    {
      network.lease(1);
      BSpace space = BOrd.toSpace(network);

      // first time in, get all user extension types
      if (EXT_TYPES == null)
        EXT_TYPES = Sys.getRegistry().getConcreteTypes(BProvisioningStationExt.TYPE.getTypeInfo());

      StringBuilder bql = new StringBuilder("bql:select slotPath from niagaraDriver:NiagaraStation stop ");

      // match stations where any of the extension types is enabled
      for (int i = 0; i < EXT_TYPES.length; i++)
      {
        // The first type opens the where clause and later ones are joined with "or", so a station
        // matches if any listed extension is enabled.
        if (i == 0)
          bql.append("where ");
        else
          bql.append("or ");
        bql.append(EXT_TYPES[i].getModuleName());
        bql.append('_');
        bql.append(EXT_TYPES[i].getTypeName());
        bql.append(".enabled ");
      }

      // execute the bql and get our result.
      BIDataTable<?> table = (BIDataTable<?>) BOrd.make(bql.toString()).get(network);

      Column slotPathCol = table.getColumns().get(0);
      // Tracks slot paths already resolved, so each station appears once even if the query returns
      // it in several rows.
      Set<String> usedPaths = new HashSet<String>();

      TableCursor<?> cursor = table.cursor();
      while (cursor.next())
      {
        String stationPath = cursor.cell(slotPathCol).toString();
        if (!usedPaths.contains(stationPath))
        {
          // Resolved against the network's space, not against the network as in getBatchDevice.
          BNiagaraStation station = (BNiagaraStation) BOrd.make(stationPath).get(space);
          usedPaths.add(stationPath);
          result.add(station);
        }
      }
    }
    catch (Exception e)
    {
      // Any failure is printed and passed on to the caller.
      e.printStackTrace();
      // Wrapping lets checked exceptions escape a method that declares none.
      throw new RuntimeException(e);
    }

    return result.toArray(new BNiagaraStation[result.size()]);
  }

  @Override
  public boolean isBatchDevice(BDevice device)
  {
    if (!(device instanceof BNiagaraStation))
      return false;

    // Run relative to the device, so only extensions under this station are matched; one enabled
    // row is enough for true.
    final String bql = "bql:select slotPath from provisioningNiagara:ProvisioningStationExt stop where enabled";
    BIDataTable<?> table = (BIDataTable<?>) BOrd.make(bql).get(device);

    return table.cursor().next();
  }

  /**
   * Concrete provisioning station extension types, loaded on first use
   */
  private static TypeInfo[] EXT_TYPES = null;
}
