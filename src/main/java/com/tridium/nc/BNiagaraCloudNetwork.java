/*
 * Network component for the cloud driver, found as a station service through
 * getNiagaraCloudNetwork. On start it makes sure two boolean slots exist, named from lexicon text;
 * getPointReadAllowed and getPointWriteAllowed read them, and any slot that is missing or not
 * boolean counts as false. Child devices can only be sentience devices. When the network is
 * enabled while running, each enabled device resets its history backfill start time. Tuning policy
 * changes are passed to every device, and doGetConnectors finds the station's cloud connector with
 * a BQL query, giving an answer only when exactly one exists.
 */
package com.tridium.nc;

import com.tridium.cloud.client.BCloudConnector;
import com.tridium.nc.devices.sentience.BCloudSentienceDevice;
import com.tridium.nc.point.BCloudTuningPolicy;
import com.tridium.nc.point.BCloudTuningPolicyMap;
import com.tridium.ndriver.BNNetwork;

import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Niagara Cloud Network.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "tuningPolicies",
  type = "driver:TuningPolicyMap",
  defaultValue = "new BCloudTuningPolicyMap()",
  override = true
)
@NiagaraActions(
  {
    // getConnectors is served by doGetConnectors and returns the connector ord as a BString, or
    // null; ping overrides the inherited action slot.
    @NiagaraAction(
      name = "getConnectors",
      returnType = "BString",
      flags = 5
    ),
    @NiagaraAction(
      name = "ping",
      flags = 4,
      override = true
    )
  }
)

public class BNiagaraCloudNetwork
  extends BNNetwork
{

 // Overrides the inherited tuningPolicies default with the cloud map type, which the
 // tuningPolicies() accessor casts to.
 public static final Property tuningPolicies = newProperty(0, new BCloudTuningPolicyMap(), null);

  //region Action "getConnectors"
  /**
   * Slot for the {@code getConnectors} action.
   * Get connectors
   * @see com.tridium.nc.BNiagaraCloudNetwork#getConnectors()
   */
  public static final Action getConnectors = newAction(5, null);

  /**
   * Invoke the {@code getConnectors} action.
   * Get connectors
   * @see com.tridium.nc.BNiagaraCloudNetwork#getConnectors
   */
  public BString getConnectors()  { return (BString)invoke(getConnectors, null, null); }
  //endregion Action "getConnectors"

  //region Action "ping"

  public static final Action ping = newAction(4, null);
  //endregion Action "ping"

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BNiagaraCloudNetwork.class);

  @Override
  public void started()
    throws Exception
  {
    // The base network starts before the permission slots are checked.
    super.started();

    // A slot is added only when absent, so an existing slot and its value stay as they are; a new
    // slot starts false, and point reads stay refused until it is set true.
    if (getProperty(POINT_READ_ALLOWED) == null)
    {
      add(POINT_READ_ALLOWED, BBoolean.FALSE);
    }
    if (getProperty(POINT_WRITE_ALLOWED)  == null)
    {
      add(POINT_WRITE_ALLOWED, BBoolean.FALSE);
    }
  }

  @Override
  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);

    // Changes while the component is not running, such as during station load, get none of the
    // device handling below.
    if (!isRunning())
    {
      return;
    }

    // This runs on any change of enabled whose new value is true; disabled devices are skipped,
    // and only children of type BCloudDevice are visited.
    if (prop.equals(enabled) && getEnabled())
    {
      BCloudDevice[] devices = (BCloudDevice[])getChildren(BCloudDevice.class);
      for (BCloudDevice device : devices)
      {
        if (device.getEnabled())
        {
          device.getHistories().setBackfillStartTime();
        }
      }
    }
  }

  @Override
  public String getNetworkName()
  {
    return getStaticNetworkName();
  }

  /**
   * Return the corresponding type for the folder that will hold
   * the device objects.
   */
  @Override
  public Type getDeviceFolderType()
  {
    return BCloudDeviceFolder.TYPE;
  }

  /**
   * Types implementing this should return the device
   * type (subtype of BNDevice) that populates the
   * given network.
   */
  @Override
  public Type getDeviceType()
  {
    return BCloudSentienceDevice.TYPE;
  }

  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    // remove non-Cloud Device discovery agent so it doesn't show up in discovery
    agents.remove("ndriver:NDeviceManager");
    return agents;
  }

  @Override
  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context context)
  {
    // Any BCloudDevice that is not a BCloudSentienceDevice is rejected, for example a plain
    // BCloudDevice; values of other types and null pass.
    if (value != null && value.getType().is(BCloudDevice.TYPE) && !value.getType().is(BCloudSentienceDevice.TYPE))
    {
      throw new LocalizableRuntimeException("nCloudDriver", "cannotAddCloudDevice");
    }
  }

  public static BNiagaraCloudNetwork getNiagaraCloudNetwork()
  {
    // CloudUtilities.getPoint reaches the network's devices through this lookup.
    return (BNiagaraCloudNetwork)Sys.getService(TYPE);
  }

  public static String getStaticNetworkName()
  {
    return "NiagaraCloudNetwork";
  }

  /**
   * Convenience to return the first CloudConnector because there should only be one.
   * Callback method for action "getConnectors"
   *
   * @return The ord of the Cloud Connector, or null unless exactly one is found
   */
  public BString doGetConnectors()
  {
    int count = 0;
    String firstConnectorPath = null;
    // The query selects every CloudConnector component under the Services slot.
    BOrd ord = BOrd.make("station:|slot:/Services|bql:select * from cloudConnector:CloudConnector");
    BITable<?> result = (BITable<?>)ord.resolve(this).get();
    // Every row is counted, but only the first row's path is kept.
    for (TableCursor<?> cursor = result.cursor(); cursor.next(); )
    {
      BCloudConnector connector = (BCloudConnector)cursor.get();
      if (firstConnectorPath == null)
      {
        // Prefixing station:| turns the slot path into an ord string that BOrd.make can resolve.
        firstConnectorPath = "station:|" + connector.getSlotPath().toString();
      }
      count++;
    }
    // Exactly one connector gives its ord; zero connectors (count 0) or two (count 2) both give
    // null.
    if (count == 1)
    {
      return BString.make(firstConnectorPath);
    }
    else
    {
      return null;
    }
  }

  public BCloudTuningPolicyMap tuningPolicies()
  {
    // The cast holds as long as the slot keeps the BCloudTuningPolicyMap set as its default.
    return (BCloudTuningPolicyMap)getTuningPolicies();
  }

  public void tuningChanged(BCloudTuningPolicy policy, Context context)
  {
    // Every BCloudDevice child is told, whether or not it is enabled.
    BCloudDevice[] devices = (BCloudDevice[])getChildren(BCloudDevice.class);
    for (BCloudDevice device : devices)
    {
      device.tuningChanged(policy, context);
    }
  }

  public boolean getPointReadAllowed()
  {
    return isAllowed(POINT_READ_ALLOWED);
  }

  public boolean getPointWriteAllowed()
  {
    return isAllowed(POINT_WRITE_ALLOWED);
  }

  private boolean isAllowed(String propertyName)
  {

    try
    {
      // The slot is looked up by its escaped lexicon name, the same name started() adds.
      Property pAllowed = getProperty(propertyName);
      // The type check keeps getBoolean from being called on a slot that holds a non-boolean
      // value.
      if ((pAllowed != null) && pAllowed.getType().is(BBoolean.TYPE))
      {
        return getBoolean(pAllowed);
      }
    }
    catch (Exception e)
    {
      // The failure is logged only at fine level and the method falls through to false.
      log.fine(String.format("Exception getting %s:%s", propertyName, e));
    }

   return false;

  }

  @Override
  public final Feature getLicenseFeature() {
    return Sys.getLicenseManager().getFeature("tridium", "nCloudDriver");
  }

  // LEX is declared before the slot name constants because static initializers run in text order,
  // and those constants read LEX.
  public static final Lexicon LEX = Lexicon.make(BNiagaraCloudNetwork.class);

  // The slot name comes from lexicon text, escaped into a valid slot name, so a change to that
  // text gives a new name; started() would then add a fresh slot set to false.
  public static final String POINT_READ_ALLOWED = SlotPath.escape(LEX.getText("pointReadAllowed"));
  public static final String POINT_WRITE_ALLOWED = SlotPath.escape(LEX.getText("pointWriteAllowed"));

  // Uses the same "ncloud" logger name as CloudUtilities.
  private static final Logger log = Logger.getLogger("ncloud");
}
