/*
 * Carries history exports between stations over a Fox channel named "archive". On the sending
 * side, createHistory(BHistoryConfig) and updateConfig(BHistoryConfig) marshal a config to XML and
 * send it synchronously. A false success flag in the reply becomes a HistoryException. On the
 * receiving side, process routes the same command names to the FoxRequest overloads. These decode
 * the XML, apply the network's history policies, check permissions and any active import of the
 * same history, add the peer station's ord to the source, and then create or reconfigure the local
 * history. Circuits are not supported, and legacy sessions are refused before any request or
 * circuit is sent.
 */
package com.tridium.nd.history;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.IncompatibleVersionException;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.util.Optional;

import javax.baja.driver.util.BDescriptor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.HistoryException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BArchiveChannel.
 *
 */
public class BArchiveChannel extends BFoxChannel
{

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BArchiveChannel.class);

  public Type getType() { return TYPE; }

  ///////////////////////////////////////////////////////////////////////////////
  // Lifecycle
  ///////////////////////////////////////////////////////////////////////////////

  public BArchiveChannel()
  {
    // The name "archive" is the key that BNiagaraHistoryDeviceExt uses to find this channel among
    // a connection's channels.
    super("archive");
  }

  /**
   * Hook invoked before processing a request; performs no checks.
   */
  public void checkProcess(FoxRequest request) throws Throwable
  {
  }

  /**
   * Hook invoked before processing a circuit; performs no checks.
   */
  public void checkProcessCircuit(FoxCircuit circuit) throws Throwable
  {
  }

  @Override
  public void checkSendRequest(FoxRequest request) throws Exception {
    // Sending is refused when the session is a legacy connection; otherwise the base class checks
    // run.
    if (getConnection().session().isLegacyConnection()) {
      throw new IncompatibleVersionException("Niagara4 station cannot export history to a NiagaraAX station");
    }
    super.checkSendRequest(request);
  }

  @Override
  public void checkOpenCircuit(String command, FoxMessage options) throws Exception {
    // Applies the same legacy-session refusal as checkSendRequest, here to opening circuits.
    if (getConnection().session().isLegacyConnection()) {
      throw new IncompatibleVersionException("Niagara4 station cannot export history to a NiagaraAX station");
    }
    super.checkOpenCircuit(command, options);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Processing
  ///////////////////////////////////////////////////////////////////////////////

  public FoxResponse process(FoxRequest request)
    throws Exception
  {
    // Only createHistory and updateConfig are answered; any other command raises
    // InvalidCommandException.
    String command = request.command;
    if (command == "createHistory") return createHistory(request);
    if (command == "updateConfig") return updateConfig(request);
    throw new InvalidCommandException(command);
  }

  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    String command = circuit.command;

    // No circuit command is supported, so every opened circuit is rejected with its command name.
    throw new InvalidCommandException(command);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // createHistory
  ///////////////////////////////////////////////////////////////////////////////

  public void createHistory(BHistoryConfig config) throws Exception
  {
    FoxRequest req = makeRequest("createHistory");
    req.add("xml", ValueDocEncoder.marshal(config));
    // Blocks until the peer answers. A missing success flag counts as false, and
    // importAlreadyExists separates a clash with an active import on the peer from any other
    // refusal.
    FoxResponse resp = sendSync(req);
    if (!resp.getBoolean("success", false)) {
      if (resp.getBoolean("importAlreadyExists", false)) {
        throw new HistoryException("Active import already exists for history: " + config.getId());
      } else {
        throw new HistoryException("Cannot create history: " + config.getId());
      }
    }
  }

  public FoxResponse createHistory(FoxRequest req) throws Exception
  {
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    BNiagaraNetwork network = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);

    String xml = req.getString("xml", null);
    BHistoryConfig config = (BHistoryConfig)ValueDocDecoder.unmarshal(xml);
    // The incoming config passes through this station's history policies before use, so local
    // policy can change what gets created.
    config = network.getHistoryPolicies().makeConfig(config);

    FoxResponse resp = new FoxResponse(req);
    // Creating a history needs admin write on the whole history database, whereas updateConfig
    // checks permissions only for the single history id.
    if (!getPermissionsFor(db).hasAdminWrite())
    {
      resp.add("success", false);
    }
    else if (activeHistoryImportExists(config.getId()))
    {
      resp.add("success", false);
      resp.add("importAlreadyExists", true);
    }
    else
    {
      // Records the sending station as the latest source before the history is stored.
      config = updateSource(network, config);

      try(HistorySpaceConnection conn = db.getConnection(null))
      {
        conn.createHistory(config);
        // Success is judged by whether the history exists after the call. Any exception is printed
        // and reported as success false rather than sent back.
        resp.add("success", conn.exists(config.getId()));
      }
      catch (Exception e)
      {
        e.printStackTrace();
        resp.add("success", false);
      }
    }
    return resp;
  }
  ///////////////////////////////////////////////////////////////////////////////
  // updateConfig
  ///////////////////////////////////////////////////////////////////////////////
  public void updateConfig(BHistoryConfig config) throws Exception
  {
    FoxRequest req = makeRequest("updateConfig");
    req.add("xml", ValueDocEncoder.marshal(config));
    // Mirrors createHistory: a failure with importAlreadyExists set means an active import of this
    // history blocks the change.
    FoxResponse resp = sendSync(req);
    if (!resp.getBoolean("success", false))
    {
      if (resp.getBoolean("importAlreadyExists", false))
      {
        throw new HistoryException("Active import already exists for history: " + config.getId());
      }
      else
      {
        throw new HistoryException("Cannot reconfigure history: " + config.getId());
      }
    }
  }

  public FoxResponse updateConfig(FoxRequest req) throws Exception
  {
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    BNiagaraNetwork network = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);

    String xml = req.getString("xml", null);
    BHistoryConfig config = (BHistoryConfig)ValueDocDecoder.unmarshal(xml);
    config = network.getHistoryPolicies().makeConfig(config);

    FoxResponse resp = new FoxResponse(req);
    // Permission is resolved for this history id in the session's context, rather than for the
    // whole database.
    if (!BLocalHistoryDatabase.getPermissionsForId(db, config.getId(), getSessionContext()).hasAdminWrite())
    {
      resp.add("success", false);
    }
    else if (activeHistoryImportExists(config.getId()))
    {
      resp.add("success", false);
      resp.add("importAlreadyExists", true);
    }
    else
    {
      config = updateSource(network, config);

      try(HistoryDatabaseConnection conn = db.getDbConnection(null))
      {
        // Any exception here is printed and answered with success false.
        conn.reconfigureHistory(config);
        resp.add("success", conn.exists(config.getId()));
      }
      catch (Exception e)
      {
        e.printStackTrace();
        resp.add("success", false);
      }
    }
    return resp;
  }

  private BHistoryConfig updateSource(BNiagaraNetwork network, BHistoryConfig config)
  {
    try
    {
      BNiagaraStation station = null;
      // Walks up from this channel's parent to the nearest BNiagaraStation, which stands for the
      // connected peer. If none is found, the config is returned unchanged.
      BComplex parent = (BComplex) getParent();
      while(parent != null)
      {
        if (parent instanceof BNiagaraStation)
        {
          station = (BNiagaraStation)parent;
          break;
        }
        parent = parent.getParent();
      }
      if (station != null)
      {
        BOrd ord = getSourceOrd(station);
        BOrdList src = config.getSource();
        // Appends the peer's ord unless it is already the last entry. An empty source becomes
        // [peer], [a] becomes [a, peer], and [a, peer] stays as it is, so repeated exports add no
        // duplicates.
        if (src.size() < 1)
        {
          config.setSource(BOrdList.make(ord));
        }
        else if (!src.get(src.size() - 1).equals(ord))
        {
          BOrdList newSrc = BOrdList.add(src, ord);
          config.setSource(newSrc);
        }
      }
    }
    catch (Exception e) {e.printStackTrace();}
    // Exceptions are printed and swallowed, so the caller always receives a config.
    return config;
  }

  private BOrd getSourceOrd(BNiagaraStation station)
  {
    // Prefixes the station's slot path with its component space's session ord. When the space or
    // that ord is null, the bare slot path is used.
    BComponentSpace cs = station.getComponentSpace();
    if (cs == null) return station.getSlotPathOrd();
    BOrd base = cs.getOrdInSession();
    if (base == null) return station.getSlotPathOrd();
    return BOrd.make(base, station.getSlotPathOrd());
  }

  private boolean activeHistoryImportExists(BHistoryId id)
  {
    // Returns true when the peer's station component has an import descriptor that is enabled, not
    // disabled, and whose id equals the incoming id. Callers use this to refuse an export into a
    // history that this station already imports from that peer.
    if (id == null || getConnection() == null) return false;
    Optional<NiagaraStation> parent = getConnection().getConnectionTarget(NiagaraStation.class);
    if (!parent.isPresent() || !(parent.get() instanceof BNiagaraStation)) return false;
    String stationName = ((BNiagaraStation)parent.get()).getStationName();
    BNiagaraHistoryDeviceExt histories = ((BNiagaraStation) parent.get()).getHistories();
    if (histories == null) return false;
    BDescriptor[] descriptors = histories.getDescriptors();
    if (descriptors == null) return false;
    for (int j = 0; j < descriptors.length; j++)
    {
      if (descriptors[j] instanceof BNiagaraHistoryImport && descriptors[j].getEnabled() && !descriptors[j].isDisabled())
      {
        // The descriptor's id is resolved with fromShorthand against the peer's station name
        // before the comparison.
        if (((BNiagaraHistoryImport)descriptors[j]).getHistoryId().fromShorthand(stationName).equals(id)) return true;
      }
    }

    return false;
  }
}
